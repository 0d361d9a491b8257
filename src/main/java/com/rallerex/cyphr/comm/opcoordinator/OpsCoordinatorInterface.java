package com.rallerex.cyphr.comm.opcoordinator;

import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;

import java.util.List;
import java.util.Set;

/**
 * Every method returns void, so callers cannot read an outcome or a failure from the call itself.
 */
public interface OpsCoordinatorInterface {

    void createAndRegisterKeyPair();

    void uploadPrivateKey(String privateKeyId);

    void addMessageThenSend(String message, Conversation conversation, String accountId, String senderName, boolean attachInLine);

    void verifyAccountWithAccountId(Contact contact);

    void verifyAccountWithEmail(Contact contact);

    void resetUser();

    void logOutUser();

    void decryptKey(Keypair publicKey, String privateKeyId);

    /**
     * The parameter name is kept as spelled; it is a flag only, with no key passed in.
     */
    void registerDevicePushToken(boolean uploadKeyImmeiately);

    void authenticate();

    void sendMessage(Conversation conversation, Message message);

    void updateCurrentUserInfo();

    void generateNewAccountConfirmationToken();

    void markMessagesRead(Conversation conversation);

    void deleteMessage(Message message);

    void fetchAllMessages();

    void retrievePublicKeyForContact(Contact contact, String pubKeyVersion);

    /**
     * daysToRetainMessages is a plain int, and this signature puts no range on it.
     */
    void updateAccount(String displayName, int daysToRetainMessages, String avatarFilePath);

    void syncDisplayNameAndRetentionTime(String displayName, int daysToRetainMessages);

    void saveFileToExternalStorage(String externalFileName, String filePath, boolean overwrite, String extension);

    /**
     * For avatar, and image attages.
     * @param uriPath
     */
    void copyFileToInternalStorage(String uriPath);

    void requestWebPanelUri();

    void sendInviteToContact(Contact contact);

    void submitBugReport(String bugReport, String email, String userId);

    void deleteMessagesOnServerWithIds(List<String> messages);

    void contactSupport(String message, String email);

    void updateMissingAttachment(Attachment attachment);

    /**
     * Set form of updateMissingAttachment; duplicates collapse according to Attachment equality.
     */
    void updateMissingAttachments(Set<Attachment> attachments);

    void clearThreadExecutor();
}
