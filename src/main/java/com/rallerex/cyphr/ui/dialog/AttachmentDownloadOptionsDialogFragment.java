/*
 * Shows a list dialog of attachment download choices; picking one stores the matching
 * AttachmentDownloadSetting through the user-management UI object and updates a label inside a
 * view handed in by the caller. newInstance must run before the dialog is built, because it fills
 * the static fields that the item listener reads. Those statics are shared by every instance, so
 * the most recent call wins. Cancel only dismisses and leaves the setting as it was.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;

public class AttachmentDownloadOptionsDialogFragment extends DialogFragment {

    /**
     * Caller-supplied view that must contain mediasettings_autophotodownload_value; it is held
     * statically, so it outlives any single dialog.
     */
    private static View messageView;
    private static UserMgMtUI mUserMgMt;
    private static Context context;
    private static CharSequence[] list;

    public static AttachmentDownloadOptionsDialogFragment newInstance(View view, Context ctx) {
        messageView = view;
        context = ctx;
        AttachmentDownloadOptionsDialogFragment frag = new AttachmentDownloadOptionsDialogFragment();
        // Fetched on each newInstance call and shared through a static field with every instance.
        mUserMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.imagedownloadsettingactivity_dialog_title))
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setItems(getResources().getStringArray(R.array.imagedownloadsettingactivity_options_array),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looked up at click time, so the label found belongs to whichever
                                // view the latest newInstance stored.
                                TextView labelTextView = (TextView)
                                        messageView.findViewById(R.id.mediasettings_autophotodownload_value);
                                // which is the index into the options string array, so the array
                                // order must match these cases: 0 always, 1 Wi-Fi only, 2 never;
                                // any other index changes nothing.
                                switch (which) {
                                    case 0:
                                        labelTextView.setText(getString(R.string.imagedownloadsettingactivity_image_downloads_always));
                                        mUserMgMt.setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.ALWAYS_DOWNLOAD);
                                        break;
                                    case 1:
                                        labelTextView.setText(getString(R.string.imagedownloadsettingactivity_image_downloads_wifi));
                                        mUserMgMt.setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.ONLY_DOWNLOAD_ON_WIFI);
                                        break;
                                    case 2:
                                        labelTextView.setText(getString(R.string.imagedownloadsettingactivity_image_downloads_never));
                                        mUserMgMt.setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.NEVER_DOWNLOAD);
                                        break;
                                }
                            }
                        });

        return builder.create();
    }
}
