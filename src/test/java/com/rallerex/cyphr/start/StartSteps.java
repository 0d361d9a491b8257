package com.rallerex.cyphr.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the start tests share: following the screens the app starts, and accounts made beforehand. */
class StartSteps {

    static UserMgMtUI users() {
        return GFApplication.getInstance().getController().getUserMgMtUI();
    }

    static User user() {
        return users().getCurrentUser();
    }

    /** Runs the main looper, its clock too, until cond holds. */
    static void waitFor(java.util.function.BooleanSupplier cond) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return cond.getAsBoolean();
        });
    }

    /** Waits until the app starts a screen, checks that it is cls and returns its intent. */
    static Intent started(Class<? extends Activity> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ActivityController<? extends Activity> current;

    /** Opens a screen; the one shown before it stops, as it would on a device. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        if (current != null && current.get().getApplication() == RuntimeEnvironment.getApplication()) {
            current.pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        current = screen;
        return screen.get();
    }

    static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits until the app starts cls, then opens it. */
    static <T extends Activity> T next(Class<T> cls) {
        return open(cls, started(cls));
    }

    /**
     * Makes a confirmed account on the server as another device would, with a registered key pair
     * (TestSupport.signUp, left in the middle of onboarding) and, given a passphrase, its private
     * key uploaded for multi-device use. The account stays logged in here.
     */
    static void account(String email, String passphrase) {
        TestSupport.signUp(email, false);
        if (passphrase != null) {
            users().switchToMultiDeviceMode(passphrase, 14 * 24);
            waitFor(() -> user().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE
                    && Integer.valueOf(14 * 24).equals(user().getRetentionTime()));
        }
    }

    /** Forgets everything on this device, as a new device would start. */
    static void newDevice() {
        users().wipeUserData();
    }
}
