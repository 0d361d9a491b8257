/*
 * Lets the user pick a brief-exit time limit for the lock screen from a single-choice list. On OK
 * it saves the matching seconds value to the current user's settings and writes the chosen label
 * into a TextView passed to newInstance. The labels array and the seconds array are read with the
 * same index, so they must have equal length and matching order. The view is kept in a static
 * field, so newInstance must be called before the dialog is built.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;

public class LockScreenBriefExitDialogFragment extends DialogFragment {

	private static View valueView;
	private int selectedPosition;

	public static LockScreenBriefExitDialogFragment newInstance(Context ctx, boolean dualPane, View view) {
		LockScreenBriefExitDialogFragment frag = new LockScreenBriefExitDialogFragment();

		valueView = view;

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		int[] exitValues=getResources().getIntArray(R.array.locksettings_briefexitlimit_seconds_array);
		// Defaults to the first entry when no limit is stored or the stored value matches no
		// entry; if the seconds array has duplicates, the last match wins.
		selectedPosition=0;
		
		if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getBriefExitTimeLimit()!=null){
			int currentValue=GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getBriefExitTimeLimit();
			for(int i=0;i<exitValues.length;i++){
				if(exitValues[i]==currentValue){
					selectedPosition=i;
				}
			}
		}
		
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.locksettings_briefexitlimit_label))
				.setSingleChoiceItems(getResources().getStringArray(R.array.locksettings_briefexitlimit_array),selectedPosition, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// Only records the pick; nothing is saved until OK, and Cancel or an
						// outside touch discards it.
						selectedPosition=which;
					}
				})
				.setPositiveButton(getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-reads the seconds array at the chosen index; for example, index 2
						// saves the third seconds value and the next statement shows the third
						// label.
						GFApplication.getInstance().getController().getUserMgMtUI().setBriefExitTimeLimit(getResources().getIntArray(R.array.locksettings_briefexitlimit_seconds_array)[selectedPosition]);

						((TextView) valueView).setText(getResources().getStringArray(R.array.locksettings_briefexitlimit_array)[selectedPosition]);
						
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
