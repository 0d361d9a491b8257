/*
 * Shows two tappable rows, take a photo or attach an existing photo, and reports the tapped row to
 * a listener as option code 0 or 1. The listener must be set through setListener before a row is
 * tapped. The fragment does nothing else with the choice and does not dismiss itself.
 */
package com.rallerex.cyphr.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rallerex.cyphr.R;

/**
 * DialogFragment class to facilitate selecting the type of Attachment to add to a message
 */
public class AttachmentTypeSelectDialogFragment extends DialogFragment {

	/**
	 * Static, so the reference is replaced each time a view is created.
	 */
	private static LinearLayout takePhotoLinearLayout;
	private static LinearLayout attachPhotoLinearLayout;
	
	/**
	 * Codes passed to onAttachmentDialogClick: 0 for the take-photo row, 1 for the attach-photo
	 * row.
	 */
	public static final int ATTACHMENT_TYPE_SELECT_DIALOG_TAKE_PICTURE_OPTION=0;
	public static final int ATTACHMENT_TYPE_SELECT_DIALOG_ATTACH_PICTURE_OPTION=1;
	
	/**
	 * Set from outside rather than in onAttach; it stays null until setListener is called.
	 */
	AttachmentOptionClickListener mListener;
	
	public interface AttachmentOptionClickListener{
		public void onAttachmentDialogClick(int selected_option);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conversationactivity_attachment_dialog_layout, container);
		takePhotoLinearLayout = (LinearLayout) v.findViewById(R.id.conversation_activity_attachment_dialog_takephoto_linearlayout);
		takePhotoLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                mListener.onAttachmentDialogClick(ATTACHMENT_TYPE_SELECT_DIALOG_TAKE_PICTURE_OPTION);
			}
		});
		attachPhotoLinearLayout = (LinearLayout) v.findViewById(R.id.conversation_activity_attachment_dialog_attachphoto_linearlayout);
		attachPhotoLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onAttachmentDialogClick(ATTACHMENT_TYPE_SELECT_DIALOG_ATTACH_PICTURE_OPTION);
			}
		});
		return v;
	}

	public AttachmentOptionClickListener getListener() {
		return mListener;
	}

	public void setListener(AttachmentOptionClickListener mListener) {
		this.mListener = mListener;
	}
}
