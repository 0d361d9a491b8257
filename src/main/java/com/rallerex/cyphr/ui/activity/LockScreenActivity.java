package com.rallerex.cyphr.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.fragment.LockScreenFragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asks for the passcode before the app can be used. Not a GFActivity, whose lock logic would start
 * it again. After three wrong tries the fragment calls startTimer, which counts down the lockout.
 */
public class LockScreenActivity extends AppCompatActivity {

    private LockScreenFragment fragment;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (LockScreenFragment) LockScreenFragment.newInstance(false, LockScreenFragment.LockScreenType.ENTER_PASSCODE);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    /** The timer starts once the fragment has its views: a lockout already over finishes at once. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (User.getCurrentUser(GFApplication.getInstance().getController()).getLockedOut()) {
            startTimer();
        }
    }

    /** Counts down what is left of the lockout, shows it through the fragment, then lets the user try again. */
    public void startTimer() {
        User user = User.getCurrentUser(GFApplication.getInstance().getController());
        long left = GFApplication.LOCKOUT_TIME_LIMIT - (new Date().getTime() - user.getLockedOutTime().getTime());
        timer = new CountDownTimer(Math.max(left, 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long minutesLeft = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                String result;
                if (minutesLeft == 1) {
                    result = getString(R.string.locksettings_locked_out_one_minute, minutesLeft);
                } else if (minutesLeft == 0) {
                    result = getString(R.string.locksettings_locked_out_less_than_one_minute);
                } else {
                    result = getString(R.string.locksettings_locked_out_minutes, minutesLeft);
                }
                fragment.setLockedOutTimeLeft(getString(R.string.locksettings_locked_out_info) + " " + result);
            }

            @Override
            public void onFinish() {
                GFApplication.getInstance().getController().getUserMgMtUI().setLockedOut(false);
                GFApplication.getInstance().setNumberAttempts(0);
                fragment.unlock();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /** Back does not get past the lock: the app goes to the background instead. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /** The fragment finishes this screen once unlocked; SplashActivity routes again after that. */
    @Override
    public void finish() {
        GFActivity.lockScreen = false;
        super.finish();
    }
}
