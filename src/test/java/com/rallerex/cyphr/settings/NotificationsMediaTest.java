package com.rallerex.cyphr.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.pojo.MessagePOJO;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Date;

import static com.rallerex.cyphr.settings.Accounts.controller;
import static com.rallerex.cyphr.settings.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsMediaTest {

    /** A message from a contact as a fetch stores it, then the notification the app shows for it (or none). */
    static Notification notifyNewMessage(Contact from) {
        NotificationManager manager = (NotificationManager)
                controller().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        ShadowNotificationManager notifications = shadowOf(manager);
        Message message = controller().getConversationMgMtComm().insertFetchedMessage(new MessagePOJO("hello",
                new Date(), from, "g" + System.nanoTime(), SyncState.SYNCHED, "m" + System.nanoTime(), false, "h"),
                new ArrayList<String>());
        controller().getConversationMgMtComm().displayNotification(message);
        return notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
    }

    @Test
    public void turningNotificationsOffStopsTheNewMessageNotificationAndOnBringsItBack() {
        Accounts.signUp(Accounts.newEmail());
        Contact from = Accounts.contact(Accounts.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL);
        SwitchCompat master = (SwitchCompat) screen.findViewById(R.id.master_switch);
        assertTrue(master.isChecked());
        master.performClick();
        assertEquals(null, notifyNewMessage(from));
        master.performClick();
        assertTrue(notifyNewMessage(from) != null);
    }

    @Test
    public void categorySwitchesAndSoundAreKeptAndUsed() {
        Accounts.signUp(Accounts.newEmail());
        Contact from = Accounts.contact(Accounts.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL);
        // the app is in the foreground, so the in-app category applies
        screen.findViewById(R.id.notificationssettings_inapp_alert_switch).performClick();
        assertFalse(User.getCurrentUser(controller()).getInAppMessageAlert());
        assertEquals(null, notifyNewMessage(from));
        screen.findViewById(R.id.notificationssettings_inapp_alert_switch).performClick();

        screen.findViewById(R.id.notificationssettings_inapp_preview_switch).performClick();
        if (!User.getCurrentUser(controller()).getInAppMessageVibrate()) {
            screen.findViewById(R.id.notificationssettings_inapp_vibrate_switch).performClick();
        }
        // Robolectric has no ringtones, so the sound picker cannot list one; its OK stores the choice so:
        controller().getUserMgMtUI().setInAppMessageSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        User user = User.getCurrentUser(controller());
        assertFalse(user.getInAppMessagePreview());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), user.getInAppMessageSoundUri());
        Notification shown = notifyNewMessage(from);
        assertEquals(screen.getString(R.string.notification_title), shadowOf(shown).getContentTitle().toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
        assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void mediaChoicesAreKept() {
        Accounts.signUp(Accounts.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.MEDIA_SETTINGS_DETAIL);
        SwitchCompat autoSave = (SwitchCompat) screen.findViewById(R.id.mediasettings_autosaveattachments_switch);
        boolean was = autoSave.isChecked();
        autoSave.performClick();
        screen.findViewById(R.id.mediasettings_autophotodownload_bar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);

        controller().getDaoContainer().modelSession.clear();
        User user = User.getCurrentUser(controller());
        assertEquals(!was, user.getAutoSaveAttachments());
        assertEquals(AttachmentDownloadSetting.NEVER_DOWNLOAD.ordinal(), user.getAttachmentDownloadSetting().intValue());
        assertEquals(screen.getString(R.string.imagedownloadsettingactivity_image_downloads_never),
                ((TextView) screen.findViewById(R.id.mediasettings_autophotodownload_value)).getText().toString());
    }
}
