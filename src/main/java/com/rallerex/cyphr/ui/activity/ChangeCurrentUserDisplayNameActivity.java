/*
 * Edits the signed-in user's own display name. onCreate loads the current name from the user
 * manager, limits input length and hides the progress spinner. OK shows the spinner, then either
 * closes at once when the text equals the current name or asks the user manager to update it. The
 * outcome comes back asynchronously: a successful AccountUpdatedEvent on the event bus closes the
 * screen, and a USER_UPDATE_ACCOUNT_ERROR reaching handleError restores the old text and shows an
 * alert. The bus subscription exists only between onResume and onPause.
 */
package com.rallerex.cyphr.ui.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.ui.dialog.UserAlertDialogFragment;
import com.squareup.otto.Subscribe;

public class ChangeCurrentUserDisplayNameActivity extends GFActivity {

    private UserMgMtUI userMgMt;
    private EditText changeCurrentUserDisplayEditText;
    private View cancelButtonLayout;
    private View okButtonLayout;
    /**
     * Holds the name as loaded in onCreate. It is compared against the edited text and restored
     * into the field on error.
     */
    private String currentDisplayNameString;
    private String newDisplayNameString;
    private ProgressBar spinner;
    public static String SUCCESS = "Success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changecurrentuserdisplayname);
        setGeneralActionBar();
        setGFActionBar(getString(R.string.changecurrentuserdisplayname_activity_title));

        userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

        cancelButtonLayout = findViewById(R.id.changecurrentuserdisplaynameactivity_cancel_button);
        okButtonLayout = findViewById(R.id.changecurrentuserdisplaynameactivity_ok_button);

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        okButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The comparison uses the untrimmed text, so "Ann " differs from "Ann" and
                // triggers an update. The spinner stays up until an account event or an error
                // arrives.
                spinner.setVisibility(View.VISIBLE);
                newDisplayNameString = changeCurrentUserDisplayEditText.getText().toString();
                if (!newDisplayNameString.equals(currentDisplayNameString)) {
                    userMgMt.updateDisplayName(changeCurrentUserDisplayEditText.getText().toString());
                } else {
                    onBackPressed();
                }
            }
        });



        changeCurrentUserDisplayEditText = (EditText) findViewById(R.id.changecurrentuserdisplaynameactivity_edittext);
        currentDisplayNameString = userMgMt.getCurrentUser().getDisplayName();
        // Input filters also run on setText, so a stored name longer than the resource limit is
        // shown truncated.
        changeCurrentUserDisplayEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.cyphr_display_name_length))});

        spinner = (ProgressBar) findViewById(R.id.changecurrentuserdisplaynameactivity_progressbar);
        spinner.setVisibility(View.GONE);


        if (TextUtils.isEmpty(currentDisplayNameString)) {
            changeCurrentUserDisplayEditText.setText("");
            changeCurrentUserDisplayEditText.setHint(getString(R.string.changedisplayname_activity_display_name_hint));
        } else {
            changeCurrentUserDisplayEditText.setText(currentDisplayNameString);
            changeCurrentUserDisplayEditText.setSelection(changeCurrentUserDisplayEditText.getText().length());
        }

        changeCurrentUserDisplayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && TextUtils.isEmpty(currentDisplayNameString)) {
                    changeCurrentUserDisplayEditText.setHint("");
                }
            }
        });

        // Focusing the outer layout keeps the edit field unfocused at start, so the hint remains
        // visible.
        findViewById(R.id.mainLayout).requestFocus();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receives AccountUpdatedEvent only while visible, paired with the unregister call in
        // onPause.
        GFApplication.getInstance().getController().getBus().register(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    /**
     * Only the account-update error is handled here. The field goes back to the stored name with
     * the cursor at its end, and the spinner is hidden before the alert is shown.
     */
    @Override
    protected void handleError(GFError gfError) {
        if (gfError.getErrorId() == GFError.GFErrorID.USER_UPDATE_ACCOUNT_ERROR) {
            changeCurrentUserDisplayEditText.setText(currentDisplayNameString);
            changeCurrentUserDisplayEditText.setSelection(changeCurrentUserDisplayEditText.getText().length());
            spinner.setVisibility(View.GONE);
            DialogFragment alertDialog =
                    UserAlertDialogFragment.newInstance(this.getResources().getString(
                            R.string.settings_display_name_error_message));
            alertDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Acts only on a successful update: it marks the display name as entered in the user manager,
     * hides the spinner and closes the screen.
     */
    @Subscribe
    public void onAccountUpdate(AccountUpdatedEvent event) {
        if (!event.isFailure()) {
            userMgMt.setDisplayNameEntered(true);
            spinner.setVisibility(View.GONE);
            onBackPressed();
        }
    }

}
