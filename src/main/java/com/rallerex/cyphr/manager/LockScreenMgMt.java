/*
 * LibraryActivityEvent delivered by Otto drives this manager. A pause either opens the lock screen
 * at once, when the display is off and the user has locking enabled, or arms a one-shot Timer
 * whose task records the lock time and sets the lock state. A resume cancels any armed timer, so
 * brief pauses under LOCK_TIMEOUT never lock.
 */
package com.rallerex.cyphr.manager;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.rallerex.cyphr.bus.LibraryActivityEvent;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.LockScreenActivity;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Locks the app LOCK_TIMEOUT ms after an EVENT_ON_PAUSE library event, unless an EVENT_ON_RESUME
 * event cancels the lock first.
 */
public class LockScreenMgMt implements LockScreenMgMtComm {

    //Class fields
    public static final int LOCK_TIMEOUT = 500;
    private MainControllerInterface mController;
    /**
     * Holds the timer of the latest schedule; it stays set after a cancel.
     */
    private Timer myTimer;
    private final Context mContext;
    private TimerTask pollingRunnable;

    public LockScreenMgMt(MainControllerInterface controller, Context context) {
        this.mController = controller;
        this.mContext = context;
    }

    @Override
    public void sheduleLock() {
        // Cancelling first keeps at most one lock pending, so repeated pauses restart the 500 ms
        // countdown.
        removeLock();
        // A new Timer is needed each time because a cancelled Timer accepts no further tasks.
        myTimer = new Timer();
        pollingRunnable = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread.
                mController.getUserMgMtComm().setLockedTime(new Date());
                mController.getUserMgMtComm().setLockState(true);
            }
        };

        myTimer.schedule(pollingRunnable, LOCK_TIMEOUT);
    }

    @Override
    public void removeLock() {
        if (myTimer != null) {
            myTimer.cancel();
            // purge drops the cancelled tasks from the queue; repeated cancel calls have no
            // effect.
            myTimer.purge();
        }
    }
    private void launchLockScreen(Context context, boolean lockScreenOnScreenOff) {
        final Intent i = new Intent(context, LockScreenActivity.class);
        // Android requires NEW_TASK when starting an activity from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(GFActivity.LOCK_SCREEN_STARTED_ON_SCREEN_OFF, lockScreenOnScreenOff);
        context.startActivity(i);
    }

    @Subscribe
    public void onLibraryActivity(LibraryActivityEvent event) {
        if (event.getEventType() == LibraryActivityEvent.EVENT_ON_RESUME) {
            removeLock();
        } else if (event.getEventType() == LibraryActivityEvent.EVENT_ON_PAUSE) {
            PowerManager powerManager =
                    (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            // When the screen is on, the lock is scheduled whatever the user's lock setting is.
            if (!isScreenOn && mController.getUserMgMtComm().getCurrentUser().getEnableLockScreen()) {
                GFLog.log("uvlock", "screen is off!");
                launchLockScreen(mContext, true);
            } else {
                sheduleLock();
            }
        }
    }
}
