/*
 * Shows and edits the current user's notification settings for single, group and in-app messages,
 * each with alert, preview and vibrate switches and a sound row. onCreateView fills the controls
 * from the current User and wires listeners that save each change through UserMgMtUI and tell the
 * host activity via NotificationFragmentChangedListener. A master switch in the activity's layout
 * gates all controls through enableAll, and each alert switch further gates its own group's other
 * controls. Each onResume starts GetRingtonesTask to list the system notification sounds, and the
 * sound rows open the picker dialog only after a list has arrived.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.dialog.NotificationSoundChangeDialogFragment;

import java.util.HashMap;

public class SettingsNotificationsFragment extends SettingsDetailFragment {

    /**
     * Tells the picker dialog which of the three sound settings it edits; each sound row passes
     * its own constant.
     */
    public enum MessageSound {
        SINGLE_MESSAGE_SOUND, GROUP_MESSAGE_SOUND, IN_APP_MESSAGE_SOUND
    }

    /**
     * Lives in the activity's layout, not in root, so setNotificationSwitch looks it up from the
     * activity. onResume shows it and onPause hides it, so it appears only while this fragment is
     * in front.
     */
    private SwitchCompat masterSwitch;

    private LinearLayout messageSound;
    private SwitchCompat messageAlertSwitch;
    private SwitchCompat messagePreviewSwitch;
    private SwitchCompat messageVibrateSwitch;

    private LinearLayout groupSound;
    private SwitchCompat groupAlertSwitch;
    private SwitchCompat groupPreviewSwitch;
    private SwitchCompat groupVibrateSwitch;

    private LinearLayout inAppSound;
    private SwitchCompat inAppAlertSwitch;
    private SwitchCompat inAppPreviewSwitch;
    private SwitchCompat inAppVibrateSwitch;

    private TextView singleSoundLabel;
    private TextView groupSoundLabel;
    private TextView inAppSoundLabel;

    private TextView messageAlertCaption;
    private TextView messagePreviewCaption;
    private TextView messageVibrateCaption;
    private TextView messageSoundCaption;

    private TextView groupAlertCaption;
    private TextView groupPreviewCaption;
    private TextView groupVibrateCaption;
    private TextView groupSoundCaption;

    private TextView inAppAlertCaption;
    private TextView inAppPreviewCaption;
    private TextView inAppVibrateCaption;
    private TextView inAppSoundCaption;

    /**
     * Maps notification sound titles to their URIs and is handed to the picker dialog.
     * GetRingtonesTask fills it, and it stays null until the first task finishes.
     */
    private HashMap<String, Uri> systemNotifications;

    /**
     * Starts false in each onCreateView and is set true by GetRingtonesTask.onPostExecute, so a
     * tap on a sound row before the sound list loads opens nothing. It is not reset on pause, so
     * after the first load a later resume allows the picker with the earlier map until a new task
     * replaces it.
     */
    private boolean allowOpenSoundPicker;

    private UserMgMtUI userMgmt;
    private User currentUser;
    /**
     * Created afresh on every onResume and cancelled in onPause.
     */
    private GetRingtonesTask getRingtonesTask;

    /**
     * Set in onAttach from the host activity; every user-driven change reaches it through
     * setFragmentUpdated.
     */
    private NotificationFragmentChangedListener mNotificationFragmentChangedListener;

    /**
     * Stores the dual-pane flag in the arguments bundle under DUAL_PANE_FLAG, so the value
     * survives when the system re-creates the fragment.
     */
    public static Fragment newInstance(boolean isDualPane) {

        SettingsNotificationsFragment sFragment = new SettingsNotificationsFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);

        return sFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflating because the master switch belongs to the activity's view, not to
        // this layout. It must also run before onResume, which makes that switch visible.
        setNotificationSwitch();

        root = inflater.inflate(
                R.layout.activity_notificationssettings, container, false);

        // Reset here so a newly created view refuses the sound picker until GetRingtonesTask
        // delivers its list.
        allowOpenSoundPicker = false;

        userMgmt = GFApplication.getInstance().getController().getUserMgMtUI();
        currentUser = userMgmt.getCurrentUser();

        // The cast assumes the host is a GFActivity; any other activity throws ClassCastException
        // here.
        GFLog.log("appcompat", "notif activity: " + getActivity().getClass().getSimpleName());
        ((GFActivity) getActivity()).setGFActionBar(
                getString(R.string.notificationssettings_action_bar_title));

        messageSound = (LinearLayout) findViewById(R.id.notificationssettings_message_sound_bar);
        groupSound = (LinearLayout) findViewById(R.id.notificationssettings_group_sound_bar);
        inAppSound = (LinearLayout) findViewById(R.id.notificationssettings_inapp_sound_bar);

        messageAlertCaption = (TextView) findViewById(R.id.settings_messagenotifications_alert_caption);
        messagePreviewCaption = (TextView) findViewById(R.id.settings_messagenotifications_preview_caption);
        messageVibrateCaption = (TextView) findViewById(R.id.settings_messagenotifications_vibrate_caption);
        messageSoundCaption = (TextView) findViewById(R.id.settings_messagenotifications_sound_caption);

        groupAlertCaption = (TextView) findViewById(R.id.settings_groupnotifications_alert_caption);
        groupPreviewCaption = (TextView) findViewById(R.id.settings_groupnotifications_preview_caption);
        groupVibrateCaption = (TextView) findViewById(R.id.settings_groupnotifications_vibrate_caption);
        groupSoundCaption = (TextView) findViewById(R.id.settings_groupnotifications_sound_caption);

        inAppAlertCaption = (TextView) findViewById(R.id.settings_inappnotifications_alert_caption);
        inAppPreviewCaption = (TextView) findViewById(R.id.settings_inappnotifications_preview_caption);
        inAppVibrateCaption = (TextView) findViewById(R.id.settings_inappnotifications_vibrate_caption);
        inAppSoundCaption = (TextView) findViewById(R.id.settings_inappnotifications_sound_caption);

        // Each tap marks the fragment as updated even when the picker is not yet allowed. The
        // dialog gets the current systemNotifications map and the mIsDualPane flag.
        messageSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setFragmentUpdated();
                if (allowOpenSoundPicker) {
                    DialogFragment soundChangeDialog = NotificationSoundChangeDialogFragment.newInstance(
                            getActivity().getBaseContext(), MessageSound.SINGLE_MESSAGE_SOUND,
                            mIsDualPane, systemNotifications);
                    // A null result from newInstance is skipped, and the tap then shows nothing.
                    if (soundChangeDialog != null) {
                        soundChangeDialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                }
            }
        });

        // Same flow as the single-message row, for the group sound.
        groupSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setFragmentUpdated();
                if (allowOpenSoundPicker) {
                    DialogFragment soundChangeDialog = NotificationSoundChangeDialogFragment.newInstance(
                            getActivity().getBaseContext(), MessageSound.GROUP_MESSAGE_SOUND,
                            mIsDualPane, systemNotifications);
                    if (soundChangeDialog != null) {
                        soundChangeDialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                }
            }
        });

        // Same flow as the single-message row, for the in-app sound.
        inAppSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setFragmentUpdated();
                if (allowOpenSoundPicker) {
                    DialogFragment soundChangeDialog = NotificationSoundChangeDialogFragment.newInstance(
                            getActivity().getBaseContext(), MessageSound.IN_APP_MESSAGE_SOUND,
                            mIsDualPane, systemNotifications);
                    if (soundChangeDialog != null) {
                        soundChangeDialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                }
            }
        });

        /* Single Message configurations */
        messageAlertSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_message_alert_switch);
        messagePreviewSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_message_preview_switch);
        messageVibrateSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_message_vibrate_switch);

        // setChecked runs before the listener is attached, so loading the stored value neither
        // saves it again nor calls setFragmentUpdated.
        messageAlertSwitch.setChecked(currentUser.getSingleMessageAlert());
        messageAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setSingleMessageAlert(isChecked);
                // Turning the alert off only disables this group's preview, vibrate and sound
                // controls; those switches keep their checked state.
                enableMessageNotifications(isChecked);
            }
        });

        messagePreviewSwitch.setChecked(currentUser.getSingleMessagePreview());
        // Preview and vibrate changes only save the new value; they do not change which controls
        // are enabled.
        messagePreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setSingleMessagePreview(isChecked);
            }
        });

        messageVibrateSwitch.setChecked(currentUser.getSingleMessageVibrate());
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setSingleMessageVibrate(isChecked);
            }
        });

        /* Group Message configurations */
        groupAlertSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_group_alert_switch);
        groupPreviewSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_group_preview_switch);
        groupVibrateSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_group_vibrate_switch);

        // Same pattern as the single-message switches: the stored state is restored before the
        // listener is attached, and the alert switch gates the group's other controls.
        groupAlertSwitch.setChecked(currentUser.getGroupMessageAlert());
        groupAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setGroupMessageAlert(isChecked);
                enableGroupNotifications(isChecked);
            }
        });

        groupPreviewSwitch.setChecked(currentUser.getGroupMessagePreview());
        groupPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setGroupMessagePreview(isChecked);
            }
        });

        groupVibrateSwitch.setChecked(currentUser.getGroupMessageVibrate());
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setGroupMessageVibrate(isChecked);
            }
        });

        /* In-App Message configurations */
        inAppAlertSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_inapp_alert_switch);
        inAppPreviewSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_inapp_preview_switch);
        inAppVibrateSwitch = (SwitchCompat) findViewById(R.id.notificationssettings_inapp_vibrate_switch);

        // Same pattern again for in-app messages, with enableInnAppNotifications gating the in-app
        // preview, vibrate and sound controls.
        inAppAlertSwitch.setChecked(currentUser.getInAppMessageAlert());
        inAppAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setInAppMessageAlert(isChecked);
                enableInnAppNotifications(isChecked);
            }
        });

        inAppPreviewSwitch.setChecked(currentUser.getInAppMessagePreview());
        inAppPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setInAppMessagePreview(isChecked);
            }
        });

        inAppVibrateSwitch.setChecked(currentUser.getInAppMessageVibrate());
        inAppVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFragmentUpdated();
                userMgmt.setInAppMessageVibrate(isChecked);
            }
        });

        singleSoundLabel = (TextView) findViewById(R.id.notificationssettings_message_sound_label);
        groupSoundLabel = (TextView) findViewById(R.id.notificationssettings_group_sound_label);
        inAppSoundLabel = (TextView) findViewById(R.id.notificationssettings_inapp_sound_label);

        // A null stored URI means the user chose no sound, so show the "no sound" text instead of
        // a ringtone title. A stored sound that can no longer be loaded shows as unknown.
        if (currentUser.getSingleMessageSoundUri() == null) {
            singleSoundLabel.setText(
                    getActivity().getString(R.string.notificationssettings_ringtones_no_sound));
        }
        else {
            Ringtone ringtone = RingtoneManager.getRingtone(
                            getActivity().getBaseContext(),
                            Uri.parse(currentUser.getSingleMessageSoundUri())
                    );
            singleSoundLabel.setText(ringtone == null ? getActivity().getString(android.R.string.unknownName) :
                            ringtone.getTitle(getActivity()));
        }

        if (currentUser.getGroupMessageSoundUri() == null) {
            groupSoundLabel.setText(
                    getActivity().getString(R.string.notificationssettings_ringtones_no_sound));
        }
        else {
            Ringtone ringtone = RingtoneManager.getRingtone(
                            getActivity().getBaseContext(),
                            Uri.parse(currentUser.getGroupMessageSoundUri())
                    );
            groupSoundLabel.setText(ringtone == null ? getActivity().getString(android.R.string.unknownName) :
                            ringtone.getTitle(getActivity()));
        }

        if (currentUser.getInAppMessageSoundUri() == null) {
            inAppSoundLabel.setText(
                    getActivity().getString(R.string.notificationssettings_ringtones_no_sound));
        }
        else {
            Ringtone ringtone = RingtoneManager.getRingtone(
                            getActivity().getBaseContext(),
                            Uri.parse(currentUser.getInAppMessageSoundUri())
                    );
            inAppSoundLabel.setText(ringtone == null ? getActivity().getString(android.R.string.unknownName) :
                            ringtone.getTitle(getActivity()));
        }

        enableMessageNotifications(currentUser.getSingleMessageAlert());
        enableGroupNotifications(currentUser.getGroupMessageAlert());
        enableInnAppNotifications(currentUser.getInAppMessageAlert());
        // enableAll runs last and sets each group to the master value AND that group's alert. With
        // notifications off, every control therefore ends disabled whatever the alert values are.
        enableAll(currentUser.getNotifications());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the activity-owned master switch only while this fragment is resumed; onPause
        // hides it again.
        masterSwitch.setVisibility(View.VISIBLE);
        // A new task object is needed on every resume because an AsyncTask instance can be
        // executed only once.
        getRingtonesTask = new GetRingtonesTask();
        getRingtonesTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.masterSwitch.setVisibility(View.GONE);
        // cancel(true) makes isCancelled() true so the loading loop stops early. AsyncTask then
        // calls onCancelled instead of onPostExecute, so a cancelled load never replaces
        // systemNotifications or sets allowOpenSoundPicker.
        getRingtonesTask.cancel(true);
    }

    /**
     * Toggles only the single-message preview, vibrate and sound controls. The alert switch and
     * its caption are left to enableAll, so a group's own alert switch stays usable while its
     * details are off.
     */
    private void enableMessageNotifications(boolean enable) {
        messagePreviewCaption.setEnabled(enable);
        messageVibrateCaption.setEnabled(enable);
        messageSoundCaption.setEnabled(enable);
        messageSound.setEnabled(enable);
        messageVibrateSwitch.setEnabled(enable);
        messagePreviewSwitch.setEnabled(enable);
    }

    /**
     * Group-message counterpart of enableMessageNotifications.
     */
    private void enableGroupNotifications(boolean enable) {
        groupPreviewCaption.setEnabled(enable);
        groupVibrateCaption.setEnabled(enable);
        groupSoundCaption.setEnabled(enable);
        groupSound.setEnabled(enable);
        groupVibrateSwitch.setEnabled(enable);
        groupPreviewSwitch.setEnabled(enable);
    }

    /**
     * In-app counterpart of enableMessageNotifications.
     */
    private void enableInnAppNotifications(boolean enable) {
        inAppPreviewCaption.setEnabled(enable);
        inAppVibrateCaption.setEnabled(enable);
        inAppSoundCaption.setEnabled(enable);
        inAppSound.setEnabled(enable);
        inAppVibrateSwitch.setEnabled(enable);
        inAppPreviewSwitch.setEnabled(enable);
    }

    /**
     * A group's detail controls are enabled only when both enable and that group's stored alert
     * are true, while the three alert switches and captions follow enable alone. Example: enable
     * true with the group alert false leaves the group alert switch usable but disables its
     * preview, vibrate and sound. Reads currentUser and the view fields, so onCreateView must have
     * run first.
     */
    public void enableAll(boolean enable) {
        enableMessageNotifications(enable && currentUser.getSingleMessageAlert());
        enableGroupNotifications(enable && currentUser.getGroupMessageAlert());
        enableInnAppNotifications(enable && currentUser.getInAppMessageAlert());

        inAppAlertCaption.setEnabled(enable);
        groupAlertCaption.setEnabled(enable);
        messageAlertCaption.setEnabled(enable);
        inAppAlertSwitch.setEnabled(enable);
        messageAlertSwitch.setEnabled(enable);
        groupAlertSwitch.setEnabled(enable);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setNotificationSwitch() {
        // Looked up through getActivity(), so the activity's content view must contain
        // R.id.master_switch. If there is no current user, the switch keeps whatever state and
        // listener it already had.
        masterSwitch = (SwitchCompat) getActivity().findViewById(R.id.master_switch);
        User user = User.getCurrentUser(GFApplication.getInstance().getController());
        if (user != null) {
            boolean notificationsState = user.getNotifications();
            // The checked state is set before the listener is attached, so restoring it neither
            // calls setNotificationsEnabled nor runs enableAll before this fragment's views are
            // found.
            masterSwitch.setChecked(notificationsState);
            masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves the master setting through the controller, then applies it to the
                    // on-screen controls.
                    GFApplication.getInstance().getController().
                            getUserMgMtUI().
                            setNotificationsEnabled(isChecked);
                    enableAll(isChecked);
                }
            });
        }
    }

    /**
     * Called by every switch and sound row; requires onAttach to have stored the listener.
     */
    private void setFragmentUpdated() {
        mNotificationFragmentChangedListener.informNotificationFragmentUpdated();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NotificationFragmentChangedListener, otherwise this
        // cast throws ClassCastException when the fragment is attached.
        mNotificationFragmentChangedListener = (NotificationFragmentChangedListener) activity;
    }

    /**
     * Implemented by the host activity to learn that a setting in this fragment was touched; the
     * call does not say which one.
     */
    public interface NotificationFragmentChangedListener {
        void informNotificationFragmentUpdated();
    }

    /**
     * Builds the sound list off the UI thread, and onPostExecute delivers the result on the UI
     * thread.
     */
    private class GetRingtonesTask extends AsyncTask<Void, Void, HashMap<String, Uri>> {
        @Override
        protected HashMap<String, Uri> doInBackground(Void... params) {
            return getSystemNotifications();
        }

        @Override
        protected void onPostExecute(HashMap<String, Uri> result) {
            // Runs on the UI thread, so the click listeners see the flag and the map change
            // together.
            allowOpenSoundPicker = true;
            systemNotifications = result;
        }

        /**
         * Walks the system's notification sounds by cursor position. Keys are titles, so two
         * sounds with the same title keep only the later URI. The map may be partial if the task
         * is cancelled or the cursor closes mid-loop.
         */
        private HashMap<String, Uri> getSystemNotifications() {
            HashMap<String, Uri> notifications = new HashMap<String, Uri>();
            RingtoneManager manager = new RingtoneManager(getActivity());
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor ringtonesCursor = manager.getCursor();
            Ringtone mRingtone;

            // The count is read once; the loop also stops as soon as the task is cancelled or the
            // cursor is closed.
            for (int i = 0, count = ringtonesCursor.getCount();
                 i < count && !isCancelled() && !ringtonesCursor.isClosed(); i++) {
                mRingtone = manager.getRingtone(i);
                // A ringtone that cannot be loaded is left out of the list.
                if (mRingtone == null) continue;
                String title = mRingtone.getTitle(GFApplication.getInstance().getApplicationContext());
                Uri uri = manager.getRingtoneUri(i);
                notifications.put(title, uri);
            }
            return notifications;
        }
    }
}
