/*
 * Shows a titleless dialog with two options, burn the key pair or cancel, and passes the choice to
 * the host activity as true or false together with this fragment, leaving dismissal to the host.
 * The host activity must implement MultiDeviceNotEnabledCallbackInterface, since onAttach casts to
 * it.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.rallerex.cyphr.R;

public class MultiDeviceNotEnabledDialogFragment extends DialogFragment {
	public interface MultiDeviceNotEnabledCallbackInterface {
		void onDialogChoice(DialogFragment dialogFragment, boolean key);
	}

	MultiDeviceNotEnabledCallbackInterface mInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mInterface = (MultiDeviceNotEnabledCallbackInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_multidevicedisabled, container);
		View burnKeyPair = v.findViewById(R.id.multidisable_burnkey_textview);
		View cancelButton = v.findViewById(R.id.multidisable_cancel_textview);

		burnKeyPair.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// true stands for the burn option; passing the fragment lets the host dismiss it.
				mInterface.onDialogChoice(MultiDeviceNotEnabledDialogFragment.this, true);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInterface.onDialogChoice(MultiDeviceNotEnabledDialogFragment.this, false);
			}
		});
		return v;
	}
}
