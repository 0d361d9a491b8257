/*
 * Collects an email, a password and an optional display name, and sends them as a new-account
 * confirmation token request. Watchers on the email and password fields enable the create button
 * only while both hold text, and show the password show/hide toggle only while the password holds
 * text. Each accepted tap detaches the button's listener and starts a one-second timer that
 * switches the button to its progress state. While the screen is resumed it listens on the bus: a
 * token generation update resets the button and opens EmailValidationActivity, while handleError
 * resets it and shows the failure reason.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AccountTokenGenerationUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

public class CreateAccountActivity extends GFActivity {

    private TextView createButtonTextView;
    private EditText passwordEditText;
    private EditText gfEmailEditText;
    private EditText displayNameEditText;
    private TextView passwordViewToggleTextView;
    private TextView termsOfServiceTextView;
    private ProgressBar progressBar;
    /**
     * Created anew on each online tap and null before the first one; it is cancelled by its own
     * task or by showProgressBar(false), whichever comes first.
     */
    private Timer createButtonDelayTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GFLog.log("startup check", "LoginScreen activity oncreate");
        setContentView(R.layout.activity_createaccount);

        setGeneralActionBar();

        setGFActionBar(getString(R.string.createaccount_activity_title));
        gfEmailEditText = (EditText) findViewById(R.id.createaccount_activity_gfemail_edittext);
        passwordEditText = (EditText) findViewById(R.id.createaccount_activity_password_edittext);
        displayNameEditText = (EditText) findViewById(R.id.createaccount_activity_displayname_edittext);
        passwordViewToggleTextView = (TextView) findViewById(R.id.createaccount_activity_password_view_toggle);
        termsOfServiceTextView = (TextView) findViewById(R.id.createaccount_activity_terms_of_service_textview);
        createButtonTextView = (TextView) findViewById(R.id.createaccount_activity_create_button);
        progressBar = (ProgressBar) findViewById(R.id.createaccount_activity_create_button_progress_bar);

        // Text change listener for the GFEmail input field
        //
        gfEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher sees only its own field, so the other field's current text is read
                // here and both are checked on every change.
                toggleLoginAndShowPasswordViews(s.toString(), passwordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Set some custom logic/behaviors for the password field
        // - This will allow us to limit the allowed chars and toggle password text on/off
        //
        passwordEditText.setTypeface(Typeface.DEFAULT);
        // setFilters replaces the whole filter array, so any filters set from the layout no longer
        // apply; these two run in array order on each typed or pasted chunk.
        passwordEditText.setFilters(new InputFilter[]{new PasswordFilter(), new NoEmojiInputFilter()});

        // Text changed listener for the Password input field
        //
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleLoginAndShowPasswordViews(gfEmailEditText.getText().toString(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The password starts empty, so the toggle starts hidden; the password watcher reveals it
        // once text appears.
        passwordViewToggleTextView.setVisibility(View.INVISIBLE);

        // Initially set the text as visible password input text type
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        passwordViewToggleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is saved before the switch and set again afterwards, so that
                // changing the mode does not move the cursor.
                int selStart = passwordEditText.getSelectionStart();
                int selEnd = passwordEditText.getSelectionEnd();
                // Only an exact match with the visible-password flags counts as visible; any other
                // input type falls to the else branch and makes the text readable.
                if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    ((TextView) v).setText(getString(R.string.createaccount_activity_password_view_toggle_text_show));
                    // The transformation method and the input type are changed together, so that
                    // the mask and the input mode agree.
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    ((TextView) v).setText(getString(R.string.createaccount_activity_password_view_toggle_text_hide));
                    // With no transformation method, the raw characters are drawn.
                    passwordEditText.setTransformationMethod(null);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                passwordEditText.setSelection(selStart, selEnd);
            }
        });

        // Set some formatting for the Terms Of Service text view
        //
        termsOfServiceTextView.setPaintFlags(termsOfServiceTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsOfServiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource, and ACTION_VIEW lets the system choose
                // which app opens it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_of_serveice_uri)));
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        gfEmailEditText.requestFocus();
        // Registering here and unregistering in onPause means onTokenGenerationUpdate runs only
        // while this screen is in the foreground.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    /**
     * When true, the spinner replaces the label and the button cannot be tapped. When false, the
     * label and the listener return and any pending delay timer is cancelled, so a queued switch
     * to the progress state cannot run after a result has arrived.
     */
    private void showProgressBar(boolean showHide) {
        if (showHide) {
            progressBar.setVisibility(View.VISIBLE);
            createButtonTextView.setEnabled(false);
            createButtonTextView.setOnClickListener(null);
            createButtonTextView.setText("");
        } else {
            progressBar.setVisibility(View.GONE);
            createButtonTextView.setEnabled(true);
            createButtonTextView.setText(R.string.createaccount_activity_title);
            createButtonTextView.setOnClickListener(createAccountButtonOnClickListener);
            if (createButtonDelayTimer != null) {
                createButtonDelayTimer.cancel();
            }
        }
    }

    /**
     * Manage button's enabled state based on whether there is text present in both the email and password fields.
     * Also, manage visibility of the password toggle state...
     */
    private void toggleLoginAndShowPasswordViews(String gfEmail, String password) {
        // Manage toggle switch label state based on whether the password is empty
        if (password.equals("")) {
            passwordViewToggleTextView.setVisibility(View.INVISIBLE);
        } else {
            passwordViewToggleTextView.setVisibility(View.VISIBLE);
        }
        // If both the email and password fields are non-empty, set the
        // button's state to enabled.  Otherwise make the button disabled.
        if (gfEmail.equals("") || password.equals("")) {
            createButtonTextView.setEnabled(false);
            createButtonTextView.setOnClickListener(null);
        } else {
            createButtonTextView.setEnabled(true);
            createButtonTextView.setOnClickListener(createAccountButtonOnClickListener);
        }
    }

    /**
     * Listener for the Create button
     */
    View.OnClickListener createAccountButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Detached before anything else so a quick second tap cannot send a duplicate request.
            // When offline, it is reattached, so a tap once back online sends the request.
            createButtonTextView.setOnClickListener(null);

            if (!isOnline()) {
                String errorMessage = getString(R.string.no_internet_connectivity);
                GFToastUtil.displayToastShortTop(errorMessage);
                createButtonTextView.setOnClickListener(createAccountButtonOnClickListener);
            } else {
                // The email and password are sent as typed, but the display name is trimmed: "
                // Ann " is sent as "Ann".
                final UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
                userMgMt.sendNewAccountConfirmationTokenRequest(gfEmailEditText.getText().toString()  // email
                                                              , passwordEditText.getText().toString() // set pw
                                                              , displayNameEditText.getText().toString().trim() // set displayname
                                                               );
                // Length is checked on the trimmed text, so a name made only of spaces does not
                // count as entered.
                if (displayNameEditText.getText().toString().trim().length() > 0) {
                    userMgMt.setDisplayNameEntered(true);
                }

                createButtonTextView.setOnClickListener(null);
                // The progress state appears after 1000 ms; if a result or error comes back
                // sooner, showProgressBar(false) cancels this timer and the spinner never shows.
                createButtonDelayTimer = new Timer();
                createButtonDelayTimer.schedule(new RestoreCreateButtonTimerTask(), 1000);
            }
        }
    };

    @Subscribe
    public void onTokenGenerationUpdate(AccountTokenGenerationUpdatedEvent accountTokenGenerationUpdatedEvent) {
        // The button is reset before leaving, so it can be tapped again if the user returns to
        // this screen.
        showProgressBar(false);
        Intent intent = new Intent(this, EmailValidationActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on the Timer's background thread, so the view change is posted to the UI thread.
     */
    private class RestoreCreateButtonTimerTask extends TimerTask {

        @Override
        public void run() {
            // Cancelling from inside the task lets this run finish, but the timer accepts no
            // further tasks and its thread ends.
            createButtonDelayTimer.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(true);
                }
            });
            createButtonDelayTimer.cancel();
        }
    }

    @Override
    protected void handleError(GFError errorObject) {
        // The button's label and listener come back, so a corrected form can be sent again; the
        // toast shows the reason carried by the error.
        showProgressBar(false);
        String errorMessage = errorObject.getFailureReason();
        GFToastUtil.displayToastShortTop(errorMessage);
        createButtonTextView.setOnClickListener(createAccountButtonOnClickListener);
    }
}
