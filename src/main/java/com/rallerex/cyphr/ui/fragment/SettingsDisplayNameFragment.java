/*
 * Lets the user edit their display name. The stored name is loaded into a length-limited field,
 * and OK shows a spinner and sends the field's text with updateDisplayName. The result comes back
 * as an AccountUpdatedEvent, which is handled only between onResume and onPause. On success the
 * handler marks the name as entered, hides the keyboard and goes back; on failure it hides the
 * spinner and shows an alert. Cancel only goes back.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.dialog.UserAlertDialogFragment;
import com.squareup.otto.Subscribe;

public class SettingsDisplayNameFragment extends SettingsDetailFragment {
    private String newDisplayNameString;
    private String currentDisplayNameString;
    private ProgressBar spinner;
    private View cancelButtonLayout;
    private View okButtonLayout;
    /**
     * The layout is kept in this field instead of the inherited root, so root stays null and the
     * base findViewById helper cannot be used here.
     */
    private View view;
    private EditText changeCurrentUserDisplayEditText;
    private UserMgMtUI userMgMt;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsDisplayNameFragment sFragment = new SettingsDisplayNameFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_changecurrentuserdisplayname, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.account_displayname_title));
        // ADJUST_RESIZE makes the window shrink above the soft keyboard rather than being covered
        // by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_RESIZE);
        // This must come before the code below, because both the OK listener and the current-user
        // lookup use userMgMt.
        userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

        cancelButtonLayout = view.findViewById(R.id.changecurrentuserdisplaynameactivity_cancel_button);
        okButtonLayout = view.findViewById(R.id.changecurrentuserdisplaynameactivity_ok_button);

        okButtonLayout.setOnClickListener(new View.OnClickListener() {

            // spinner and the edit text are assigned later in this method, which is fine because
            // no click can happen before onCreateView returns.
            public void onClick(View v) {
                spinner.setVisibility(View.VISIBLE);
                newDisplayNameString = changeCurrentUserDisplayEditText.getText().toString();
                if (!TextUtils.equals(currentDisplayNameString, newDisplayNameString)) {

                }
                // The field's current text is sent whether or not it differs from the loaded name,
                // and the spinner remains visible until onAccountUpdate runs.
                userMgMt.updateDisplayName(changeCurrentUserDisplayEditText.getText().toString());
            }
        });

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Cancel leaves the stored name untouched and uses the activity's back handling to
                // leave the screen.
                getActivity().onBackPressed();
            }
        });

        changeCurrentUserDisplayEditText = (EditText) view.findViewById(R.id.changecurrentuserdisplaynameactivity_edittext);
        // getCurrentUser() must return a user here, or this line throws.
        currentDisplayNameString = userMgMt.getCurrentUser().getDisplayName();
        // Filters also apply to setText, so the cap holds even for the preloaded value. Example:
        // with a limit of 20, a 25-character stored name would show only its first 20 characters.
        changeCurrentUserDisplayEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.cyphr_display_name_length))});
        spinner = (ProgressBar) view.findViewById(R.id.changecurrentuserdisplaynameactivity_progressbar);
        spinner.setVisibility(View.GONE);
        // With no stored name, the field starts empty and shows a hint. Otherwise the name is
        // filled in and the cursor is placed at its end, so typing appends to it.
        if (TextUtils.isEmpty(currentDisplayNameString)) {
            changeCurrentUserDisplayEditText.setText("");
            changeCurrentUserDisplayEditText.setHint(getString(R.string.changedisplayname_activity_display_name_hint));
        } else {
            changeCurrentUserDisplayEditText.setText(currentDisplayNameString);
            changeCurrentUserDisplayEditText.setSelection(changeCurrentUserDisplayEditText.
                    getText().length());
        }

        changeCurrentUserDisplayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared on focus only when there was no stored name, and it is not
                // set again when focus leaves.
                if (hasFocus) {
                    if (TextUtils.isEmpty(currentDisplayNameString)) {
                        changeCurrentUserDisplayEditText.setHint("");
                    }
                }
            }
        });
        // Request focus for base layout
        view.findViewById(R.id.mainLayout).requestFocus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is tied to the resumed period, so an update that finishes while the
        // screen is paused is not handled here.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    /**
     * Handles an AccountUpdatedEvent: on success closes this screen, on failure
     * shows an alert dialog.
     * Signature methods (including annotation) must match following pattern or won't get called!
     *
     * @param event indicates when an account update has occurred.
     */
    @Subscribe
    public void onAccountUpdate(AccountUpdatedEvent event) {
        if (!event.isFailure()) {
            // set user display name entered status
            userMgMt.setDisplayNameEntered(true);
            spinner.setVisibility(View.GONE);
            // The keyboard token is taken from getCurrentFocus(), so this relies on some view in
            // the activity holding focus.
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().
                    getCurrentFocus().getWindowToken(), 0);
            // Going back happens after the flag is set and the keyboard is hidden, so the previous
            // screen appears without the keyboard.
            getActivity().onBackPressed();
        } else {
            spinner.setVisibility(View.GONE);
            // Create and show the error dialog
            DialogFragment alertDialog = UserAlertDialogFragment.newInstance(getResources().
                    getString(R.string.settings_display_name_error_message));
            // The dialog is shown through the activity's support fragment manager with no tag.
            alertDialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }
}
