/*
 * Waits for a new account's email to be confirmed by attempting a login with the current user's
 * stored credentials over and over. onResume posts an auth check at once, each USER_AUTH_ERROR
 * posts the next one after pollingRateMs, and onPause removes any pending check and leaves the
 * bus. A LoginCompletedEvent refreshes the user and starts device push token registration, and a
 * PushCompletedEvent then opens KeyGenActivity in a cleared task. Without a current user, the
 * screen shows a toast and switches to LoginScreenActivity. The resend link sends the confirmation
 * request again and ignores taps for one second afterwards.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.LoginCompletedEvent;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

public class EmailValidationActivity extends GFActivity {

    private static final String querySecret = "secret";
    private final String TAG = "EmailValidationActivity";
    private final int pollingRateMs = 2000;
    /**
     * Created with no arguments during construction on the main thread, so the auth checks it
     * posts run on the UI thread.
     */
    private Handler handler = new Handler();
    private String confirmationToken;
    private TextView resendEmailTextView;
    private Timer resendEmailButtonDelayTimer;
    private User currentUser;
    private MainControllerInterface mainController;
    private ProgressBar progressSpinner;

    /**
     * Sends one auth request per run and does not reschedule itself; polling continues only
     * because handleError posts it again.
     */
    private Runnable pollingAuthCheck = new Runnable() {
        public void run() {
            GFLog.log(TAG, "pollingAuthCheck run");
            final UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
            userMgMt.sendUserAuth(currentUser.getUserName(), currentUser.getPassword());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GFLog.log("startup check", "LoginScreen activity oncreate");
        setContentView(R.layout.activity_emailvalidation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(null);

        getSupportActionBar().setTitle(getResources().getString(R.string.email_validation_ab_title));

        // Uses the controller held by the Application object.
        mainController = ((GFApplication)getApplication()).getController();
        currentUser = User.getCurrentUser(mainController);

        TextView emailPromptTextView = (TextView) findViewById(R.id.emailvalidation_activity_checkemail_textview);
        resendEmailTextView = (TextView) findViewById(R.id.emailvalidation_activity_resend_email_textview);

        if (currentUser == null) {
            // No current user is available
            // Display toast telling the user about it
            Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.emailvalidation_activity_no_user_toast_text), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Navigate to Login screen
            Intent intent = new Intent(EmailValidationActivity.this, LoginScreenActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Set the user's userName into the text view
            final String userName = currentUser.getUserName();
            // The layout's text is the format template, and userName fills its placeholder.
            String emailPromptText = String.format(emailPromptTextView.getText().toString(), userName);

            SpannableStringBuilder spannedEmailPromptText = new SpannableStringBuilder(emailPromptText);
            ForegroundColorSpan emailTextColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.green));
            StyleSpan emailBoldTextSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            final int emailStartIndex = spannedEmailPromptText.toString().indexOf(userName);
            final int emailEndex = emailStartIndex + userName.length();

            spannedEmailPromptText.setSpan(emailTextColorSpan, emailStartIndex, emailEndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannedEmailPromptText.setSpan(emailBoldTextSpan, emailStartIndex, emailEndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            emailPromptTextView.setText(spannedEmailPromptText);

            // Style the resend email and add click listener
            resendEmailTextView.setPaintFlags(resendEmailTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            resendEmailTextView.setOnClickListener(resendEmailButtonOnClickListener);
        }
    }

    /**
     * Retries the auth check after a delay while the account is not yet confirmed
     */
    @Override
    protected void handleError(GFError gfError) {
        if (gfError.getErrorId() == GFError.GFErrorID.USER_AUTH_ERROR) {
            // Any other error id stops polling until the next onResume posts a fresh check.
            handler.postDelayed(pollingAuthCheck, pollingRateMs);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GFApplication.getInstance().getController().getBus().register(this);
        // The first check runs without delay each time the screen resumes.
        handler.post(pollingAuthCheck);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
        // Drops any delayed check that is still pending, so no polling runs while the screen is
        // paused.
        handler.removeCallbacks(pollingAuthCheck);
    }

    /**
     * Click listener for the Resend Email button
     */
    View.OnClickListener resendEmailButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

            // Sends the same request as the create screen, using the stored credentials and
            // display name.
            userMgMt.sendNewAccountConfirmationTokenRequest(currentUser.getUserName(), currentUser.getPassword(), currentUser.getDisplayName());
            resendEmailTextView.setOnClickListener(null);
            resendEmailButtonDelayTimer = new Timer();
            // After 1000 ms the timer task reattaches this listener.
            resendEmailButtonDelayTimer.schedule(new RestoreResendEmailButtonTimerTask(), 1000);
        }
    };

    @Subscribe
    public void onLoginComplete(LoginCompletedEvent loginCompletedEvent) {
        currentUser.refresh();
        GFLog.log(TAG, "== SyncState.SYNCHED");
        // After login, the next step is push token registration; onPushComplete then moves on when
        // a PushCompletedEvent arrives.
        GFApplication.getInstance().getController().getUserMgMtUI().registerDevicePushToken();
    }

    /**
     * Once push token registration finishes, advance to the keygen screen,
     * showing a toast first if the registration failed
     */
    @Subscribe
    public void onPushComplete(PushCompletedEvent gfPushedCompletedEvent) {
        String pushError = gfPushedCompletedEvent.getError();
        // Logs the literal text "null" when no error was reported.
        GFLog.log("|||||", ((pushError == null) ? "null" : pushError));

        if (pushError == null) {
            Intent intent = new Intent(EmailValidationActivity.this, KeyGenActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the key generation
            // screen does not return here or to account creation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // A push registration failure only adds this toast; the app still goes to key
            // generation.
            GFToastUtil.displayToastShortTop(getString(R.string.loginscreen_activity_push_token_error_message));

            Intent intent = new Intent(EmailValidationActivity.this, KeyGenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    class RestoreResendEmailButtonTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread, so the view is changed on the UI thread. Cancelling ends the
            // timer thread after its single task.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resendEmailTextView.setOnClickListener(resendEmailButtonOnClickListener);
                }
            });
            resendEmailButtonDelayTimer.cancel();
        }
    }
}
