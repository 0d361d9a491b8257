/*
 * Robolectric tests of the start flow: splash routing, creating and confirming an account, logging
 * in, and passphrase entry, all run against one server started for the class. Tests follow the app
 * from screen to screen with StartSteps: open builds and resumes a screen while stopping the
 * previous one, started waits for the next started activity and checks its class, and next does
 * both. newDevice wipes local data so the same account can be logged into as if on another device.
 * Server-side effects are checked through the local User and its current key.
 */
package com.rallerex.cyphr.start;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.ui.activity.CreateAccountActivity;
import com.rallerex.cyphr.ui.activity.EmailValidationActivity;
import com.rallerex.cyphr.ui.activity.EnterPassPhraseActivity;
import com.rallerex.cyphr.ui.activity.FirstLoginEnterDisplayNameActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.IntroductionActivity;
import com.rallerex.cyphr.ui.activity.KeyGenActivity;
import com.rallerex.cyphr.ui.activity.LoginCreateActivity;
import com.rallerex.cyphr.ui.activity.LoginScreenActivity;
import com.rallerex.cyphr.ui.activity.MultiDeviceInfoActivity;
import com.rallerex.cyphr.ui.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.rallerex.cyphr.TestSupport.PASSWORD;
import static com.rallerex.cyphr.TestSupport.newEmail;
import static com.rallerex.cyphr.start.StartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Opens a fresh login screen, fills in both fields and submits; the screen is returned so that
     * a caller can retry on it.
     */
    private static LoginScreenActivity logIn(String email, String password) {
        LoginScreenActivity login = open(LoginScreenActivity.class);
        type(login, R.id.login_screen_activity_gfemail_edittext, email);
        type(login, R.id.login_screen_activity_password_edittext, password);
        login.findViewById(R.id.login_screen_activity_login_button).performClick();
        return login;
    }

    @Test
    public void firstStartShowsIntroductionThenLoginCreateChoice() {
        open(SplashActivity.class);
        next(IntroductionActivity.class).findViewById(R.id.introduction_activity_next_button).performClick();
        LoginCreateActivity choice = next(LoginCreateActivity.class);
        // Each button's start is consumed by started, so the second check below sees only the
        // login screen.
        choice.findViewById(R.id.logincreate_activity_create_button).performClick();
        started(CreateAccountActivity.class);
        choice.findViewById(R.id.logincreate_activity_login_button).performClick();
        started(LoginScreenActivity.class);
        // The introduction is shown on the first open only.
        open(SplashActivity.class);
        started(LoginCreateActivity.class);
    }

    @Test
    public void splashLeftAndReopenedWithinItsDelayRoutesOnce() {
        // setup() runs to resume; pause then resume stands in for leaving the splash and coming
        // back before its delay ends.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().resume();
        // Advances the main looper's clock by three seconds so that any delayed routing runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(IntroductionActivity.class);
        // Nothing else may be queued, so the resume did not schedule a second route.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The password field stays text while its toggle switches it between masked and shown. */
    private static void toggleShowsAndHides(Activity screen, int field, int toggle) {
        EditText password = (EditText) screen.findViewById(field);
        password.setText("secret1");
        // Two taps cover both directions. The masked state is read before each tap, and every tap
        // must flip it while the input class stays plain text.
        for (int tap = 0; tap < 2; tap++) {
            boolean masked = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            screen.findViewById(toggle).performClick();
            assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
            assertEquals(!masked, password.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void passwordFieldIsTextThatTheToggleShowsAndHides() {
        toggleShowsAndHides(open(CreateAccountActivity.class), R.id.createaccount_activity_password_edittext,
                R.id.createaccount_activity_password_view_toggle);
        toggleShowsAndHides(open(LoginScreenActivity.class), R.id.login_screen_activity_password_edittext,
                R.id.login_screen_activity_password_view_toggle);
    }

    @Test
    public void passphraseRestoredBeforeTheMenuIsMadeIsKept() {
        ActivityController<EnterPassPhraseActivity> first = Robolectric.buildActivity(EnterPassPhraseActivity.class).setup();
        // Idles the main looper so that work posted during creation has run before the field is
        // typed into.
        shadowOf(Looper.getMainLooper()).idle();
        type(first.get(), R.id.passEdit, "my passphrase");
        Bundle state = new Bundle();
        // The saved bundle is handed to a second, new activity, whose setup(state) restores from
        // it.
        first.saveInstanceState(state);
        EnterPassPhraseActivity again = Robolectric.buildActivity(EnterPassPhraseActivity.class).setup(state).get();
        assertEquals("my passphrase", ((EditText) again.findViewById(R.id.passEdit)).getText().toString());
    }

    @Test
    public void createAccountConfirmAndGenerateKeys() {
        String email = newEmail();
        CreateAccountActivity create = open(CreateAccountActivity.class);
        type(create, R.id.createaccount_activity_gfemail_edittext, email);
        type(create, R.id.createaccount_activity_password_edittext, "secret1");
        create.findViewById(R.id.createaccount_activity_create_button).performClick();
        // Creating the account leads to the email validation screen, and the flow only continues
        // once the server confirms the account.
        next(EmailValidationActivity.class);
        TestSupport.confirmAccount(email);
        next(KeyGenActivity.class);
        started(MultiDeviceInfoActivity.class);
        // The key's sync state is stored as the enum's ordinal, so the ordinal is compared.
        assertEquals(SyncState.SYNCHED.ordinal(), (int) user().getCurrentKey().getSyncState());
        assertNotNull(user().getCurrentKey().getGuid());
        // Set-up is complete, so the next start goes straight to history.
        open(SplashActivity.class);
        started(HistoryActivity.class);
    }

    @Test
    public void logInOnNewDevice() {
        String email = newEmail();
        // The account is made and confirmed without the UI; newDevice then removes every local
        // trace before the login.
        users().sendNewAccountConfirmationTokenRequest(email, "secret1", "");
        TestSupport.confirmAccount(email);
        newDevice();

        LoginScreenActivity login = logIn(email, "wrong1");
        // A rejected password is reported by a toast, and the user's sync state becomes
        // SYNC_FAILED.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(SyncState.SYNC_FAILED, user().getSyncStateEnum());

        // The retry runs on the same login screen, so it also checks that the screen still works
        // after a failure.
        type(login, R.id.login_screen_activity_password_edittext, "secret1");
        login.findViewById(R.id.login_screen_activity_login_button).performClick();
        FirstLoginEnterDisplayNameActivity name = next(FirstLoginEnterDisplayNameActivity.class);
        type(name, R.id.firstloginenterdisplaynameactivity_edittext, "Ann");
        name.findViewById(R.id.firstloginenterdisplaynameactivity_next_button).performClick();
        next(KeyGenActivity.class);
        started(MultiDeviceInfoActivity.class);
    }

    @Test
    public void logInToMultiDeviceAccountWithPassphrase() {
        String email = newEmail();
        // With a passphrase the account is multi-device, so logging in on a new device asks for
        // the passphrase.
        account(email, "my passphrase");
        newDevice();

        logIn(email, PASSWORD);
        EnterPassPhraseActivity pass = next(EnterPassPhraseActivity.class);
        type(pass, R.id.passEdit, "wrong passphrase");
        pass.findViewById(R.id.nextactionbar_next_button_textview).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong passphrase leaves the private key unset.
        assertEquals(null, user().getCurrentKey().getPrivateKey());

        type(pass, R.id.passEdit, "my passphrase");
        pass.findViewById(R.id.nextactionbar_next_button_textview).performClick();
        // The sync choice appears as a dialog fragment; it is taken to be the first fragment of
        // the activity.
        waitFor(() -> pass.getSupportFragmentManager().getFragments().size() > 0);
        DialogFragment sync = (DialogFragment) pass.getSupportFragmentManager().getFragments().get(0);
        sync.getDialog().findViewById(R.id.syncattach_onlywifi_textview).performClick();
        started(HistoryActivity.class);
        // the loading dialog may come and go within one wait, so it is read back as the last dialog shown
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.waitloadingmessages_dialog_progress_textview));
        // The right passphrase has now produced a usable private key, and set-up is marked
        // complete with notifications on.
        assertNotNull(user().getCurrentKey().getPrivateKey());
        assertTrue(user().getSetUpProcessComplete());
        assertTrue(user().getNotifications());
    }

    @Test
    public void logInOnTheDeviceThatHoldsTheKeyGoesOn() {
        String email = newEmail();
        // logged in here, with the key pair's private key on this device
        account(email, null);
        // The key pair's private key is already on this device, so login goes straight to the
        // display name step.
        logIn(email, PASSWORD);
        started(FirstLoginEnterDisplayNameActivity.class);
    }

    @Test
    public void singleDeviceAccountActiveElsewhereBurnsKey() {
        String email = newEmail();
        account(email, null);
        newDevice();

        // A single-device account whose key is on another device gets a dialog offering to burn
        // that key.
        LoginScreenActivity login = logIn(email, PASSWORD);
        waitFor(() -> login.getSupportFragmentManager().getFragments().size() > 0);
        Fragment dialog = login.getSupportFragmentManager().getFragments().get(0);
        ((DialogFragment) dialog).getDialog().findViewById(R.id.multidisable_burnkey_textview).performClick();
        // The old key is burnt on the server and the log-in goes on as on a new device.
        started(FirstLoginEnterDisplayNameActivity.class);
        // After the burn this device holds no key yet; one is made only in the later key
        // generation step.
        assertEquals(null, user().getCurrentKey());
    }
}
