package com.rallerex.cyphr.conversation;

import android.content.Intent;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Accounts on the stand-in server, driven through the app's managers as the onboarding screens do. */
public class Users {
    static final String PASSWORD = "secret12";
    static final String PASSPHRASE = "a long pass phrase";
    private static final AtomicInteger counter = new AtomicInteger();

    static MainControllerInterface c() {
        return GFApplication.getInstance().getController();
    }

    static String newEmail(String tag) {
        return tag + System.nanoTime() + "-" + counter.incrementAndGet() + "@mail.example";
    }

    /** A confirmed, logged-in user with a push token and a registered key pair. */
    static void signUp(String email) {
        TestSupport.startServer();
        c().getUserMgMtUI().sendNewAccountConfirmationTokenRequest(email, PASSWORD, "Tester");
        TestSupport.waitFor(() -> new File(new File(TestSupport.stubDir(), "mail"), email).exists());
        TestSupport.confirmAccount(email);
        c().getUserMgMtUI().sendUserAuth(email, PASSWORD);
        TestSupport.waitFor(() -> User.getCurrentUser(c()).getSyncStateEnum() == SyncState.SYNCHED);
        finishSetUp(() -> c().getUserMgMtUI().createKeyPairAndSetAsDefault());
    }

    /** Uploads the private key under PASSPHRASE, so the account can be opened again after log-out. */
    static void enableMultiDevice() {
        c().getUserMgMtUI().switchToMultiDeviceMode(PASSPHRASE, 15 * 24);
        TestSupport.waitFor(() -> User.getCurrentUser(c()).getOperationModeEnum() == UserOperationMode.MULTI_DEVICE);
    }

    public static void logOut() {
        c().getUserMgMtUI().logOutUser();
        TestSupport.waitFor(() -> User.getCurrentUser(c()) == null);
    }

    /** Logs a multi-device account in on this device, unlocking its key with PASSPHRASE. */
    static void logIn(String email) {
        logIn(email, AttachmentDownloadSetting.values()[0]);
    }

    public static void logIn(String email, AttachmentDownloadSetting downloads) {
        c().getUserMgMtUI().sendUserAuth(email, PASSWORD);
        TestSupport.waitFor(() -> User.getCurrentUser(c()) != null && User.getCurrentUser(c()).getCurrentKey() != null
                && User.getCurrentUser(c()).getCurrentKey().getEncryptedPrivateKey() != null);
        c().getUserMgMtUI().setAttachmentDownloadSettingEnum(downloads);
        finishSetUp(() -> c().getUserMgMtUI().decryptKeypairWithDecryptionKey(
                User.getCurrentUser(c()).getCurrentKey(), PASSPHRASE));
    }

    private static void finishSetUp(Runnable key) {
        c().getUserMgMtUI().registerDevicePushToken();
        TestSupport.waitFor(() -> Boolean.TRUE.equals(User.getCurrentUser(c()).getPushRegistered()));
        key.run();
        TestSupport.waitFor(() -> User.getCurrentUser(c()).getCurrentKey() != null
                && User.getCurrentUser(c()).getCurrentKey().getPrivateKey() != null
                && User.getCurrentUser(c()).getCurrentKey().getSyncState() == SyncState.SYNCHED.ordinal());
        c().getUserMgMtUI().markSetUpProcessComplete();
    }

    /** Two accounts: the other one signs up first, then this device becomes a fresh "me". */
    public static String meAndOther(boolean otherMultiDevice) {
        String other = newEmail("other");
        signUp(other);
        if (otherMultiDevice) {
            enableMultiDevice();
            logOut();
        } else {
            c().getUserMgMtUI().userReset();
            TestSupport.waitFor(() -> User.getCurrentUser(c()) == null);
        }
        signUp(newEmail("me"));
        return other;
    }

    /** The 1:1 conversation with a verified contact. */
    public static Conversation conversationWith(String email) {
        c().getContactMgMtUI().fetchContactWithEmail(email);
        TestSupport.waitFor(() -> Contact.getContactByUserName(c(), email) != null
                && Contact.getContactByUserName(c(), email).getSyncStateEnum() == SyncState.SYNCHED);
        return c().getConversationMgMtUI().initConversationWithContacts(
                Collections.singletonList(Contact.getContactByUserName(c(), email)));
    }

    static ActivityController<HistoryActivity> openConversation(long convId) {
        Intent intent = new Intent(GFApplication.getInstance(), HistoryActivity.class)
                .putExtra("MainScreen", HistoryActivity.MainActivityScreens.CONVERSATION_SCREEN)
                .putExtra(NewConversationActivity.CONVERSATION_ID, convId);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup();
    }

    static void type(HistoryActivity history, String text) {
        ((EditText) history.findViewById(R.id.conversation_activity_newmessage_edittext)).setText(text);
        history.findViewById(R.id.conversation_activity_newmessage_send_icon_frame).performClick();
    }
}
