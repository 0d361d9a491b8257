/*
 * Robolectric tests of switching an account to multi-device mode on the settings screen, with one
 * server started for the whole class. Each test builds an account through StartSteps.account,
 * drives MultiDeviceSettingsActivity by clicks and dialogs, and polls the main looper until the
 * asynchronous switch shows in the local User. Two tests then act as a second device: newDevice
 * wipes local data and a fresh login shows what the server kept. Retention is picked in days and
 * stored in hours.
 */
package com.rallerex.cyphr.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.MultiDeviceInfoActivity;
import com.rallerex.cyphr.ui.activity.MultiDeviceSettingsActivity;
import com.rallerex.cyphr.ui.fragment.SettingsMultiDeviceSettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.rallerex.cyphr.TestSupport.PASSWORD;
import static com.rallerex.cyphr.TestSupport.newEmail;
import static com.rallerex.cyphr.start.StartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiDeviceTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class, since every test here talks to the server.
        TestSupport.startServer();
    }

    /** Picks days in the retention dialog of the settings screen and confirms with OK. */
    private static void pickRetention(MultiDeviceSettingsActivity screen, int days) {
        // Tapping the retention block opens a dialog, which is found as the most recently shown
        // AlertDialog.
        screen.findViewById(R.id.multidevicesettings_activity_retention_block).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(days);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MultiDeviceSettingsActivity settingsFromOnboarding() {
        // The settings screen is reached through the info screen's setup button, as onboarding
        // does, instead of being opened directly.
        open(MultiDeviceInfoActivity.class)
                .findViewById(R.id.multideviceinfoactivity_setup_button).performClick();
        return next(MultiDeviceSettingsActivity.class);
    }

    @Test
    public void setUpWithPassphraseAndRetentionUploadsKey() {
        String email = newEmail();
        // A null passphrase leaves the account in single-device mode.
        account(email, null);
        MultiDeviceSettingsActivity screen = settingsFromOnboarding();
        ((EditText) screen.findViewById(R.id.multidevicesettings_activity_pass_phrase_edit_text)).setText("my passphrase");
        pickRetention(screen, 7);
        // The settings screen reuses the info screen's setup button id for its own confirm button.
        screen.findViewById(R.id.multideviceinfoactivity_setup_button).performClick();
        // Confirms the warning dialog that the setup button shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(HistoryActivity.class).getBooleanExtra(SettingsMultiDeviceSettingsFragment.SHOW_MULTI_DEVICE_DIALOG, false));
        // The mode switch completes asynchronously, so it is polled.
        waitFor(() -> user().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE);
        // Seven days are stored as 7 × 24 = 168 hours.
        assertEquals(Integer.valueOf(7 * 24), user().getRetentionTime());
        // Another device logging in gets the encrypted private key from the server.
        newDevice();
        users().sendUserAuth(email, PASSWORD);
        waitFor(() -> user().getSyncStateEnum() == SyncState.SYNCHED);
        // After the second device syncs, a non-empty encrypted private key shows that it was
        // uploaded and fetched again.
        assertTrue(user().getCurrentKey().getEncryptedPrivateKey().length > 0);
    }

    @Test
    public void changingRetentionLaterIsSavedOnServer() {
        String email = newEmail();
        account(email, "my passphrase");
        // The account is already multi-device with 14 days (336 hours), so the settings screen is
        // opened directly.
        MultiDeviceSettingsActivity screen = open(MultiDeviceSettingsActivity.class);
        pickRetention(screen, 3);
        // Three days become 72 hours; waiting for 72 also proves the value moved away from 336.
        waitFor(() -> Integer.valueOf(3 * 24).equals(user().getRetentionTime()));
        // A new device reads the retention back from the server.
        newDevice();
        users().sendUserAuth(email, PASSWORD);
        waitFor(() -> user().getSyncStateEnum() == SyncState.SYNCHED);
        // The retention is fetched by this explicit sync after the login has synced.
        users().syncDisplayNameAndRetentionTime();
        waitFor(() -> Integer.valueOf(3 * 24).equals(user().getRetentionTime()));
    }

    @Test
    public void emptyPassphraseIsRefusedAndCancelRestoresButton() {
        account(newEmail(), null);
        MultiDeviceSettingsActivity screen = settingsFromOnboarding();
        // With the passphrase field still empty, the setup button only shows a dialog asking for a
        // passphrase.
        screen.findViewById(R.id.multideviceinfoactivity_setup_button).performClick();
        assertEquals(screen.getString(R.string.multidevicesettingsactivity_enterpassphrase_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) screen.findViewById(R.id.multidevicesettings_activity_pass_phrase_edit_text)).setText("my passphrase");
        screen.findViewById(R.id.multideviceinfoactivity_setup_button).performClick();
        // Cancelling the warning must leave the setup button usable again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is already true runs a single 200 ms slice of the main looper, so work
        // posted by the dialog runs before the check.
        waitFor(() -> true);
        assertTrue(screen.findViewById(R.id.multideviceinfoactivity_setup_button).isEnabled());
        // Back closes the warning the same way
        screen.findViewById(R.id.multideviceinfoactivity_setup_button).performClick();
        // Back dismisses the warning the same way cancel does.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        waitFor(() -> true);
        assertTrue(screen.findViewById(R.id.multideviceinfoactivity_setup_button).isEnabled());
        // After both dismissals the account must still be in single-device mode.
        assertEquals(UserOperationMode.SINGLE_DEVICE, user().getOperationModeEnum());
    }
}
