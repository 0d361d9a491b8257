/*
 * Offers a fixed list of three server base URLs. A tap stores the chosen URL under
 * CYPHR_PREFS_BASE_URL in the app's private shared preferences, shows a toast and closes the
 * dialog. There is no OK button, so a tap applies the change at once. The first entry is also the
 * fallback when nothing is stored.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.toast.GFToastUtil;

public class ServerChangeDialogFragment extends DialogFragment {
	private static String serverDialogTitleString = "Select Server";
	private static String[] serverStrings = { "https://api.messenger.example", "https://api.test.messenger.example",
			"https://api.dev.messenger.example" };
	private static Context context;

	public static ServerChangeDialogFragment newInstance(Context ctx) {
		context = ctx;

		ServerChangeDialogFragment frag = new ServerChangeDialogFragment();

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Find the currently selected server
		int serverPos = 0;

		SharedPreferences prefs = GFApplication.getInstance().getApplicationContext()
		.getSharedPreferences(GFApplication.CYPHR_PREFS, Context.MODE_PRIVATE);

		// Defaults to the first list entry; a stored value that matches no entry also leaves the
		// first row checked.
		String prefServerString = prefs.getString(GFApplication.CYPHR_PREFS_BASE_URL, "https://api.messenger.example");

		for (int i = 0; i < serverStrings.length; i++) {
			if (prefServerString.equals(serverStrings[i])) {
				serverPos = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(serverDialogTitleString).setSingleChoiceItems(serverStrings, serverPos,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// apply() updates the in-memory preferences at once and writes to disk
					// asynchronously, so later reads see the new URL.
					GFApplication.getInstance().getApplicationContext()
					.getSharedPreferences(GFApplication.CYPHR_PREFS, Context.MODE_PRIVATE).edit()
					.putString(GFApplication.CYPHR_PREFS_BASE_URL, serverStrings[which]).apply();
					
					GFToastUtil.displayToastShortTop("Server changed to: " + serverStrings[which]);
					dismiss();

				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

	}
