/*
 * Declares the operations a coordinator offers to the rest of the app: creating, uploading and
 * decrypting key pairs; sending, fetching, marking read and deleting messages; verifying,
 * authenticating, updating, resetting and logging out accounts; registering push tokens; moving
 * attachment files between storage areas; and sending invites, bug reports and support requests.
 * Every method returns void, so a caller gets nothing back from the call itself.
 */
package com.rallerex.cyphr.comm.opcoordinator;

import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;

import java.util.List;
import java.util.Set;

public interface OpsCoordinatorInterface {

    void createAndRegisterKeyPair();

    void uploadPrivateKey(String passphrase);

    void addMessageThenSend(String text, Conversation conversation, String attachFilePath, String mimeType, boolean deleteTempFile);

    void verifyAccountWithAccountId(Contact contact);

    void verifyAccountWithEmail(Contact contact);

    void resetUser();

    void logOutUser();

    void decryptKey(Keypair keypair, String passphrase);

    /**
     * True first deletes the push token registered before.
     */
    void registerDevicePushToken(boolean deletePreviousToken);

    void authenticate();

    void sendMessage(Conversation conversation, Message message);

    void updateCurrentUserInfo();

    void generateNewAccountConfirmationToken();

    void markMessagesRead(Conversation conversation);

    void deleteMessage(Message message);

    void fetchAllMessages();

    void retrievePublicKeyForContact(Contact contact, String pubKeyVersion);

    /**
     * retentionTimeHours is a plain int, and this signature puts no range on it.
     */
    void updateAccount(String displayName, int retentionTimeHours, String type);

    /**
     * Takes the same display name and retention hours as updateAccount, but without its type
     * string.
     */
    void syncDisplayNameAndRetentionTime(String displayName, int retentionTimeHours);

    void saveFileToExternalStorage(String imagePath, String extension, boolean fromFetchAutoDownload, String attachmentGuid);

    /**
     * For avatar, and image attages.
     * @param uriPath
     */
    void copyFileToInternalStorage(String uriPath);

    void requestWebPanelUri();

    void sendInviteToContact(Contact contact);

    void submitBugReport(String message, String email, String ticketId);

    void deleteMessagesOnServerWithIds(List<String> messages);

    void contactSupport(String message, String email);

    void updateMissingAttachment(Attachment attachment);

    /**
     * Takes a Set, so attachments equal to each other by equals are passed only once;
     * updateMissingAttachment handles a single one.
     */
    void updateMissingAttachments(Set<Attachment> attachments);

    void clearThreadExecutor();
}
