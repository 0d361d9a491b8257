package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.toast.GFToastUtil;

/**
 * Actions on a long-pressed message. The pressed view is the message text or its bubble; the text
 * is taken from it when the dialog is made.
 */
public class MessageOptionsDialogFragment extends DialogFragment {

    private static final String MESSAGE_TEXT = "messageText";

    public static DialogFragment newInstance(View v, Context ctx) {
        TextView textView = v instanceof TextView ? (TextView) v
                : (TextView) v.findViewById(R.id.conversationactivity_listview_element_message_text);
        Bundle args = new Bundle();
        args.putString(MESSAGE_TEXT, textView.getText().toString());
        MessageOptionsDialogFragment fragment = new MessageOptionsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.conversationactivity_message_options_title)
                .setItems(new CharSequence[]{getString(R.string.conversationactivity_copy_text)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(null, getArguments().getString(MESSAGE_TEXT)));
                                GFToastUtil.displayToastShortTop(getString(R.string.conversationactivity_text_copied));
                            }
                        })
                .create();
    }
}
