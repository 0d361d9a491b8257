/*
 * Robolectric tests of the lock-screen passcode: setting it from settings, being asked for it on
 * return from the background, the lockout after wrong entries, changing it, and brief exit. type()
 * submits one entry through the editor's done action, and lockWith() sets the passcode, the lock
 * switch and brief exit through UserMgMtUI before clearing the lock state. leaveAndReturn() pauses
 * and stops a screen, waits until the stored user shows the lock state as true, backdates the
 * locked time, starts the screen again, and returns whichever activity that start launched, or
 * null. user() re-reads the current user on each call, so assertions see values that the screens
 * have just stored.
 */
package com.rallerex.cyphr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.LockScreenActivity;
import com.rallerex.cyphr.ui.activity.SettingsActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

import static com.rallerex.cyphr.TestSupport.controller;
import static com.rallerex.cyphr.settings.SettingsTest.click;
import static com.rallerex.cyphr.settings.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    static void type(Activity screen, String passcode) {
        // Firing IME_ACTION_DONE submits the entry the way the keyboard's done key does, so each
        // call counts as one attempt.
        EditText field = (EditText) screen.findViewById(R.id.lockscreen_passcode);
        field.setText(passcode);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static User user() {
        return User.getCurrentUser(controller());
    }

    static void lockWith(String passcode, boolean briefExit) {
        UserMgMtUI users = controller().getUserMgMtUI();
        users.setPasscode(passcode);
        users.setEnableLockScreen(true);
        users.setEnableBriefExit(briefExit);
        // as the start of any screen leaves it while the lock is off
        controller().getUserMgMtComm().setLockState(false);
    }

    /** Leaves the screen for the background and comes back; returns what that start opened, if anything. */
    static Intent leaveAndReturn(ActivityController<? extends Activity> screen, Date lockedSince) {
        screen.pause().stop();
        // The lock state is polled rather than read once; Boolean.TRUE.equals also accepts a null
        // state without throwing.
        TestSupport.waitFor(() -> Boolean.TRUE.equals(user().getLockState()));
        // The backdated time sets how long the app believes it was away: now means no time away,
        // and an earlier date tests the brief-exit limit.
        controller().getUserMgMtComm().setLockedTime(lockedSince);
        screen.start();
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    @Test
    public void turningTheLockOnAsksForThePasscodeTwiceAndKeepsIt() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsDetailActivity settings = open(SettingsDetailScreens.LOCK_SCREEN_SETTINGS_DETAIL);
        SettingsDetailActivity passcode = open(click(settings, R.id.locksettings_lockscreen_switch));
        // "12" is not taken as an entry, so the first "1234" is the new passcode and the second
        // confirms it; the screen finishes only after the matching confirmation.
        type(passcode, "12");
        type(passcode, "1234");
        assertFalse(passcode.isFinishing());
        type(passcode, "1234");
        assertTrue(passcode.isFinishing());
        assertEquals("1234", user().getLockScreenPasscode());
        assertTrue(user().getEnableLockScreen());
    }

    @Test
    public void comingBackAsksForThePasscodeAndTheRightOneReturnsToTheScreenLeft() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", false);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // With brief exit off, even a return with no time away opens the lock screen.
        Intent lock = leaveAndReturn(screen, new Date());
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());

        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        // Back does not dismiss the lock screen.
        lockScreen.onBackPressed();
        assertFalse(lockScreen.isFinishing());
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
        // The right passcode reopens the screen that was left, and the stored lock state is
        // cleared.
        assertEquals(SettingsActivity.class.getName(), shadowOf(lockScreen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(user().getLockState());
    }

    @Test
    public void threeWrongPasscodesLockTheUserOutWithACountdown() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", false);
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, new Intent()).setup().get();
        // The first two wrong entries leave the user unlocked, and the third sets the lockout and
        // hides the passcode field.
        type(lockScreen, "0000");
        type(lockScreen, "1111");
        assertFalse(user().getLockedOut());
        type(lockScreen, "2222");
        assertTrue(user().getLockedOut());
        assertEquals(View.GONE, lockScreen.findViewById(R.id.lockscreen_passcode).getVisibility());

        // Two seconds into the lockout, the info text reads the locked-out message followed by 14
        // minutes; idling 15 minutes more ends the lockout and shows the field again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String info = ((TextView) lockScreen.findViewById(R.id.lockscreen_info)).getText().toString();
        assertEquals(lockScreen.getString(R.string.locksettings_locked_out_info) + " "
                + lockScreen.getString(R.string.locksettings_locked_out_minutes, 14), info);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(user().getLockedOut());
        assertEquals(View.VISIBLE, lockScreen.findViewById(R.id.lockscreen_passcode).getVisibility());
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
    }

    @Test
    public void lockScreenOpenedOnceTheLockoutHasPassedTakesThePasscode() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", false);
        User user = user();
        user.setLockedOut(true);
        // The lockout is dated 16 minutes back, past the 15 minutes the countdown test waits, so a
        // newly opened lock screen accepts the passcode at once.
        user.setLockedOutTime(new Date(new Date().getTime() - Duration.ofMinutes(16).toMillis()));
        user.update();
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, new Intent()).setup().get();
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
    }

    @Test
    public void wrongOldPasscodesCountTowardTheLockout() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", false);
        SettingsDetailActivity settings = open(SettingsDetailScreens.LOCK_SCREEN_SETTINGS_DETAIL);
        // Each attempt opens a new change screen and enters a wrong old passcode; afterwards a
        // single wrong entry on the lock screen is enough for the lockout, so these attempts add
        // to the same count.
        for (int i = 0; i < 3; i++) {
            type(open(click(settings, R.id.locksettings_changepascode_bar)), "9999");
        }
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, new Intent()).setup().get();
        type(lockScreen, "0000");
        assertTrue(user().getLockedOut());
        assertEquals(View.GONE, lockScreen.findViewById(R.id.lockscreen_passcode).getVisibility());
    }

    @Test
    public void changingThePasscodeNeedsTheOldOne() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", false);
        SettingsDetailActivity settings = open(SettingsDetailScreens.LOCK_SCREEN_SETTINGS_DETAIL);
        SettingsDetailActivity change = open(click(settings, R.id.locksettings_changepascode_bar));
        // A wrong old passcode closes the change screen and leaves "1234" in place.
        type(change, "9999");
        assertTrue(change.isFinishing());
        assertEquals("1234", user().getLockScreenPasscode());

        change = open(click(settings, R.id.locksettings_changepascode_bar));
        // The right old passcode is followed by the new one and then its confirmation.
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        assertEquals("5678", user().getLockScreenPasscode());
    }

    @Test
    public void withBriefExitOnAReturnWithinTheLimitDoesNotAskAndOnePastItDoes() {
        TestSupport.signUp(TestSupport.newEmail());
        lockWith("1234", true);
        // The limit is 30000, so a return after 5 seconds opens nothing and null comes back.
        controller().getUserMgMtUI().setBriefExitTimeLimit(30000);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(leaveAndReturn(screen, new Date(System.currentTimeMillis() - 5000)));
        // leaveAndReturn leaves the screen started but not resumed, so it is resumed here; pause()
        // needs a resumed activity.
        screen.resume();
        // ten hours away: past the limit however GFActivity scales it
        Intent lock = leaveAndReturn(screen, new Date(System.currentTimeMillis() - 10 * 3600 * 1000L));
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
    }
}
