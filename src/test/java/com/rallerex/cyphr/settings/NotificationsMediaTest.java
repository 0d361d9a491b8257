/*
 * Robolectric tests of the notification and media settings screens: switches are clicked on a
 * settings detail screen, then both the stored User fields and the resulting behaviour are
 * checked. notifyNewMessage() clears all notifications, stores a fetched message with fresh ids
 * through insertFetchedMessage, asks displayNotification to show it, and returns the first posted
 * notification or null, so each call sees only its own result. The media tests pick download
 * choices from a list dialog, and the last one has an image sent from one account, logs in as the
 * other, and then reports a Wi-Fi network so the missing attachment is fetched and auto-saved.
 */
package com.rallerex.cyphr.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.conversation.Users;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import static com.rallerex.cyphr.TestSupport.controller;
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
        // Cancelling first means a notification left from an earlier call cannot hide a missing
        // one.
        manager.cancelAll();
        ShadowNotificationManager notifications = shadowOf(manager);
        // System.nanoTime makes the two ids differ on every call, so repeated messages in one test
        // are stored as separate messages; the recipient list is empty.
        Message message = controller().getConversationMgMtComm().insertFetchedMessage(new MessagePOJO("hello",
                new Date(), from, "g" + System.nanoTime(), SyncState.SYNCHED, "m" + System.nanoTime(), false, "h"),
                new ArrayList<String>());
        controller().getConversationMgMtComm().displayNotification(message);
        // null means displayNotification posted nothing.
        return notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
    }

    @Test
    public void turningNotificationsOffStopsTheNewMessageNotificationAndOnBringsItBack() {
        TestSupport.signUp(TestSupport.newEmail());
        Contact from = Accounts.contact(TestSupport.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL);
        SwitchCompat master = (SwitchCompat) screen.findViewById(R.id.master_switch);
        // For a new user, the master switch starts on.
        assertTrue(master.isChecked());
        master.performClick();
        // With the master switch off nothing is posted, and switching it back on restores the
        // notification.
        assertEquals(null, notifyNewMessage(from));
        master.performClick();
        assertTrue(notifyNewMessage(from) != null);
    }

    @Test
    public void categorySwitchesAndSoundAreKeptAndUsed() {
        TestSupport.signUp(TestSupport.newEmail());
        Contact from = Accounts.contact(TestSupport.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL);
        // the app is in the foreground, so the in-app category applies
        screen.findViewById(R.id.notificationssettings_inapp_alert_switch).performClick();
        // The click is stored in the user right away, and with in-app alerts off no notification
        // is posted.
        assertFalse(User.getCurrentUser(controller()).getInAppMessageAlert());
        assertEquals(null, notifyNewMessage(from));
        // Alerts are turned back on so that the later part of the test gets a notification.
        screen.findViewById(R.id.notificationssettings_inapp_alert_switch).performClick();

        screen.findViewById(R.id.notificationssettings_inapp_preview_switch).performClick();
        // The vibrate switch is clicked only if it is off, which leaves it on whatever its
        // starting value.
        if (!User.getCurrentUser(controller()).getInAppMessageVibrate()) {
            screen.findViewById(R.id.notificationssettings_inapp_vibrate_switch).performClick();
        }
        // Robolectric has no ringtones, so the sound picker cannot list one; its OK stores the choice so:
        controller().getUserMgMtUI().setInAppMessageSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        User user = User.getCurrentUser(controller());
        assertFalse(user.getInAppMessagePreview());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), user.getInAppMessageSoundUri());
        Notification shown = notifyNewMessage(from);
        // With preview off, the title is the fixed notification_title string, and the stored sound
        // URI becomes the notification's sound.
        assertEquals(screen.getString(R.string.notification_title), shadowOf(shown).getContentTitle().toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
        assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aSoundThatCannotBeLoadedShowsAsUnknownAndTheDefaultCanBePicked() {
        TestSupport.signUp(TestSupport.newEmail());
        // a deleted ringtone; Robolectric loads none, the default included
        controller().getUserMgMtUI().setSingleMessageSoundUri("content://media/internal/audio/media/999");
        SettingsDetailActivity screen = open(SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL);
        // The label shows Android's unknownName string because the stored sound cannot be loaded.
        assertEquals(screen.getString(android.R.string.unknownName),
                ((TextView) screen.findViewById(R.id.notificationssettings_message_sound_label)).getText().toString());

        // The click is repeated on every poll until a dialog exists, so a picker that appears late
        // is still found.
        TestSupport.waitFor(() -> {
            screen.findViewById(R.id.notificationssettings_message_sound_bar).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 1 and pressing OK is expected to store DEFAULT_NOTIFICATION_URI as the
        // single-message sound, which the last wait polls for.
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(
                User.getCurrentUser(controller()).getSingleMessageSoundUri()));
    }

    @Test
    public void mediaChoicesAreKept() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsDetailActivity screen = open(SettingsDetailScreens.MEDIA_SETTINGS_DETAIL);
        SwitchCompat autoSave = (SwitchCompat) screen.findViewById(R.id.mediasettings_autosaveattachments_switch);
        boolean was = autoSave.isChecked();
        autoSave.performClick();
        screen.findViewById(R.id.mediasettings_autophotodownload_bar).performClick();
        // Idling the main looper lets the download dialog appear before its item is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Item 2 is the choice the assertions below expect to be stored as NEVER_DOWNLOAD.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);

        // Clearing the session cache forces the user to be reloaded from the database, so the
        // asserts check saved values and not cached objects.
        controller().getDaoContainer().modelSession.clear();
        User user = User.getCurrentUser(controller());
        assertEquals(!was, user.getAutoSaveAttachments());
        // The download setting is stored as the enum's ordinal.
        assertEquals(AttachmentDownloadSetting.NEVER_DOWNLOAD.ordinal(), user.getAttachmentDownloadSetting().intValue());
        assertEquals(screen.getString(R.string.imagedownloadsettingactivity_image_downloads_never),
                ((TextView) screen.findViewById(R.id.mediasettings_autophotodownload_value)).getText().toString());
    }

    @Test
    public void withAutoSaveOnAReceivedImageIsSavedToExternalStorage() throws Exception {
        // The returned account name is used later to find the conversation and to log in as that
        // account.
        String other = Users.meAndOther(true);
        File photo = TestSupport.image("photo.jpg", Bitmap.CompressFormat.JPEG);
        // sent the way sharing into the app sends an image
        controller().getConversationMgMtUI().sendMessage("", Users.conversationWith(other), Uri.fromFile(photo).toString(), "image/jpeg", false);
        // The wait lasts until the single attachment row is SYNCHED, so the upload is complete
        // before logging out.
        TestSupport.waitFor(() -> controller().getDaoContainer().modelSession.getAttachmentDao().loadAll().size() == 1
                && controller().getDaoContainer().modelSession.getAttachmentDao().loadAll().get(0).getSyncStateEnum() == SyncState.SYNCHED);
        Users.logOut();

        // the other account receives it with downloads off, then turns auto-save on and downloads to always
        Users.logIn(other, AttachmentDownloadSetting.NEVER_DOWNLOAD);
        SettingsDetailActivity screen = open(SettingsDetailScreens.MEDIA_SETTINGS_DETAIL);
        TestSupport.waitFor(() -> controller().getDaoContainer().modelSession.getAttachmentDao().loadAll().size() == 1);
        SwitchCompat autoSave = (SwitchCompat) screen.findViewById(R.id.mediasettings_autosaveattachments_switch);
        // Auto-save starts off for this account.
        assertFalse(autoSave.isChecked());
        autoSave.performClick();
        screen.findViewById(R.id.mediasettings_autophotodownload_bar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Item 0 is the "always" choice that the comment above names.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        File folder = new File(Environment.getExternalStorageDirectory(), "Cyphr");
        // folder.list() is null while the folder does not exist, so nothing has been saved before
        // the network changes.
        assertEquals(null, folder.list());

        // Wi-Fi comes up, so the missing image is fetched, and saved
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi network, and the CONNECTIVITY_ACTION
        // broadcast lets the app react to it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> folder.list() != null && folder.list().length == 1);
        // The saved file name must look like IMG_ followed by digits and underscores and then
        // .jpg; the assertion message shows the actual name.
        assertTrue(folder.list()[0], folder.list()[0].matches("IMG_[0-9_]+\\.jpg"));
        // the stored attachment now names the saved copy (its internal file is deleted)
        String saved = Uri.fromFile(new File(folder, folder.list()[0])).toString();
        TestSupport.waitFor(() -> {
            // The session is cleared on each poll so the attachment row is read fresh from the
            // database.
            controller().getDaoContainer().modelSession.clear();
            return saved.equals(controller().getDaoContainer().modelSession.getAttachmentDao().loadAll().get(0).getFileUri());
        });
    }
}
