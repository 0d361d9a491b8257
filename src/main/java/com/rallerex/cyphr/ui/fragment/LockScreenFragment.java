/*
 * Drives a passcode screen through four modes held in type: entering the passcode to unlock,
 * checking the old passcode, and entering then confirming a new one. The mode arrives as an int
 * argument set by newInstance, is decoded in onCreateView, and changeType redraws the title and
 * hint for it. Every editor action on the input goes through editorListner, which hands the text
 * to one handler per mode; handlers move between modes by setting type and calling changeType.
 * Wrong unlock entries are counted on GFApplication, and the current user's lockout flag and start
 * time decide whether the input is hidden and how many minutes remain.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.LockScreenActivity;
import com.rallerex.cyphr.ui.activity.ShareDialogActivity;
import com.rallerex.cyphr.ui.toast.GFToastUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LockScreenFragment extends SettingsDetailFragment {

    /**
     * Argument key under which newInstance stores the mode and onCreateView reads it back.
     */
    public static final String LOCK_SCREEN_TYPE = "LockScreenType";
    private TextView passcodeInfo, passcodeTitle;
    private EditText passcodeEditText;
    private FragmentActivity mActivity;
    private LockScreenType type;
    /**
     * First new passcode, kept between CHANGE_PASSCODE_FIRST and CHANGE_PASSCODE_SECOND so the
     * confirmation can be compared with it; set to null once confirmation is handled.
     */
    private String passCode;

    /**
     * The mode is stored as ordinal(), which fromInt can decode only because each constant's value
     * equals its declaration position. onCreateView reads these arguments, so creating the
     * fragment another way leaves getArguments() null there.
     */
    static public Fragment newInstance(boolean isDualPane, LockScreenType type){
        LockScreenFragment sFragment = new LockScreenFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        b.putInt(LOCK_SCREEN_TYPE, type.ordinal());
        sFragment.setArguments(b);
        return sFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();

        root = inflater.inflate(R.layout.activity_lockscreen, container, false);

        passcodeInfo = (TextView) findViewById(R.id.lockscreen_info);
        passcodeTitle = (TextView) findViewById(R.id.lockscreen_title);
        // The action bar title is set only when the host is a GFActivity; other hosts keep their
        // own title.
        if (mActivity instanceof GFActivity){
            ((GFActivity)mActivity).setGFActionBar(getString(R.string.lockscreen_title));
        }
        int typeValue = getArguments().getInt(LOCK_SCREEN_TYPE);
        // fromInt returns null for an unknown value; changeType then leaves the texts alone and
        // the listener matches no mode, so every entry is ignored.
        type = LockScreenType.fromInt(typeValue);

        passcodeEditText = (EditText) findViewById(R.id.lockscreen_passcode);
        passcodeEditText.setOnEditorActionListener(editorListner);

        // Mode texts are applied first; the lockout branch below then overrides the title and info
        // when the user is locked out.
        changeType();

        if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOut()){
            GFLog.log("LOCK OUT", "time left: " + (new Date().getTime() - GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOutTime().getTime()));
            // Locked out when the view is built: the input and its underline are hidden, and the
            // info line shows the minutes left, computed once here.
            passcodeEditText.setVisibility(View.GONE);
            findViewById(R.id.lockscreen_passcode_line).setVisibility(View.GONE);
            passcodeTitle.setText(getString(R.string.locksettings_locked_out_title));
            long lockedOutTime = 15 * 60 * 1000 + 1000; // 15 minutes plus one second, in milliseconds
            // Example: if the lockout began 300000 ms ago, timeLeft is 901000 - 300000 = 601000
            // and toMinutes truncates it to 10; at 850000 ms elapsed timeLeft is 51000, which
            // gives 0 and the less-than-a-minute text.
            long timeLeft = lockedOutTime - (new Date().getTime() - GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOutTime().getTime());
            long minutesLeft = TimeUnit.MILLISECONDS.toMinutes(timeLeft);
            String result;
            // Because toMinutes truncates, the one-minute text covers anything from 60000 to
            // 119999 ms left.
            if(minutesLeft == 1) {
                result = String.format(getString(R.string.locksettings_locked_out_one_minute), minutesLeft);
            }
            else if(minutesLeft == 0){
                result = String.format(getString(R.string.locksettings_locked_out_less_than_one_minute));
            }
            else {
                result = String.format(getString(R.string.locksettings_locked_out_minutes), minutesLeft);
            }
            passcodeInfo.setText(getString(R.string.locksettings_locked_out_info) + " " + result);
            hideKeyboard(container);
        }
        else {
            // Not locked out: focus the input and raise the keyboard so the user can type at once.
            passcodeEditText.requestFocus();
            showKeyboard();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lockout is checked again on every resume, since the 901000 ms may have run out while
        // the screen was paused.
        if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOut()) {
            GFLog.log("LOCK OUT", "time left: " + (new Date().getTime() - GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOutTime().getTime()));
            // lockout lasts 15 minutes plus one second
            if (new Date().getTime() - GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockedOutTime().getTime() > 15 * 60 * 1000 + 1000) {
                // Once the lockout has run out, the input comes back, the lockout flag is cleared
                // and the attempt counter reset to 0, so three new wrong entries are needed for
                // another lockout.
                passcodeEditText.setVisibility(View.VISIBLE);
                findViewById(R.id.lockscreen_passcode_line).setVisibility(View.VISIBLE);
                changeType();
                GFApplication.getInstance().getController().getUserMgMtUI().setLockedOut(false);
                GFApplication.getInstance().setNumberAttempts(0);
                passcodeEditText.setOnEditorActionListener(editorListner);
            } else {
                // Still locked out: keep the keyboard away, as there is no visible input.
                hideKeyboard(getView());
            }
        }
        else {
            passcodeEditText.setOnEditorActionListener(editorListner);
            // Show keyboard
            passcodeEditText.requestFocus();
            showKeyboard();
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passcodeEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host as a FragmentActivity; the cast fails for any other host.
        mActivity = (FragmentActivity) activity;
    }

    /**
     * Sets the title and info for the current mode and clears the input. CHANGE_PASSCODE_FIRST
     * changes only the info, so the title stays whatever was set before. Does nothing when type is
     * null.
     */
    private void changeType() {
        if(type != null) {
            switch (type) {
                case CHANGE_PASSCODE_FIRST:
                    passcodeInfo.setText(getString(R.string.lockscreen_info));
                    break;
                case CHANGE_PASSCODE_SECOND:
                    passcodeTitle.setText(getString(R.string.lockscreen_info_confirm));
                    passcodeInfo.setText(getString(R.string.lockscreen_info_confirm_info));
                    break;
                case ENTER_PASSCODE:
                    passcodeTitle.setText(getString(R.string.lockscreen_title_enter));
                    passcodeInfo.setText("");
                    break;
                case CHANGE_PASSCODE_OLD:
                    passcodeTitle.setText(getString(R.string.lockscreen_passcode_old));
                    passcodeInfo.setText("");
                    break;
            }
            passcodeEditText.setText("");
        }
    }


    /**
     * Raw text of the input; the listener treats an empty string as no entry.
     */
    private String getPassCode() {
        String numberInput = passcodeEditText.getText().toString();
        return numberInput;
    }

    /**
     * Replaces the info line, for instance with a refreshed time-left message while locked out.
     */
    public void setLockedOutTimeLeft(String s){
        passcodeInfo.setText(s);
    }

    /**
     * Brings back the input in ENTER_PASSCODE mode whatever mode the fragment was opened in; it
     * does not touch the lockout flag or the attempt counter.
     */
    public void unlock(){
        type = LockScreenType.ENTER_PASSCODE;
        passcodeEditText.setVisibility(View.VISIBLE);
        findViewById(R.id.lockscreen_passcode_line).setVisibility(View.VISIBLE);
        changeType();
        passcodeEditText.requestFocus();
        showKeyboard();
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passcodeEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * On a match, moves to CHANGE_PASSCODE_FIRST and sets the change-code title after changeType,
     * which would otherwise keep the old-passcode title. On a miss, the attempt counter shared
     * with the unlock path goes up, no lockout is started here, and the screen is left through
     * onBackPressed.
     */
    private void handleOldPasscodeEnter(@NonNull String oldPasscode){
        if(oldPasscode.equals(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockScreenPasscode())){
            if(isAdded()) {
                type = LockScreenType.CHANGE_PASSCODE_FIRST;
                changeType();
            }
            passcodeEditText.setOnEditorActionListener(editorListner);
            passcodeTitle.setText(getString(R.string.lockscreen_changecode_title_enter));
        }
        else{
            GFToastUtil.displayToastShortTop(getString(R.string.lockscreen_wrong_passcode));
            GFApplication.getInstance().incrementNumberAttempts();
            if(isAdded()) {
                mActivity.onBackPressed();
            }
        }
    }

    /**
     * Handle the entry of the passcode to unlock the app
     * @param passCode entered password
     */
    private void handleEnterPasscode(@NonNull String passCode) {
        // A match clears the lock state and the attempt counter, then leaves the lock screen by
        // one of three routes below.
        if(passCode.equals(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getLockScreenPasscode())) {
            // All good now move to the next
            getController().getUserMgMtComm().setLockState(false);
            GFApplication.getInstance().setNumberAttempts(0);
            // Start shared intent if it's there
            if(mActivity.getIntent().getBooleanExtra(GFActivity.FROM_SHARE_DIALOG, false)) {
                // Opened from the share dialog: when the host intent has extras, the intent stored
                // under KEY_INTENT replaces this one, so these flags apply only when there are no
                // extras.
                Intent startIntent = new Intent(mActivity, ShareDialogActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = mActivity.getIntent().getExtras();
                if (b != null) {
                    startIntent = (Intent) b.get(GFActivity.KEY_INTENT);
                }
                startActivity(startIntent);
                if (isAdded()) {
                    mActivity.finish();
                }
            } else {
                Intent startIntent = new Intent(mActivity, HistoryActivity.class);
                Bundle b = mActivity.getIntent().getExtras();
                if(b != null) {
                    // Lock screen shown because the screen turned off: the host just finishes
                    // without starting anything.
                    if (b.getBoolean(GFActivity.LOCK_SCREEN_STARTED_ON_SCREEN_OFF, false)) {
                        GFLog.log("LOCK OUT" ,"LOCK_SCREEN_STARTED_ON_SCREEN_OFF");
                        mActivity.finish();
                        return;
                    }
                    // A stored intent replaces HistoryActivity; a launcher intent gets a new,
                    // cleared task, and any other intent uses CLEAR_TOP so activities above an
                    // existing target are closed.
                    Intent oldIntent = (Intent) b.get(GFActivity.KEY_INTENT);
                    if (oldIntent != null) {
                        startIntent = oldIntent;
                        if(oldIntent.hasCategory(Intent.CATEGORY_LAUNCHER))
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        else
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                // With no extras or no stored intent, HistoryActivity is started.
                startActivity(startIntent);
                if (isAdded()) {
                    mActivity.finish();
                }
            }
        }
        else {
            // Wrong entries are counted only while the user is not already locked out.
            if(!User.getCurrentUser(GFApplication.getInstance().getController()).getLockedOut()) {
                GFToastUtil.displayToastShortTop(getString(R.string.lockscreen_wrong_passcode));
                GFApplication.getInstance().incrementNumberAttempts();
                // The lockout starts once the counter reaches 3. The counter is shared with the
                // old-passcode check and reset to 0 on success or when a lockout expires.
                if(GFApplication.getInstance().getNumberAttempts() >= 3){
                    // The start time is recorded first, since onCreateView and onResume measure
                    // the lockout from it.
                    GFApplication.getInstance().getController().getUserMgMtUI().setLockedOutTime();
                    GFApplication.getInstance().getController().getUserMgMtUI().setLockedOut(true);
                    passcodeEditText.setOnEditorActionListener(null);
                    // The host is cast to LockScreenActivity to start its timer, and only while
                    // the fragment is added.
                    if(isAdded()){
                        ((LockScreenActivity)mActivity).startTimer();
                    }
                    passcodeEditText.setVisibility(View.GONE);
                    findViewById(R.id.lockscreen_passcode_line).setVisibility(View.GONE);
                    passcodeTitle.setText(getString(R.string.locksettings_locked_out_title));
                    hideKeyboard(getView());
                }
                else{
                    // Below the limit, clear the field for another try.
                    passcodeEditText.setText("");
                    passcodeEditText.requestFocus();
                }
                passcodeEditText.setOnEditorActionListener(editorListner);
            }
        }
    } // !handleEnterPasscode()


    /**
     * Handle the confirmation step
     * @param secondCode confirmed password
     * @param firstCode first entered password
     */
    private void handlePasswordConfirm(@NonNull String secondCode, @NonNull String firstCode) {
        // Either outcome ends the flow: a mismatch only shows a toast, a match saves the passcode
        // and enables the lock screen; the kept first entry is then cleared and the host finished.
        if(!firstCode.equals(secondCode)) {
            GFToastUtil.displayToastShortTop(getString(R.string.lockscreen_passcodes_didnt_match));
        } else {
            GFApplication.getInstance().getController().getUserMgMtUI().setPasscode(secondCode);
            GFApplication.getInstance().getController().getUserMgMtUI().setEnableLockScreen(true);
        }
        passCode = null;
        hideKeyboard(getView());
        if(isAdded()) {
            mActivity.finish();
        }
    }


    /**
     * Handle the first time a passwored is entered
     * @param passCode Recently input password
     */
    private void handleNewPassword(@NonNull String passCode) {
        // Store this to check that the next one matches
        // check to make sure the passcode is at least 4 characters
        if (passCode.length() >= 4) {
            // Entries of four or more characters are kept and the mode moves to confirmation; for
            // example "123" is rejected, the field is cleared, and the mode stays
            // CHANGE_PASSCODE_FIRST.
            type = LockScreenType.CHANGE_PASSCODE_SECOND;
            this.passCode = passCode;
            changeType();
        }
        else {
            GFToastUtil.displayToastShortTop(getString(R.string.locksettings_changepasscode_length_error_message));
            // clear enterd text input field
            passcodeEditText.setText("");
        }
    }


    /**
     * Handles every editor action on the input whatever its actionId and always returns true, so
     * the action is consumed; empty input and a null type fall through without effect.
     */
    private TextView.OnEditorActionListener editorListner =  new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // get passcode input
            String pass = getPassCode();
            if (!TextUtils.isEmpty(pass)) {
                if(type == LockScreenType.CHANGE_PASSCODE_FIRST) {
                    handleNewPassword(pass);
                }
                else if(type == LockScreenType.CHANGE_PASSCODE_SECOND){
                    handlePasswordConfirm(pass, passCode);
                }
                else if(type == LockScreenType.ENTER_PASSCODE){
                    handleEnterPasscode(pass);
                }
                else if(type == LockScreenType.CHANGE_PASSCODE_OLD){
                    handleOldPasscodeEnter(pass);
                }
            }
            return true;
        }
    };


    /**
     * Modes of the screen; each value equals the constant's ordinal, which newInstance and fromInt
     * rely on to round-trip the mode.
     */
    public enum LockScreenType {
        /**
         * Enables user to change passcode.
         */
        CHANGE_PASSCODE_FIRST(0),
        /**
         * Enables user to change passcode.
         */
        CHANGE_PASSCODE_SECOND(1),
        /**
         * Enables user to enter passcode and unlock the app.
         */
        ENTER_PASSCODE(2),
        /**
         * Enables user to change passcode.
         */
        CHANGE_PASSCODE_OLD(3);

        private int mValue;

        LockScreenType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Return the LockScreenType enum given an int.
         * @param value The int of the return-type
         * @return The LockScreenType enum, or null if none matches
         */
        @Nullable
        public static LockScreenType fromInt(int value) {
            // Linear search over the four constants; for example 1 gives CHANGE_PASSCODE_SECOND
            // and 7 gives null.
            for (LockScreenType type : LockScreenType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
