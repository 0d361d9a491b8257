package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.rallerex.cyphr.R;

/**
 * A plain alert: the message and an OK button.
 */
public class UserAlertDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static UserAlertDialogFragment newInstance(String message) {
        UserAlertDialogFragment frag = new UserAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
