package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.rallerex.cyphr.R;

/**
 * Tells that the single-device recipient of the conversation ("conversationDAOId") has logged out,
 * so the message was not delivered.
 */
public class SingleDeviceContactLoggedOutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.conversationactivity_contact_logged_out)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
