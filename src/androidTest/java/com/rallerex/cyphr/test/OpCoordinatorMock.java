/*
 * Stands in for the operations coordinator in instrumented tests: it fakes contact verification
 * and marking messages read, and every other operation is a no-op. Each verify method starts a
 * background thread. That thread first records the contact as the one being synced with the
 * controller's contact-management component, sleeps one second, then reports the contact verified
 * with fixed identifiers, so callers get an asynchronous reply. markMessagesRead also runs on a
 * worker thread: it marks the conversation and posts a MessageReadEvent on the application bus.
 * The user name and account id given to the constructor fill in the half of each verified reply
 * that the contact does not supply.
 */
package com.rallerex.cyphr.test;

import android.util.Log;

import com.rallerex.cyphr.bus.MessageReadEvent;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;

import java.util.List;
import java.util.Set;

public class OpCoordinatorMock implements OpsCoordinatorInterface {
	/**
	 * Controller whose contact-management component receives both verification callbacks; it is
	 * package-private, so other classes in the test package can read or replace it.
	 */
	MainControllerInterface mController;
	/**
	 * User name sent back in the account-id verification reply.
	 */
	private String mUname;
	/**
	 * Account id sent back in the email verification reply.
	 */
	private String mAccId;

	public OpCoordinatorMock(MainControllerInterface controller, String uname, String accId) {
		mController = controller;
		this.mUname = uname;
		this.mAccId = accId;
	}

	@Override
    public void verifyAccountWithEmail(final Contact contact) {
		Log.d("|||---", "verifyAccountWithEmail");
        // A fresh thread lets the call return at once. The sync user name is set before the delay,
        // so it is already in place when contactVerifiedForEmail arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mController.getContactMgMtComm().setContactSyncUserName(contact.getUserName());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the verified callback still fires, just
                    // without the full delay.
                    e.printStackTrace();
                }
                // The email path pairs the contact's own user name with this mock's account id.
                mController.getContactMgMtComm().contactVerifiedForEmail(contact.getUserName(), mAccId, "GUID1", "PIRATE1");
            }
        }).start();
	}

	@Override
	public void verifyAccountWithAccountId(final Contact contact) {
		Log.d("|||---", "verifyAccountWithAccountId");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same order as the email path: the sync account id is registered before the
                // delayed verified callback.
                mController.getContactMgMtComm().setContactSyncUserAccId(contact.getAccountId());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Mirror of the email path: this mock's user name is paired with the contact's
                // account id.
                mController.getContactMgMtComm().contactVerifiedForAccId(mUname, contact.getAccountId(), "GUID1", "PIRATE1");
            }
        }).start();
	}

	/**
	 * No-op, so anything waiting for fetched messages gets nothing from this mock.
	 */
	@Override
	public void fetchAllMessages() {

	}

	@Override
	public void sendInviteToContact(Contact contact) {

	}

	@Override
	public void createAndRegisterKeyPair() {

	}

	@Override
	public void authenticate() {

	}

	@Override
	public void updateCurrentUserInfo() {

	}

	@Override
	public void updateMissingAttachment(Attachment attachment) {

	}

	@Override
	public void sendMessage(Conversation conversation, Message message) {

	}

	@Override
	public void copyFileToInternalStorage(String externalFilePath) {

	}

	@Override
    public void saveFileToExternalStorage(String imagePath, String extension, boolean fromFetchAutoDownload,
                                          String attachmentGuid) {

	}

	@Override
	public void retrievePublicKeyForContact(Contact contact, String contactGuid) {

	}

	@Override
	public void uploadPrivateKey(String passwordString) {

	}

	@Override
	public void decryptKey(Keypair keypair, String passphrase) {

	}

    @Override
    public void updateMissingAttachments(Set<Attachment> attachments) {

    }

	@Override
	public void clearThreadExecutor() {

	}

	@Override
	public void updateAccount(String newDisplayName, int newRetentionHours, String type) {

	}

	@Override
	public void logOutUser() {

	}

	@Override
	public void syncDisplayNameAndRetentionTime(String newDisplayName, int newRetentionHours) {

	}

	@Override
	public void addMessageThenSend(String text, Conversation conversation, String attachFilePath, String mimeType, boolean fromCamera) {

	}

	@Override
	public void markMessagesRead(final Conversation conversation) {
        // Marking and posting run on the same worker thread in that order, so MessageReadEvent
        // subscribers see the messages already marked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                conversation.markAllMessagesRead();
                // Posts on the application singleton's controller bus, not on mController's.
                GFApplication.getInstance().getController().getBus().post(new MessageReadEvent());
            }
        }).start();
	}

	@Override
	public void resetUser() {

	}

	@Override
	public void generateNewAccountConfirmationToken() {

	}

	@Override
	public void submitBugReport(String message, String email, String ticketId) {

	}

	@Override
	public void contactSupport(String message, String email) {

	}

    @Override
    public void registerDevicePushToken(boolean deletePreviousToken) {
    }

    @Override
    public void deleteMessage(Message message) {

    }

    @Override
	public void deleteMessagesOnServerWithIds(List<String> mIds) {
    }

    @Override
	public void requestWebPanelUri() {
    }

}
