/*
 * Shows a splash screen, checks Google Play services and, after a delay, routes to the first
 * screen that fits the stored user's state. onResume registers with the controller's event bus and
 * posts the routing; onPause unregisters and drops any pending routing, so the two must stay
 * paired. The bus handlers send the user to the login screen after a failed sync, or to
 * HistoryActivity once a push finishes.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.LoginCompletedEvent;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

public class SplashActivity extends GFActivity {

    private final String TAG = "SplashActivity";
    // Time to wait on the splash screen to wait until we launch initial screen
    private static long SLEEP_TIME = 2; //seconds
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    ListView mList;
    // Holds the pending routing, so onPause can drop it.
    private Handler routingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        checkPlayServices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        GFApplication.getInstance().getController().getBus().register(this);
        // When a current user exists and the inherited lockScreen flag is set, no routing is
        // posted on this resume, although the bus is still registered.
        if (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser() != null && lockScreen)
            return;
        routingHandler = new Handler();
        routingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chooseInitialActivity();
            }
        }, SLEEP_TIME * 1000);
    }


    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
        // The next resume posts the routing again.
        if (routingHandler != null) {
            // Passing null removes every pending post on this handler, so leaving within the 2
            // seconds routes nowhere.
            routingHandler.removeCallbacksAndMessages(null);
        }
    }

    private void chooseInitialActivity() {

        Intent startIntent;
        User user = User.getCurrentUser(GFApplication.getInstance().getController());

        // decide which screen to send the user to next
        if (GFApplication.getInstance().getSharedPreferences().getInt(GFApplication.CYPHR_PREFS_FIRST_OPEN, 0) == 0 && user == null) {
            GFApplication.getInstance().getSharedPreferences().edit().putInt(GFApplication.CYPHR_PREFS_FIRST_OPEN, 1).apply();
            startIntent = new Intent(this, IntroductionActivity.class);
            startActivity(startIntent);
        } else if (user == null || user.getSyncStateEnum() != SyncState.SYNCHED) {
            startIntent = new Intent(this, LoginCreateActivity.class);
            startActivity(startIntent);
        } else if (user != null && user.getSyncStateEnum() == SyncState.SYNCHED && !user.getSetUpProcessComplete()) {
            getController().getUserMgMtUI().resetUser();
            startIntent = new Intent(this, LoginScreenActivity.class);
            startActivity(startIntent);
        } else if (user.getCurrentKey() == null || user.getCurrentKey().getSyncState() != SyncState.SYNCHED.ordinal()) {
            Intent newIntent = new Intent(this, KeyGenActivity.class);
            startActivity(newIntent);
        } else {
            startIntent = new Intent(this, HistoryActivity.class);
            startActivity(startIntent);
        }
    }

    @Subscribe
    public void onLoginComplete(LoginCompletedEvent loginCompletedEvent) {
        User user = User.getCurrentUser(GFApplication.getInstance().getController());
        Intent intent;
        // Only a SYNC_FAILED result acts here, with a toast and a fresh task at
        // LoginCreateActivity; any other state leaves this screen as it is.
        if (user.getSyncStateEnum() == SyncState.SYNC_FAILED) {
            GFToastUtil.displayToastShortTop(getString(R.string.wrong_credentials_message));
            intent = new Intent(this, LoginCreateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onPushComplete(PushCompletedEvent pushCompletedEvent) {
        Intent intent;
        // successful push
        if (pushCompletedEvent.getError() == null) {
            intent = new Intent(this, HistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            GFToastUtil.displayToastShortTop(getString(R.string.loginscreen_activity_push_token_error_message));
            intent = new Intent(this, HistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Returns true only on SUCCESS. A recoverable failure shows the Play services error dialog;
     * any other failure logs and finishes this activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                GFLog.log(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
