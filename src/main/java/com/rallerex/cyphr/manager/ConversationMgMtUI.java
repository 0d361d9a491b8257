package com.rallerex.cyphr.manager;

import android.content.Context;
import android.text.SpannableString;

import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;

import java.util.Date;
import java.util.List;

/**
 * Conversation operations for UI screens, grouped as setup, setters, getters, downloads and
 * deletes.
 */
public interface ConversationMgMtUI {

    /*
                              SETUP/INIT methods
                              ==================
    */

    /**
     * Creates a conversation having just a list of contacts.
     *
     * @param contacts list of contacts to associate with the conversation
     * @return new local conversation object
     */
    Conversation initConversationWithContacts(List<Contact> contacts);

    Conversation initConversationWithContactsAndName(List<Contact> contacts, String name);

    /*
                              SETTERS methods
                              ===============
    */

    void setConversationDeletionTime(Conversation c);

    void removeConversationDeletionTime(Conversation c);

    void sendInviteToContact(Contact contact);

    void refreshMessageList();

    void setConversationIdShown(Long id);

    Long getConversationIdShown();

    /**
     * stores preliminary text message to database for later sending
     *
     * @param text text of the message to send
     */
    void setUnsentMessageText(Conversation c, String text);

    /*
                              GETTERS methods
                              ===============
    */

    /**
     * Marks all messages as read for a conversation
     *
     * @param conversation local conversation object
     */
    void markMessageRead(Conversation conversation);

    List<Message> getFailedMessagesInConversation(Conversation conversationById);

    /**
     * Get a timestamp text for the given date
     *
     * @param dateReceived date of the message in question
     * @return timestamp text
     */
    String getAppropriateTimeStamp(Date dateReceived);

    /*
                              DOWNLOAD methods
                              =================
*/

    void downloadMissingAttachments();

    void downloadMissingAttachment(final Attachment attachment);

    void resendAllFailedMessage(Conversation conversationById);

    void resendFailedMessage(Message selectedMessage);

    /**
     * Sends a text message to a valid conversation.
     *
     * @param text         text of the message to send
     * @param conversation local conversation object
     * @param attachFilePath   attached file path (null if no attachment)
     * @param mimeType   MIME type of the attached file
     */
    void sendMessage(final String text, Conversation conversation, String attachFilePath, String mimeType, boolean deleteTempFile);

    /*
                              DELETE methods
                              ==============
    */

    /**
     * Perform a delete of a Message object that should not show up again
     */
    void deleteMessage(Message messageToDelete);

    /**
     * Perform a content-hiding "delete" on a Conversation object
     */
    void deleteConversation(Conversation conversationToDelete);

    SpannableString detectURLsAndMakeClickable(String text, Context context, boolean sentLink);

    void changeConversationDisplayName(long conversationId, String displayName);

    void saveAttachmentToExternalStorage(String imagePath, String extension);

    void saveGoogleDriveFileForPreviewInJellyBeanWorkaround(String suggestedDownloadPath);

    void clearAllCyphrNotifications(Context context);

    void clearCyphrNotification(Context context, int notificationID);
}
