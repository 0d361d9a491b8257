/*
 * Builds the media settings page. It has an auto-save attachments switch bound straight to the
 * user manager, a photo auto-download row that shows the current option and opens a picker dialog,
 * and a video auto-download row shown disabled. All wiring happens once in onCreateView. There is
 * no onResume refresh, so the labels reflect the user's settings at the time the view was created.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.dialog.AttachmentDownloadOptionsDialogFragment;

public class SettingsMediaFragment extends SettingsDetailFragment {

    private SwitchCompat autoSaveSwitch;
    private LinearLayout photoDownload;
    private TextView photoDownloadValue;
    private LinearLayout videoDownload;
    private TextView videoDownloadTitle;
    private TextView videoDownloadValue;

    /**
     * As on the other settings pages, the dual-pane flag goes into the arguments under
     * DUAL_PANE_FLAG.
     */
    public static Fragment newInstance(boolean isDualPane) {
        SettingsMediaFragment sFragment = new SettingsMediaFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.activity_mediasettings, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.mediasettings_action_bar_title));

        autoSaveSwitch = (SwitchCompat) findViewById(R.id.mediasettings_autosaveattachments_switch);
        // The checked state is set before the listener is attached, so restoring it does not write
        // back to the manager.
        autoSaveSwitch.setChecked(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getAutoSaveAttachments());

        autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GFApplication.getInstance().getController().getUserMgMtUI().setAutoSaveAttachments(isChecked);
            }
        });

        photoDownload = (LinearLayout) findViewById(R.id.mediasettings_autophotodownload_bar);
        photoDownloadValue = (TextView) findViewById(R.id.mediasettings_autophotodownload_value);
        videoDownload = (LinearLayout) findViewById(R.id.mediasettings_autovideodownload_bar);
        videoDownloadTitle = (TextView) findViewById(R.id.mediasettings_autovideodownload_title);
        videoDownloadValue = (TextView) findViewById(R.id.mediasettings_autovideodownload_value);

        // Video download setting is shown disabled
        videoDownload.setEnabled(false);
        // Disabling the bar does not recolour its title, so the muted colour is applied by hand.
        videoDownloadTitle.setTextColor(getResources().getColor(R.color.new_conversation_activity_username_text_color));

        String[] downloadValues = getResources().getStringArray(R.array.imagedownloadsettingactivity_options_array);

        // The stored download setting is an index into the options array, and null falls back to
        // the first option. Example: a stored 1 shows downloadValues[1], the second option string.
        if (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getAttachmentDownloadSetting() == null) {
            photoDownloadValue.setText(downloadValues[ 0 ]);
        } else {
            photoDownloadValue.setText(downloadValues[ GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getAttachmentDownloadSetting() ]);
        }

        photoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is the framework DialogFragment, not the support one, so it is shown
                // with getFragmentManager rather than getSupportFragmentManager. The dialog is
                // handed the photo row itself.
                DialogFragment dialog = AttachmentDownloadOptionsDialogFragment.newInstance(photoDownload, getActivity());
                dialog.show(getActivity().getFragmentManager(), "downloadSelect");
            }
        });

        return root;
    }


}
