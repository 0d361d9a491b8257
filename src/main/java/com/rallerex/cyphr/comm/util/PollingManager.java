/*
 * Runs a java.util.Timer on its own background thread that repeatedly asks the conversation
 * manager to refresh. start and stop are synchronized and toggle isRunning, so while polling is
 * running, further start calls create no second timer.
 */
package com.rallerex.cyphr.comm.util;

import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically refreshes the conversation message list once the current
 * user has finished setting up the app.
 */
public class PollingManager {

    /**
     * Milliseconds between runs. Timer.schedule with a period is fixed-delay, so a slow refresh
     * pushes later runs back.
     */
    private static final long TIMEOUT = 5000;
    private static final long FIRST_DELAY = 200;

    private boolean isRunning = false;

    private TimerTask pollingRunnable;
    Timer myTimer;

    /**
     * Starts the polling service if it is not already running.
     */
    public synchronized void start() {
        if (!isRunning) {
            myTimer = new Timer();
            // A new Timer and task are built on each start because a cancelled Timer cannot
            // schedule again.
            pollingRunnable = new TimerTask() {
                @Override
                public void run() {
                    User currentUser = GFApplication.getInstance().getController().getUserMgMtComm().getCurrentUser();
                    // The null checks come first so the sync-state comparison and the Boolean
                    // unboxing in the last test never meet a null.
                    if (currentUser != null && currentUser.getCurrentKey() != null && currentUser.getSetUpProcessComplete() != null && currentUser.getCurrentKey().getSyncState() == SyncState.SYNCHED.ordinal()
                            && currentUser.getSetUpProcessComplete()) {
                        GFLog.log("MessagePollingService", "MAking fetch");
                        GFApplication.getInstance().getController().getConversationMgMtUI().refreshMessageList();
                    }
                    else
                        GFLog.log("MessagePollingService", "Message skipped because user is still setting up app");
                }
            };
            myTimer.schedule(pollingRunnable, FIRST_DELAY, TIMEOUT);
            isRunning = true;
        }
    }


    /**
     * Stops the polling service.
     *
     */
    public synchronized void stop() {
        myTimer.cancel();
        myTimer.purge();
        isRunning = false;
    }
}
