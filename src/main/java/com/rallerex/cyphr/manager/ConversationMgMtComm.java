/*
 * Declares, without implementing, operations on conversations, messages and attachments: existence
 * checks by conversation ID or content hash, lookups by hash or GUID, inserts and updates built
 * from transfer POJOs, and completion and progress notices.
 */
package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.pojo.AttachmentPOJO;
import com.rallerex.cyphr.model.pojo.MessagePOJO;

import java.util.List;

public interface ConversationMgMtComm {

    boolean doesConversationExists(long conversationId);

    boolean isAttachAlreadyExists(String hash);

    boolean isMessaageAlreadyExists(String message_hash);

    Attachment findAttachmentByHash(String hash);

    Message findMessageByHash(String hash);

    void inviteSentSuccess(Contact contact);

    /**
     * Takes three identifiers for the same message: the local DAO row ID, the ID the server
     * assigned and the hash the app assigned.
     */
    void messageSentSuccessfully(long daoMessageId, String serverMessageId, String messageAppAssignedHash);

    Attachment updateAttachmentByGuid(String guid, AttachmentPOJO attachmentPOJO);

    /**
     * Unlike insertNewMessage below, which is handed its Conversation, this gets only the
     * recipients' account IDs with the message POJO.
     */
    Message insertFetchedMessage(MessagePOJO msg, List<String> messageRecipientAccountIds);

    Message insertNewMessage(MessagePOJO cm, Conversation c);

    void messageUpdatedForAttachment(Message message);

    Attachment insertNewAttachment(AttachmentPOJO a);

    Attachment findAttachmentByGuid(String guid);

    void attachmentSavedToLocalSuccess(boolean fromFetchAutoDownload);

    void messageUpdatedInConversation(long id);

    void resendMessageAfterFail(Message m);

    void displayNotification(Message message);

    /**
     * Progress is reported as a current position and a total count.
     */
    void messageLoadingStarted(int currentMessage, int totalMessages);

    void saveFileForJellyBeanWorkAroundSuccess(String suggestedDownloadPath);

    boolean deleteInternalAttachmentFile(String fileUri);

    boolean storeAttachmentServerId(String guidName, String b64_id);
}
