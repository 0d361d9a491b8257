/*
 * Lets the user choose a notification sound for one of three message types, previewing each pick
 * and saving its URI on OK. The list holds "no sound" at index 0 and the system default at index
 * 1, then the names from the map given to newInstance from index 2 on; this layout drives both
 * preview and save. State sits in static fields set by newInstance. alreadyOpen makes newInstance
 * return null while a dialog is open, until onDismiss clears it, so callers must handle null. On
 * OK the settings screen is rebuilt with a fresh SettingsNotificationsFragment.
 */
package com.rallerex.cyphr.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.fragment.SettingsNotificationsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsNotificationsFragment.MessageSound;

import java.util.HashMap;
import java.util.Map;

public class NotificationSoundChangeDialogFragment extends DialogFragment{
	private String[] ringtoneNames;
	private RingtoneManager ringtoneManager;
	private static Context context;
	/**
	 * Index of the current pick: 0 no sound, 1 system default, 2 and up map entries.
	 */
	private static int selection=0;
	/**
	 * Row checked when the dialog opens, found by matching the stored sound's title.
	 */
	private static int dialogPos=0;
	private Ringtone ringtone;
	private static MessageSound type;
	private static TextView ValueView;
	private static boolean isDualPane;
	private static HashMap<String,Uri> systemNotifications;
	/**
	 * Guard against a second dialog; newInstance sets it and only onDismiss clears it.
	 */
	private static boolean alreadyOpen=false;

	public static NotificationSoundChangeDialogFragment newInstance(Context ctx,MessageSound t,boolean dualpane,HashMap<String,Uri> sysNotifications){

		context=ctx;
		type=t;
		NotificationSoundChangeDialogFragment frag=null;
        isDualPane=dualpane;
        // When a dialog is already open, context, type and isDualPane are still overwritten above,
        // but null is returned.
        if(!alreadyOpen) {
            alreadyOpen = true;
            systemNotifications =sysNotifications;
            frag = new NotificationSoundChangeDialogFragment();
        }
		return frag;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Two extra slots for the fixed "no sound" and default rows; for example, a map of 3
		// sounds gives 5 rows.
		ringtoneNames=new String[systemNotifications.size()+2];
		//System sounds
		Uri systemUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
		ringtoneNames[0] = getActivity().getString(R.string.notificationssettings_ringtones_no_sound);
		Ringtone defaultRingtone = RingtoneManager.getRingtone(context, systemUri);
		// Falls back to the platform's unknown-name string when the default ringtone cannot be
		// loaded.
		ringtoneNames[1] = defaultRingtone == null ? getActivity().getString(android.R.string.unknownName) : defaultRingtone.getTitle(getActivity());

        // name stays null when the user has no stored URI for this type, or its sound can no
        // longer be loaded, which leaves dialogPos at 0, "no sound".
        String name=null;
        Ringtone current=null;
        // Chooses which stored URI to load by type; the default branch leaves current null.
        switch(type)
        {
            case SINGLE_MESSAGE_SOUND:
                if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getSingleMessageSoundUri()!=null)
                {
                    current=RingtoneManager.getRingtone(getActivity().getBaseContext(),Uri.parse(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getSingleMessageSoundUri()));
                }
                break;
            case GROUP_MESSAGE_SOUND:
                if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getGroupMessageSoundUri()!=null)
                {
                    current=RingtoneManager.getRingtone(getActivity().getBaseContext(),Uri.parse(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getGroupMessageSoundUri()));
                }
                break;
            case IN_APP_MESSAGE_SOUND:

                if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getInAppMessageSoundUri()!=null)
                {
                    current=RingtoneManager.getRingtone(getActivity().getBaseContext(),Uri.parse(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getInAppMessageSoundUri()));
                }
                break;
            default:
                break;

        }
        if(current!=null)name=current.getTitle(getActivity());
	
		dialogPos=0;
		// Matching is by title, so a map entry with the same title as the default overrides this
		// in the loop below and checks that later row.
		if (name!=null && name.equals(ringtoneNames[1]))dialogPos=1;

		int pos=2;
		// Rows follow the map's iteration order, which a HashMap does not fix, but preview and
		// save look URIs up by row name, so names and URIs stay paired.
		for(Map.Entry<String, Uri> entry:systemNotifications.entrySet()){

			if(name!=null && name.equals(entry.getKey()))dialogPos=pos;
			ringtoneNames[pos++]=entry.getKey();
		}

		// Start from the current sound so confirming without a new pick keeps it
		selection=dialogPos;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.notificationssettings_ringtones_dialog_title))
		.setSingleChoiceItems(ringtoneNames, dialogPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(ringtone!=null)ringtone.stop();

				// Rows 0 and 1 both load the default sound, but row 0 is never played below.
				if(which<=1){
					Uri systemUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
					ringtone = RingtoneManager.getRingtone(context, systemUri);
				}

				else if(which>1){
					ringtone=RingtoneManager.getRingtone(context, systemNotifications.get(ringtoneNames[which]));

				}

				if(which!=0 && ringtone!=null){
					// Previews play on the ring stream, so the ring volume applies.
					ringtone.setStreamType(AudioManager.STREAM_RING);
					if(which!=0 && ringtone!=null && !ringtone.isPlaying())ringtone.play();
				}
				
				selection=which;


			}
		}).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String uri=null;
                int containerView;
                // Selection 0 leaves uri null, and that null is what gets saved for "no sound".
                if(selection==1)
				{
					uri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString();
				}
				
				else if(selection>1){
					uri=systemNotifications.get(ringtoneNames[selection]).toString();

				}

                switch(type)
                {
                    case SINGLE_MESSAGE_SOUND:

                        GFApplication.getInstance().getController().getUserMgMtUI().setSingleMessageSoundUri(uri);
                        break;
                    case GROUP_MESSAGE_SOUND:
                        GFApplication.getInstance().getController().getUserMgMtUI().setGroupMessageSoundUri(uri);
                        break;
                    case IN_APP_MESSAGE_SOUND:
                        GFApplication.getInstance().getController().getUserMgMtUI().setInAppMessageSoundUri(uri);
                        break;
                    default:
                        break;
                }

                if(ringtone!=null)ringtone.stop();
                // Uses the detail container if a fragment currently sits in it, otherwise the
                // master container.
                containerView = R.id.settings_detail;
                if (getFragmentManager().findFragmentById(R.id.settings_detail) == null)containerView=R.id.settings_master;
                getFragmentManager().beginTransaction().replace(containerView, SettingsNotificationsFragment.newInstance(isDualPane)).commit();

            }
        }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(ringtone!=null)ringtone.stop();
            }
        });
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops a preview still playing however the dialog was closed.
		if(ringtone!=null)ringtone.stop();
		// Cleared here so the next newInstance call builds a dialog again; until then, newInstance
		// keeps returning null.
		alreadyOpen=false;
	}

}
