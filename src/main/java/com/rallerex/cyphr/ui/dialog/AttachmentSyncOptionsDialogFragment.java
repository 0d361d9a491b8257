/*
 * Asks for an attachment download setting in a titleless, non-cancelable dialog with three
 * choices. It stores the choice through the controller's user-management UI and then tells the
 * host activity to start loading messages. The host activity must implement
 * AttachmentSyncOptionsCallbackInterface, because onAttach casts it. The callback fires from
 * onDismiss, so it runs after every dismissal rather than only after a tap.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;

public class AttachmentSyncOptionsDialogFragment extends DialogFragment {
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement the callback interface.
		mInterface = (AttachmentSyncOptionsCallbackInterface) activity;
	}

	private MainControllerInterface mController = GFApplication.getInstance().getController();

	public interface AttachmentSyncOptionsCallbackInterface {
		void startLoadingMessagesAfterChoice();
	}

	AttachmentSyncOptionsCallbackInterface mInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back press and outside touches cannot close the dialog, so the user must pick one of the
		// three choices.
		setCancelable(false);
		// Window features must be requested before content is added, which is why this precedes
		// inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_sync_attachments, container);
		View alwaysDownloadImages = v.findViewById(R.id.syncattach_wifiandcell_textview);
		View onlyDownloadOnWifi = v.findViewById(R.id.syncattach_onlywifi_textview);
		View nopeNopeNope = v.findViewById(R.id.syncattach_notnow_textview);

		alwaysDownloadImages.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.getUserMgMtUI().setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.ALWAYS_DOWNLOAD);
				dismiss();
			}
		});
		onlyDownloadOnWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.getUserMgMtUI().setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.ONLY_DOWNLOAD_ON_WIFI);
				dismiss();
			}
		});
		nopeNopeNope.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.getUserMgMtUI().setAttachmentDownloadSettingEnum(AttachmentDownloadSetting.NEVER_DOWNLOAD);
				dismiss();
			}
		});

		return v;
	}

	/**
	 * Runs on any dismissal, including the dismiss() in each listener, so the host starts loading
	 * only after the setting has been stored.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mInterface.startLoadingMessagesAfterChoice();
	}
}
