/*
 * Sets up accounts and conversations for the conversation tests by calling the controller's user,
 * contact and conversation managers, then polls the stored model with TestSupport.waitFor until
 * each asynchronous step lands. meAndOther leaves this device signed in as a fresh account and
 * returns the other account's address. conversationWith waits for that contact to sync before
 * creating the 1:1 conversation, and openConversation and type drive HistoryActivity. logIn
 * decrypts the key with PASSPHRASE, so it expects the key stored by enableMultiDevice.
 */
package com.rallerex.cyphr.conversation;

import android.content.Intent;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import static com.rallerex.cyphr.TestSupport.controller;

/** Accounts on the stand-in server, driven through the app's managers as the onboarding screens do. */
public class Users {
    /**
     * The same phrase both uploads the key and unlocks it in logIn, so the two stay in step.
     */
    static final String PASSPHRASE = "a long pass phrase";

    /** Uploads the private key under PASSPHRASE, so the account can be opened again after log-out. */
    static void enableMultiDevice() {
        controller().getUserMgMtUI().switchToMultiDeviceMode(PASSPHRASE, 15 * 24);
        // Waits for the mode to read MULTI_DEVICE, which confirms the switch finished before any
        // log-out.
        TestSupport.waitFor(() -> User.getCurrentUser(controller()).getOperationModeEnum() == UserOperationMode.MULTI_DEVICE);
    }

    public static void logOut() {
        controller().getUserMgMtUI().logOutUser();
        // Log-out is complete once no current user is stored.
        TestSupport.waitFor(() -> User.getCurrentUser(controller()) == null);
    }

    /** Logs a multi-device account in on this device, unlocking its key with PASSPHRASE. */
    static void logIn(String email) {
        // Uses the first AttachmentDownloadSetting constant in declaration order.
        logIn(email, AttachmentDownloadSetting.values()[0]);
    }

    public static void logIn(String email, AttachmentDownloadSetting downloads) {
        controller().getUserMgMtUI().sendUserAuth(email, TestSupport.PASSWORD);
        // Waits for the user, its current key and that key's encrypted private key, because the
        // decryption below needs all three.
        TestSupport.waitFor(() -> User.getCurrentUser(controller()) != null && User.getCurrentUser(controller()).getCurrentKey() != null
                && User.getCurrentUser(controller()).getCurrentKey().getEncryptedPrivateKey() != null);
        controller().getUserMgMtUI().setAttachmentDownloadSettingEnum(downloads);
        controller().getUserMgMtUI().registerDevicePushToken();
        // Push registration is awaited before the key is decrypted and setup is marked complete,
        // keeping the same order of steps.
        TestSupport.waitFor(() -> Boolean.TRUE.equals(User.getCurrentUser(controller()).getPushRegistered()));
        controller().getUserMgMtUI().decryptKeypairWithDecryptionKey(User.getCurrentUser(controller()).getCurrentKey(), PASSPHRASE);
        // Decryption finishes asynchronously; waitForKey blocks until it does, before setup is
        // marked complete.
        TestSupport.waitForKey();
        controller().getUserMgMtUI().markSetUpProcessComplete();
    }

    /** Two accounts: the other one signs up first, then this device becomes a fresh "me". */
    public static String meAndOther(boolean otherMultiDevice) {
        String other = TestSupport.newEmail();
        TestSupport.signUp(other);
        // The multi-device path keeps the other account usable for logIn later. The other path
        // clears it from this device, so it exists only on the server.
        if (otherMultiDevice) {
            enableMultiDevice();
            logOut();
        } else {
            controller().getUserMgMtUI().userReset();
            TestSupport.waitFor(() -> User.getCurrentUser(controller()) == null);
        }
        // Signs up a fresh address as this device's user; that address is not returned.
        TestSupport.signUp(TestSupport.newEmail());
        return other;
    }

    /** The 1:1 conversation with a verified contact. */
    public static Conversation conversationWith(String email) {
        controller().getContactMgMtUI().fetchContactWithEmail(email);
        // The contact is used only once it is stored and SYNCHED, so the conversation is created
        // with a synced contact.
        TestSupport.waitFor(() -> Contact.getContactByUserName(controller(), email) != null
                && Contact.getContactByUserName(controller(), email).getSyncStateEnum() == SyncState.SYNCHED);
        return controller().getConversationMgMtUI().initConversationWithContacts(
                Collections.singletonList(Contact.getContactByUserName(controller(), email)));
    }

    static List<Message> messages(long convId) {
        return Conversation.getConversationByConversationId(controller(), convId).getMessagesToShow();
    }

    static ActivityController<HistoryActivity> openConversation(long convId) {
        // "MainScreen" selects the conversation screen and CONVERSATION_ID selects which
        // conversation it shows.
        Intent intent = new Intent(GFApplication.getInstance(), HistoryActivity.class)
                .putExtra("MainScreen", HistoryActivity.MainActivityScreens.CONVERSATION_SCREEN)
                .putExtra(NewConversationActivity.CONVERSATION_ID, convId);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup();
    }

    static void type(HistoryActivity history, String text) {
        ((EditText) history.findViewById(R.id.conversation_activity_newmessage_edittext)).setText(text);
        // Sends whatever the field holds and returns at once; callers wait for the message state
        // themselves.
        history.findViewById(R.id.conversation_activity_newmessage_send_icon_frame).performClick();
    }
}
