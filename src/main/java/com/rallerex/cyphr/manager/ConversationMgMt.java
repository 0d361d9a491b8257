/*
 * Keeps the local conversation, message, attachment and invite tables in step with what the user
 * sends and what the server returns, and turns incoming messages into system notifications. User
 * actions such as send, delete and resend are passed on through the controller's operation
 * coordinator. Coordinator callbacks such as message sent, attachment updated and fetched message
 * write greenDAO entities here and post bus events that refresh screens. Deletion works through a
 * per-conversation generation number: messages and invites are stamped with the conversation's
 * generation when stored, and rows from an older generation are removed once their sync has
 * finished. The id of the conversation on screen and the retry toggle are static, so every
 * instance shares them.
 */
package com.rallerex.cyphr.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AttachmentSavedLocallyEvent;
import com.rallerex.cyphr.bus.FetchMessagesEvent;
import com.rallerex.cyphr.bus.FileCopyUpdatedEvent;
import com.rallerex.cyphr.bus.MessageUpdatedEvent;
import com.rallerex.cyphr.bus.MessageUpdatedForAttachementEvent;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.AttachmentDao;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.ConversationDao;
import com.rallerex.cyphr.model.ConversationRelation;
import com.rallerex.cyphr.model.ConversationRelationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.Invite;
import com.rallerex.cyphr.model.InviteDao;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.MessageDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.pojo.AttachmentPOJO;
import com.rallerex.cyphr.model.pojo.MessagePOJO;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both the UI-facing and the comm-facing interfaces, so one object receives user
 * actions and coordinator callbacks alike. The synchronized methods serialize the inserts and
 * updates that either side can trigger.
 */
public class ConversationMgMt implements ConversationMgMtUI, ConversationMgMtComm {

    /**
     * Every DAO comes from the same model session, fetched once in the constructor and reused for
     * the object's lifetime.
     */
    ContactDao mContactDao;
    ConversationDao mConversationDao;
    ConversationRelationDao mConversationRelationDao;
    MessageDao mMessageDao;
    InviteDao mInviteDao;
    AttachmentDao mAttachDao;

    public static final String FROM_NOTIFICATION_FLAG = "FromNotificationFlag";
    private static final String LOG_TAG = "ConversationMgMt";
    /**
     * Every notification is posted under this one id, so each new notification replaces the
     * previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    private MainControllerInterface mController;
    /**
     * Flipped on every call to resendMessageAfterFail. Because it is static, the alternation is
     * shared by every instance and every message, not tracked per message.
     */
    private static boolean retrySend = false;
    private static boolean retryFetch = false;
    /* conversationId that is currently displayed in the Conversation Screen */
    private static Long mConversationIdShown;

    /**
     * Requires the controller's DAO container to already hold its model session, since all six
     * DAOs are taken from it here.
     */
    public ConversationMgMt(MainControllerInterface controller) {
        mController = controller;
        DaoSession session = mController.getDaoContainer().modelSession;
        mConversationDao = session.getConversationDao();
        mContactDao = session.getContactDao();
        mConversationRelationDao = session.getConversationRelationDao();
        mMessageDao = session.getMessageDao();
        mInviteDao = session.getInviteDao();
        mAttachDao = session.getAttachmentDao();
    }

    /* Returns an existing conversation or creates a new one with the list of contacts */
    @Override
    public Conversation initConversationWithContacts(List<Contact> contacts) {
        // Reuses a conversation whose participants are exactly these contacts. A new one is
        // created only when none matches, so calling twice with the same contacts yields the same
        // conversation.
        Conversation existing = getConversationWithContacts(contacts);
        if (existing == null) {
            existing = new Conversation();
            // New conversations start at generation 1. deleteConversation raises it, and messages
            // and invites carry the value current when they were stored.
            existing.setGenerationNumber(1);
            // insert returns the new row id, which the relation rows below need as their
            // conversation id.
            long ind = mConversationDao.insert(existing);

            for (Contact contact : contacts) {
                ConversationRelation convRel = new ConversationRelation();
                convRel.setContactID(contact.getId());
                convRel.setConversationId(ind);
                mConversationRelationDao.insert(convRel);
            }

            existing.update();
        }
        return existing;
    }

    @Override
    public Conversation initConversationWithContactsAndName(List<Contact> contacts, String name) {
        // Same lookup as initConversationWithContacts. The name is applied only when a new
        // conversation is created, so an existing match keeps its current name.
        Conversation existing = getConversationWithContacts(contacts);
        if (existing == null) {
            existing = new Conversation();
            existing.setConversationName(name);
            existing.setGenerationNumber(1);
            long ind = mConversationDao.insert(existing);

            for (Contact contact : contacts) {
                ConversationRelation convRel = new ConversationRelation();
                convRel.setContactID(contact.getId());
                convRel.setConversationId(ind);
                mConversationRelationDao.insert(convRel);
            }
        }
        return existing;
    }

    /* Returns an existing conversation which contains the list of participant contacts. */
    private Conversation getConversationWithContacts(List<Contact> contacts) {
        // Walks every conversation through a lazy list, which holds a database cursor. The finally
        // block closes it on both the match and the no-match paths.
        LazyList<Conversation> convs = Conversation.getAllConversations(mController, false);
        try {
            for(Conversation conv : convs) {
                List<Contact> convContacts = conv.getContacts();
                // A match needs both containment and equal size. For contacts [A, B], a
                // conversation of [B, A] matches, while one of [A, B, C] does not because its size
                // is 3. Order is ignored, and equality comes from Contact.equals.
                if(convContacts.containsAll(contacts) && convContacts.size() == contacts.size()) {
                    return conv;
                }
            }
        }
        finally {
            convs.close();
        }
        return null;
    }

    @Override
    public void sendMessage(String text, Conversation conversation, String attachFilePath,
        String mimeType, boolean deleteTempFile) {
        OpsCoordinatorInterface coordinator = mController.getOpCoordinator();
        // Only delegates to the coordinator; nothing is written to the local tables in this
        // method.
        coordinator.addMessageThenSend(text, conversation, attachFilePath, mimeType, deleteTempFile);
    }

    @Override
    public void refreshMessageList() {
        mController.getOpCoordinator().fetchAllMessages();
    }

    @Override
    public void sendInviteToContact(Contact contact) {
        OpsCoordinatorInterface coordinator = mController.getOpCoordinator();
        coordinator.sendInviteToContact(contact);
    }

    @Override
    public void markMessageRead(Conversation c) {
        // A null conversation is ignored rather than passed on to the coordinator.
        if (c != null) {
            mController.getOpCoordinator().markMessagesRead(c);
        }
    }

    @Override
    public void setConversationIdShown(Long id) {
        // Static store, so an id set through one instance is seen by every instance.
        // displayNotification reads it to stay silent for the conversation already on screen; null
        // means no conversation is shown.
        mConversationIdShown = id;
    }

    @Override
    public Long getConversationIdShown() {
        return mConversationIdShown;
    }

    @Override
    public synchronized Message insertFetchedMessage(MessagePOJO messagePOJO,
        List<String> messageRecipientAccountIds) {
        GFLog.log("attachmentblues", "insert fetched " + messagePOJO.getAppAssignedGuid());
        Message message = new Message();
        message.setText(messagePOJO.getText());
        message.setTimeStamp(messagePOJO.getTime());
        // Compares the sender's account id with the current user's. A message this account sent
        // from elsewhere therefore arrives already marked read.
        if (messagePOJO.getContact().getAccountId().equals(
            mController.getUserMgMtUI().getCurrentUser().getAccountId())) {
            //this message was sent from this account
            //this needs to be set to read since it was sent from this account
            message.setRead(true);
        }
        message.setContact(messagePOJO.getContact());
        message.setAppAssignedHash(messagePOJO.getAppAssignedHash());
        message.setSyncStateEnum(messagePOJO.getSyncState());
        message.setMessageId(messagePOJO.getMessageId());
        // The unverified flag is copied only when the POJO carries a value; otherwise the entity
        // keeps its default.
        if (messagePOJO.isUnverified() != null) {
            message.setUnverified(messagePOJO.isUnverified());
        }
        // Inserted before its conversation is known. The conversation id, generation and read flag
        // are filled in afterwards and saved by message.update() at the end.
        mMessageDao.insert(message);

        // attach message to proper conversation
        //senderContact is now available in the messagePOJO

        List<Contact> conversationParticipants = new ArrayList<Contact>();
        // Participants are everyone on the message except the current user: the sender if it is
        // someone else, plus each recipient other than this account. For example, sender A with
        // recipients [me, B] gives [A, B], and sender me with recipients [me, B] gives [B].
        String userAccountId = User.getCurrentUser(mController).getAccountId();
        if(!userAccountId.equals(message.getContact().getAccountId())) {
            conversationParticipants.add(message.getContact());
        }

        for (String s : messageRecipientAccountIds) {
            if (!userAccountId.equals(s)) {
                // Each recipient account id is resolved to a stored contact. The resulting list
                // drives the exact-match lookup in initConversationWithContacts.
                conversationParticipants.add(Contact.getContactByAccountId(mController, s));
            }
        }
        Conversation c = initConversationWithContacts(conversationParticipants);
        // If the matched conversation has a deletion time set, this thread pauses five seconds and
        // then looks the conversation up again with the same participants. The pause happens while
        // the lock is held, because the method is synchronized.
        if (c.getDeletionTime() != null) {
            try {
                GFLog.log("ConvMgMt", "Triggered");
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            c = initConversationWithContacts(conversationParticipants);
        }
        // lastUpdate only moves forward. With lastUpdate at 10:00, a message stamped 09:00 leaves
        // it alone and one stamped 10:05 moves it to 10:05; a null lastUpdate is always replaced.
        if (c.getLastUpdate() == null || c.getLastUpdate().getTime() < message.getTimeStamp()
            .getTime()) {
            c.setLastUpdate(message.getTimeStamp());
        }
        message.setConversation(c);
        message.setConversationId(c.getId());
        // Stamping the conversation's current generation is what lets deleteConversation later
        // pick this message out as old once the generation is raised.
        message.setGenerationNumber(c.getGenerationNumber());
        // A message sent from this account keeps the read flag set above; any other is unread.
        message.setRead(Boolean.TRUE.equals(message.getRead()));
        c.update();
        message.update();

        return message;
    }

    @Override
    public void messageSentSuccessfully(long daoMessageId, String serverMessageId,
        String messageAppAssignedHash) {
        GFLog.log("test NPE", "using daoMessageId: " + daoMessageId);
        // Matches the DAO id, passed as a string value. When no row has that id, the method does
        // nothing.
        Message message = mMessageDao.queryBuilder()
            .where(MessageDao.Properties.Id.eq(String.valueOf(daoMessageId))).unique();
        if (message != null) {
            Date newDate = new Date();
            // Records the server id and hash and marks the message synced. Both its sent time and
            // the conversation's lastUpdate become the current time, not the original send time.
            message.setSyncStateEnum(SyncState.SYNCHED);
            message.setMessageId(serverMessageId);
            message.setAppAssignedHash(messageAppAssignedHash);
            message.setSentTimeStamp(newDate);
            message.getConversation().setLastUpdate(newDate);
            message.getConversation().update();
            message.update();

            boolean incorrectMessageGeneration = false;

            // A mismatch arises when deleteConversation raised the conversation's generation after
            // this message was stored.
            if (!message.getConversation().getGenerationNumber()
                .equals(message.getGenerationNumber())) {
                incorrectMessageGeneration = true;
            }

            // Only current-generation messages trigger a refresh event. An old-generation message
            // is instead deleted here, provided it and all of its attachments have finished
            // syncing.
            if (!incorrectMessageGeneration) {
                messageUpdatedInConversation(message.getConversationId());
            } else if (messageReadyForDeletion(message)) { //message belongs to deleted conv then it will be autoDeleted
                mMessageDao.delete(message);
            }
        }
    }

    @Override
    public void messageUpdatedInConversation(long conversationId) {
        // Posts on the controller's bus, so any screen showing this conversation id can reload.
        GFApplication.getInstance().getController().getBus()
            .post(new MessageUpdatedEvent(conversationId));
    }

    @Override
    public void messageUpdatedForAttachment(Message m) {
        GFApplication.getInstance().getController().getBus()
            .post(new MessageUpdatedForAttachementEvent(m.getId(), m.getConversationId()));
    }

    /**
     * Reports fetch progress as a current index and a total through a bus event.
     */
    @Override
    public void messageLoadingStarted(int currentMessage, int totalMessages){
        GFApplication.getInstance().getController().getBus()
            .post(new FetchMessagesEvent(currentMessage, totalMessages));
    }

    @Override
    public void resendMessageAfterFail(Message message) {
        // Alternates: one failure retries, the next marks the message failed, and the one after
        // retries again. Because the toggle is static and not per message, failures of message X
        // then message Y give a retry for X and a final failure for Y.
        retrySend = !retrySend;
        if (retrySend) {
            GFLog.log("ConvMgMt", "Retry message send");
            // The conversation is reloaded by id and handed, with the message, to
            // RetrySendMessageRunnable, which waits one second before resending.
            Conversation conversation = Conversation
                .getConversationByConversationId(mController, message.getConversationId());
            new Thread(new RetrySendMessageRunnable(conversation, message)).run();
        } else {
            // Gives up on the message: it is marked read and SYNC_FAILED and saved, which is the
            // state getFailedMessagesInConversation and resendAllFailedMessage look for.
            message.setRead(true);
            message.setSyncStateEnum(SyncState.SYNC_FAILED);
            mMessageDao.update(message);
        }
    }

    public GFError generateErrorForCode(GFError.GFErrorID id, String relevantData,
        String failureReason) {
        // The GFError constructor takes the failure reason before the relevant data, the reverse
        // of this method's parameter order.
        GFError gfError = new GFError(id, failureReason, relevantData);
        return gfError;
    }

    /* Insert attachment in database */
    @Override
    public synchronized Attachment insertNewAttachment(AttachmentPOJO attachmentPOJO) {
        Attachment attachment = null;
        GFLog.log("---!", attachmentPOJO.getAttachmentGuid());
        // Loads the owning message by the local id carried in the POJO.
        Message message = mMessageDao.load(attachmentPOJO.getMessageId());
        //does there exist a message that has an attachment with this guid?
        if (message == null || mAttachDao.queryBuilder()
            .where(AttachmentDao.Properties.Guid.eq(attachmentPOJO.getAttachmentGuid())).count()
            <= 0) {
            Attachment att = findAttachmentByHash(attachmentPOJO.getAppAssignedHash());
            if (message != null && att == null) {
                attachment = new Attachment();
                attachment.setGuid(attachmentPOJO.getAttachmentGuid());
                attachment.setFileUri(attachmentPOJO.getFilePath());
                attachment.setMimeType(attachmentPOJO.getMimeType());
                attachment.setAppAssignedHash(attachmentPOJO.getAppAssignedHash());
                attachment.setMessageId(attachmentPOJO.getMessageId());
                attachment.setSyncStateEnum(attachmentPOJO.getSyncState());

                mAttachDao.insertOrReplace(attachment);

                //refresh messages attachments
                message.resetAttachments();
            }
        }
        return attachment;
    }

    /* Inspect the message and update the corresponding attachment with given guid */
    @Override
    public synchronized Attachment updateAttachmentByGuid(String guid,
        AttachmentPOJO attachmentPOJO) {
        // Looks the attachment up by guid. An unknown guid returns null and changes nothing.
        Attachment attachment = mAttachDao.queryBuilder()
            .where(AttachmentDao.Properties.Guid.eq(guid)).unique();
        if (attachment == null) {
            return null;
        } else {
            // Any update from the server marks the attachment synced. Only non-null POJO fields
            // overwrite stored ones, so a partial update keeps the other values.
            attachment.setSyncStateEnum(SyncState.SYNCHED);
            if (attachmentPOJO.getFilePath() != null) {
                attachment.setFileUri(attachmentPOJO.getFilePath());
            }
            if (attachmentPOJO.getMimeType() != null) {
                attachment.setMimeType(attachmentPOJO.getMimeType());
            }
            if (attachmentPOJO.getAppAssignedHash() != null) {
                attachment.setAppAssignedHash(attachmentPOJO.getAppAssignedHash());
            }
            if (attachmentPOJO.getServerMessageId() != null) {
                attachment.setServerId(attachmentPOJO.getServerMessageId());
            }
            GFLog.log("hash", "update attachment : " + guid + " hash: "
                + attachmentPOJO.getAppAssignedHash());
            attachment.update();
            Message parentMessage = mMessageDao.queryBuilder()
                .where(MessageDao.Properties.Id.eq(attachment.getMessageId())).unique();
            boolean wrongGeneration = false;

            // Without a parent message, wrongGeneration stays false. The attachment is still
            // removed by the check below, because its parent lookup returns null.
            if (parentMessage != null) {
                wrongGeneration = !parentMessage.getConversation().getGenerationNumber()
                    .equals(parentMessage.getGenerationNumber());
            }

            // A parent from an old generation is deleted once it and every attachment have
            // finished syncing; this attachment now counts as synced.
            if (wrongGeneration && messageReadyForDeletion(
                parentMessage)) { //message belongs to deleted conv then it will be autoDeleted
                mMessageDao.delete(parentMessage);
            }
            /* If the associative message of this attachment is deleted, delete the downloaded file for it, as well as attachment itself */
            Message parentMessageAfterDelete = mMessageDao.queryBuilder()
                .where(MessageDao.Properties.Id.eq(attachment.getMessageId())).unique();
            // The local file and the row are both removed when the parent belongs to an old
            // generation or no longer exists. The attachment object is returned even then, so
            // callers get the updated values of a row that may be gone.
            if (wrongGeneration || parentMessageAfterDelete == null) {
                deleteInternalAttachmentFile(attachment.getFileUri());
                mAttachDao.delete(attachment);
            }
            return attachment;
        }
    }

    @Override
    public Attachment findAttachmentByHash(String hash) {
        // A null or empty hash returns null without querying. unique() expects at most one row per
        // hash.
        return TextUtils.isEmpty(hash) ? null
            : mAttachDao.queryBuilder().where(AttachmentDao.Properties.AppAssignedHash.eq(hash))
                .unique();
    }

    @Override
    public Attachment findAttachmentByGuid(String attachment_guid) {
        return TextUtils.isEmpty(attachment_guid) ? null
            : mAttachDao.queryBuilder().where(AttachmentDao.Properties.Guid.eq(attachment_guid))
                .unique();
    }

    @Override
    public Message findMessageByHash(String hash) {
        return TextUtils.isEmpty(hash) ? null
            : mMessageDao.queryBuilder().where(MessageDao.Properties.AppAssignedHash.eq(hash))
                .unique();
    }

    @Override
    public synchronized Message insertNewMessage(MessagePOJO messagePOJO,
        Conversation conversation) {
        // Used for outgoing messages. A message starts as UNSYNCED with both timestamps set to the
        // POJO's time and carries the conversation's current generation. The conversation's
        // lastUpdate moves to that time before the message is inserted.
        GFLog.log("attachmentblues", "insert new message with appHash "
            + messagePOJO.getAppAssignedGuid());
        Message message = new Message();
        message.setText(messagePOJO.getText());
        message.setSyncStateEnum(SyncState.UNSYNCED); //message is Sending...
        message.setTimeStamp(messagePOJO.getTime());
        message.setSentTimeStamp(messagePOJO.getTime());
        message.setConversationId(conversation.getId());
        message.setGenerationNumber(conversation.getGenerationNumber());
        message.setAppAssignedGuid(messagePOJO.getAppAssignedGuid());
        message.setAppAssignedHash(messagePOJO.getAppAssignedHash());
        conversation.setLastUpdate(message.getTimeStamp());
        conversation.update();
        long mId = mMessageDao.insert(message);
        // Returns the row loaded back by the id that insert produced, rather than the local
        // object.
        return mMessageDao.load(mId);
    }

    @Override
    public synchronized void downloadMissingAttachments() {
        // Selects attachments that have a server id but no local file, meaning they are known on
        // the server but not yet downloaded.
        List<Attachment> attachments = mAttachDao.queryBuilder()
            .where(AttachmentDao.Properties.FileUri.isNull(), AttachmentDao.Properties.ServerId.isNotNull()).list();
        // The set drops duplicates by Attachment.equals before the list is handed to the
        // coordinator.
        Set<Attachment> attSet = new HashSet<Attachment>(attachments);
        mController.getOpCoordinator().updateMissingAttachments(attSet);
    }

    @Override
    public synchronized void downloadMissingAttachment(Attachment attachment) {
        mController.getOpCoordinator().updateMissingAttachment(attachment);
    }

    /* Save the attachment file to external storage */
    @Override
    public void saveAttachmentToExternalStorage(String imagePath, String extension) {
        mController.getOpCoordinator()
            .saveFileToExternalStorage(imagePath, extension, false, null);
    }

    @Override
    public void changeConversationDisplayName(long convId, String newDisplayName) {
        Conversation conversation = mConversationDao.load(convId);
        if (conversation != null) {
            conversation.setConversationName(newDisplayName);
            conversation.update();
        }
    }

    @Override
    public void saveGoogleDriveFileForPreviewInJellyBeanWorkaround(String externalFileUri) {
        mController.getOpCoordinator().copyFileToInternalStorage(externalFileUri);
    }

    /* Allow conversation to be automatically deleted */
    @Override
    public void setConversationDeletionTime(Conversation conversation) {
        // Stores the current time in epoch milliseconds. insertFetchedMessage pauses and looks
        // again when a matched conversation has this value set.
        conversation.setDeletionTime(System.currentTimeMillis());
    }

    /* Remove deletion time of the conversation */
    @Override
    public void removeConversationDeletionTime(Conversation conversation) {
        conversation.setDeletionTime(null);
    }

    @Override
    public void inviteSentSuccess(Contact contact) {
        List<Contact> cList = new ArrayList<Contact>();
        cList.add(contact);
        // The invite belongs to the one-to-one conversation with this contact, which is created if
        // it does not exist yet.
        Conversation conversation = initConversationWithContacts(cList);
        Invite invite = conversation.getInvite();
        // The contact is linked to the conversation every time, whether or not an invite already
        // exists.
        mController.getContactMgMtUI().addConversation(contact.getId(), conversation);
        // Only the first successful send creates an Invite. It carries the conversation's
        // generation so deleteConversation can recognise a stale invite, and its time becomes the
        // conversation's lastUpdate.
        if (invite == null) {
            Invite newInvite = new Invite();
            newInvite.setTimestamp(new Date());
            newInvite.setGenerationNumber(conversation.getGenerationNumber());
            mInviteDao.insert(newInvite);
            conversation.setInvite(newInvite);
            conversation.setLastUpdate(newInvite.getTimestamp());
            conversation.update();
            messageUpdatedInConversation(conversation.getId());
        }
    }

    /**
     * A message may be removed only once it and every attachment have left the in-flight states,
     * each being SYNCHED or SYNC_FAILED. A message with no attachments depends on its own state
     * alone. A synced message with one UNSYNCED attachment returns false.
     */
    private boolean messageReadyForDeletion(Message message) {
        boolean messageEntitySynchOkForDelete = false;
        boolean childEntitiesSynchsOkForDelete = true;

        SyncState messageSyncState = message.getSyncStateEnum();

        //condition 1
        if (messageSyncState == SyncState.SYNCHED || messageSyncState == SyncState.SYNC_FAILED) {
            messageEntitySynchOkForDelete = true;
        }

        //condition 2
        for (Attachment attachment : message.getAttachments()) {
            SyncState attachmentSyncState = attachment.getSyncStateEnum();
            if (attachmentSyncState != SyncState.SYNCHED
                && attachmentSyncState != SyncState.SYNC_FAILED) {
                childEntitiesSynchsOkForDelete = false;
            }
        }

        return messageEntitySynchOkForDelete && childEntitiesSynchsOkForDelete;
    }

    @Override
    public void deleteConversation(Conversation conversation) {
        if (conversation != null) {

            // Deletion advances the generation, for example from 3 to 4, after which every message
            // of this conversation not stamped 4 counts as old. Messages still syncing are kept
            // here and removed later by messageSentSuccessfully or updateAttachmentByGuid when
            // they finish.
            Integer prevGenNumber = conversation.getGenerationNumber();
            conversation.setGenerationNumber(prevGenNumber + 1);
            conversation.update();
            conversation.refresh();

            List<String> messageIdsToDelete = new ArrayList<String>();

            List<Message> wrongGenerationMessages = getWrongGenerationMessages(conversation);

            ArrayList<Message> messagesToDelete = new ArrayList<Message>();

            // Establish which messages are deletable, since those deletable messages
            // have all their dependent attachments deletable as well
            for (Message m : wrongGenerationMessages) {

                if (messageReadyForDeletion(m)) {
                    messagesToDelete.add(m);
                }

                // Every old message's server id, and the server ids of its attachments, are queued
                // for server deletion. This includes messages kept locally because they are still
                // syncing.
                messageIdsToDelete.add(m.getMessageId());
                for (Attachment attachment : m.getAttachments()) {
                    messageIdsToDelete.add(attachment.getServerId());
                }

            }

            ArrayList<Attachment> attachmentsToDelete = new ArrayList<Attachment>();

            // Attachments are gathered before the messages are deleted, while the message
            // relations can still be read.
            for (Message m : messagesToDelete) {
                for (Attachment attachment : m.getAttachments()) {
                    attachmentsToDelete.add(attachment);
                }
            }

            if (messagesToDelete.size() > 0) {
                mController.getDaoContainer().modelSession.getMessageDao()
                    .deleteInTx(messagesToDelete);
            }

            if (attachmentsToDelete.size() > 0) {
                // Delete internal downloaded attachment files
                for (Attachment attachmentToDelete : attachmentsToDelete) {
                    // Local files are removed before the attachment rows that hold their uris.
                    deleteInternalAttachmentFile(attachmentToDelete.getFileUri());
                }

                mController.getDaoContainer().modelSession.getAttachmentDao()
                    .deleteInTx(attachmentsToDelete);
            }

            Invite invite = conversation.getInvite();
            // An invite with no generation, or one from before this deletion, is dropped, so
            // inviteSentSuccess can create a new one later.
            if (invite != null && (invite.getGenerationNumber() == null || !invite
                .getGenerationNumber().equals(conversation.getGenerationNumber()))) {
                mController.getDaoContainer().modelSession.getInviteDao().delete(invite);
                conversation.setInvite(null);
            }
            conversation.update();

            User currentUser = mController.getUserMgMtUI().getCurrentUser();

            // If the user's stored last message id is among the ids being deleted, it is replaced
            // by the newest remaining message's server id, or null when none is left.
            if(messageIdsToDelete.contains(currentUser.getLastMessageId())) {
                mController.getUserMgMtUI().setLastMessageId(getNewLastMessageId());
            }

            // Server deletion is requested last, after all local changes are saved.
            mController.getOpCoordinator().deleteMessagesOnServerWithIds(messageIdsToDelete);
        }
    }

    private String getNewLastMessageId() {
        // Picks the message with the latest timestamp across all conversations, not only the one
        // being deleted.
        List<Message> messages = mController.getDaoContainer().modelSession.getMessageDao()
            .queryBuilder().orderDesc(MessageDao.Properties.TimeStamp).limit(1).list();
        if (messages.isEmpty()) {
            return null;
        } else {
            Message lastMessage = mController.getDaoContainer().modelSession.getMessageDao()
                .queryBuilder().orderDesc(MessageDao.Properties.TimeStamp).limit(1).list().get(0);
            return lastMessage.getMessageId();
        }
    }

    private List<Message> getWrongGenerationMessages(Conversation conversation) {
        // Uses not-equal rather than less-than, so any message whose generation differs from the
        // current one is returned.
        return mController.getDaoContainer().modelSession.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.ConversationId.eq(conversation.getId()),
                MessageDao.Properties.GenerationNumber
                    .notEq(conversation.getGenerationNumber())).list();
    }

    @Override
    public String getAppropriateTimeStamp(Date date) {

        // Labels a date relative to local midnight today: the today text, the yesterday text, a
        // weekday name within the past week, or otherwise a short locale date.
        Calendar messageTimeCalendar = Calendar.getInstance();
        Calendar rightnowCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();
        Calendar yesterdayCalendar = Calendar.getInstance();
        Calendar weekAgoCalendar = Calendar.getInstance();

        String timeText;

        messageTimeCalendar.setTime(date);

        // Calling clear() and then set(year, month, day) yields midnight at the start of today.
        todayCalendar.clear();
        todayCalendar.set(rightnowCalendar.get(Calendar.YEAR), rightnowCalendar.get(Calendar.MONTH),
            rightnowCalendar.get(Calendar.DAY_OF_MONTH));

        // The yesterday and week-ago boundaries are fixed steps of 24 hours back from that
        // midnight.
        yesterdayCalendar.setTimeInMillis(todayCalendar.getTimeInMillis() - (1000 * 60 * 60 * 24));
        weekAgoCalendar
            .setTimeInMillis(todayCalendar.getTimeInMillis() - (7 * (1000 * 60 * 60 * 24)));

        // after() is strict, so a message exactly at today's midnight gets the yesterday label.
        // With today's midnight T, T+10h gives today, T-2h gives yesterday, T-3 days gives the
        // weekday name and T-8 days gives a short date.
        if (messageTimeCalendar.after(todayCalendar)) {
            timeText = mController.getContext().getString(R.string.conversationactivity_today_text);
        } else if (messageTimeCalendar.after(yesterdayCalendar)) {
            timeText =
                mController.getContext().getString(R.string.conversationactivity_yesterday_text);
        } else if (messageTimeCalendar.after(weekAgoCalendar)) {
            timeText = messageTimeCalendar
                .getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            timeText = df.format(messageTimeCalendar.getTime());
        }

        return timeText;
    }

    @Override
    public SpannableString detectURLsAndMakeClickable(String text, Context ctx, boolean sentLink) {
        String parts[] = text.split("\\s+");
        SpannableString ss = new SpannableString(text);
        int searchStart = 0;
        for (String item : parts) {
            LinkClickableSpan clickableSpan;
            try {
                new URL(item);
                GFLog.log("url detected", "URL: " + item);
                clickableSpan = new LinkClickableSpan(item, sentLink, ctx);
                int first = text.indexOf(item, searchStart);
                int last = first + item.length();
                searchStart = last;
                ss.setSpan(clickableSpan, first, last, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (MalformedURLException ignored) {
            }
        }
        return ss;
    }

    /**
     * No
     * Singular
     * Group
     *
     * ------Optional -----
     * In App Messages
     */

    @Override
    public void displayNotification(Message message) {

        // The checks run in order and any one can end the call: notifications turned off, a null
        // message, a message in the conversation on screen, or a message with no sender or sent by
        // this account.
        if (!(User.getCurrentUser(mController).getNotifications())) {
            return;
        }

        if (message == null || (getConversationIdShown() != null && message.getConversationId()
            == getConversationIdShown().longValue())) {
            return;
        }

        if (message.getContact() == null || message.getContact().getAccountId().equals(mController
            .getUserMgMtUI().getCurrentUser().getAccountId())) {
            return;
        }
        boolean appInForeground =
            !GFApplication.getInstance().isInBackground();
        GFLog.log("ConversationMgMt", "App in Foreground: " + appInForeground);

        // In the foreground the in-app settings apply. In the background, a conversation with more
        // than one contact uses the group settings and any other uses the single-message settings.
        if (appInForeground) {
            sendInAppNotification(message);

        } else if (message.getConversation().getContacts().size() > 1) {
            sendGroupMessageNotification(message);
            //its a group conversation
        } else {
            sendSingleMessageNotification(message);
        }

    }

    private void sendInAppNotification(Message message) {
        // When the current user's in-app alert flag is set, shows the notification with the in-app
        // preview flag and sound, then vibrates if the in-app vibrate flag is also set.
        if (mController.getUserMgMtUI().getCurrentUser().getInAppMessageAlert()) {
            buildAndShowNotification(message, mController.getUserMgMtUI().getCurrentUser()
                .getInAppMessagePreview(), mController.getUserMgMtUI().getCurrentUser()
                .getInAppMessageSoundUri());
            if (mController.getUserMgMtUI().getCurrentUser().getInAppMessageVibrate()) {
                notificationVibration();
            }
        } else {
            //in app messages are turned off - do nothing
        }
    }

    private void sendSingleMessageNotification(Message message) {
        // Same pattern as the in-app case, driven by the single-message alert, preview, sound and
        // vibrate settings.
        if (mController.getUserMgMtUI().getCurrentUser().getSingleMessageAlert()) {
            buildAndShowNotification(message, mController.getUserMgMtUI().getCurrentUser()
                .getSingleMessagePreview(), mController.getUserMgMtUI().getCurrentUser()
                .getSingleMessageSoundUri());
            if (mController.getUserMgMtUI().getCurrentUser().getSingleMessageVibrate()) {
                notificationVibration();
            }
        } else {
            //single messages are turned off - do nothing
        }
    }

    private void sendGroupMessageNotification(Message message) {
        // Same pattern again, driven by the group-message settings.
        if (mController.getUserMgMtUI().getCurrentUser().getGroupMessageAlert()) {
            buildAndShowNotification(message, mController.getUserMgMtUI().getCurrentUser()
                .getGroupMessagePreview(), mController.getUserMgMtUI().getCurrentUser()
                .getGroupMessageSoundUri());
            if (mController.getUserMgMtUI().getCurrentUser().getGroupMessageVibrate()) {
                notificationVibration();
            }
        } else {
            //group messages are turned off - do nothing
        }

    }

    private void buildAndShowNotification(Message message, boolean displayPreview, String soundUri) {
        Context ctx = mController.getContext();
        String titleString;
        String subtextString;

        // The notification summarises unread conversations rather than this message alone. With
        // none unread, it clears every notification of the app and shows nothing.
        List<Conversation> unreadConvos = getUnreadConversations(mController);

        int numberUnread = unreadConvos.size();

        if (numberUnread == 0) {
            clearAllCyphrNotifications(ctx);
            return;
        }

        // Preview text appears only when exactly one conversation is unread and the preview
        // setting is on.
        if (numberUnread == 1) {
            if (displayPreview) {
                String contactNameViewString = message.getConversation().getConversationName();
                // A name that is null, empty or the literal text "null" falls back to the hint
                // display name.
                if (contactNameViewString == null || contactNameViewString.equals("") || contactNameViewString
                    .equals("null")) {
                    contactNameViewString = message.getConversation()
                        .getHintConversationDisplayName();
                }
                titleString = String
                    .format(ctx.getString(R.string.notification_preview_title), contactNameViewString);
                // Any attachment shows the attachment label with the photo type, whatever the file
                // is, in place of the text.
                if (message.getAttachments().size() > 0) {
                    subtextString =
                        ctx.getString(R.string.history_activity_attachment_label) + ": " + ctx
                            .getString(R.string.history_activity_attachment_type_photo);
                } else {
                    subtextString = message.getText();
                }
            } else {
                titleString = ctx.getString(R.string.notification_title);
                subtextString = String
                    .format(ctx.getString(R.string.notification_sub_text_single), numberUnread);
            }
        } else {
            // With several unread conversations, the count fills the multiple-subtext format; 3
            // unread formats notification_sub_text_multiple with 3.
            titleString = ctx.getString(R.string.notification_title);
            subtextString = String
                .format(ctx.getString(R.string.notification_sub_text_multiple), numberUnread);
        }

        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
            .setSmallIcon(R.drawable.statusbar_notificationicon).setContentTitle(titleString)
            .setContentText(subtextString)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true);

        //make sure that the phone is out of silent mode, if it is, post the notification with no sound
        AudioManager am = (AudioManager) mController.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Sound plays only when a uri is set and the ringer is in normal mode. In vibrate or
        // silent mode the notification posts without sound.
        if((soundUri != null) && (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
            mBuilder.setSound(Uri.parse(soundUri));
        }

        Intent resultIntent;

        // Only the preview case opens the conversation screen of the single unread conversation;
        // every other case opens the history screen.
        if (numberUnread == 1 && displayPreview) {
            resultIntent = new Intent(ctx, HistoryActivity.class);
            resultIntent.putExtra("MainScreen",
                HistoryActivity.MainActivityScreens.CONVERSATION_SCREEN);
            resultIntent.putExtra(NewConversationActivity.CONVERSATION_ID, unreadConvos.get(0).getId());
        } else {
            resultIntent = new Intent(ctx, HistoryActivity.class);
        }

        // Starts a fresh task with the history activity as parent, and the extra marks the launch
        // as coming from a notification.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra(FROM_NOTIFICATION_FLAG, true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addParentStack(HistoryActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // extras always match the latest notification.
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        /* Gets an instance of the NotificationManager service to issue notification */
        NotificationManager mNotificationManager = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        /* Builds the notification and issues it */
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void notificationVibration() {
        //make sure the phone is out of silent mode, if it is do not vibrate
        AudioManager am = (AudioManager) mController.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Vibrates for 500 ms in normal and vibrate ringer modes, and never in silent mode.
        if(am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) mController.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    /**
     * A conversation counts as unread when the last element of its message list is marked unread
     * and came from someone other than the current user. A null read flag does not count, and
     * conversations with no messages are skipped.
     */
    private List<Conversation> getUnreadConversations(MainControllerInterface mc) {
        List<Conversation> convosArrayList = Conversation.getAllConversationList(mc, true);
        List<Conversation> unreadConvosArrayList = new ArrayList<Conversation>();
        for (Conversation c : convosArrayList) {
            LazyList<Message> lmessages = c.getMessages();
            if (lmessages.size() < 1) {
                // Each lazy list is closed on every path, including the empty case that skips the
                // try block.
                lmessages.close();
                continue;
            }
            try {
                Message lastMessage = lmessages.get(lmessages.size() - 1);
                if (lastMessage != null && lastMessage.getRead() != null &&
                    !(lastMessage.getRead()) &&
                    !(lastMessage.getContact().getAccountId().equals(mController
                        .getUserMgMtUI().getCurrentUser().getAccountId()))) {
                    unreadConvosArrayList.add(c);
                }
            } finally {
                lmessages.close();
            }
        }
        return unreadConvosArrayList;
    }

    @Override
    public boolean deleteInternalAttachmentFile(String fileUri) {
        File attachmentFileToDelete = new File(Uri.parse(fileUri).getPath());
        return attachmentFileToDelete.delete();
    }

    @Override
    public void clearAllCyphrNotifications(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not just NOTIFICATION_ID.
        notificationManager.cancelAll();
    }

    @Override
    public void clearCyphrNotification(Context ctx, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    public void setUnsentMessageText(Conversation conversation, String messageText) {
        conversation.setUnsentMessageText(messageText);
        conversation.update();
    }

    @Override
    public void saveFileForJellyBeanWorkAroundSuccess(String savedFilePath) {
        GFApplication.getInstance().getController().getBus()
            .post(new FileCopyUpdatedEvent(savedFilePath));
    }

    @Override
    public void attachmentSavedToLocalSuccess(boolean fromFetchAutoDownload) {
        // Downloads started automatically during a fetch post no event; only other saves notify
        // listeners.
        if (!fromFetchAutoDownload) {
            GFApplication.getInstance().getController().getBus().post(new AttachmentSavedLocallyEvent());
        }
    }

    @Override
    public boolean doesConversationExists(long conversationId) {
        // If the conversation is non-existent or contains no messages, we do not want to open it
        Conversation c = mConversationDao.load(conversationId);
        if (c != null) {

            // A stored conversation still counts as missing when it has no messages,
            // hasInviteOnly() is false and there is no unsent draft text. For example, a
            // conversation with no messages but the draft "hi" returns true.
            boolean conversationEmpty = (c.getMessages().size() == 0 && !c.hasInviteOnly() && (
                c.getUnsentMessageText() == null || c.getUnsentMessageText().equals("")));

            return !conversationEmpty;
        }
        return false;
    }

    @Override
    public boolean isMessaageAlreadyExists(String messageHash) {
        // A null hash counts as already existing, so callers treat it as a duplicate.
        return messageHash == null || (mMessageDao.queryBuilder()
            .where(MessageDao.Properties.AppAssignedHash.eq(messageHash)).count() > 0);
    }

    @Override
    public boolean isAttachAlreadyExists(String attachmentHash) {
        // Unlike findAttachmentByHash, there is no empty-hash guard; the value goes straight into
        // the query.
        return (mAttachDao.queryBuilder()
            .where(AttachmentDao.Properties.AppAssignedHash.eq(attachmentHash)).count() > 0);
    }

    @Override
    public synchronized boolean storeAttachmentServerId(String attachment_guid, String server_id) {
        Attachment attachment = findAttachmentByGuid(attachment_guid);
        if (attachment != null) {
            String old_id = attachment.getServerId();
            attachment.setServerId(server_id);
            attachment.update();
            // Returns true only when the new server id equals the one already stored. An unknown
            // guid returns false without writing anything.
            return server_id.equals(old_id);
        }
        return false;
    }

    @Override
    public synchronized void deleteMessage(Message message) {
        // The SYNCING state is set on the passed entity before the coordinator receives it.
        message.setSyncStateEnum(SyncState.SYNCING);
        mController.getOpCoordinator().deleteMessage(message);
    }

    @Override
    public synchronized void resendFailedMessage(Message message) {
        if (message != null) {
            // The timestamp resets to now and the message goes back to UNSYNCED. The update event
            // is posted before the resend so screens show the message as sending.
            message.setTimeStamp(new Date());
            message.setSyncStateEnum(SyncState.UNSYNCED);
            message.update();
            messageUpdatedInConversation(message.getConversationId());
            mController.getOpCoordinator().sendMessage(message.getConversation(), message);
        }
    }

    @Override
    public synchronized void resendAllFailedMessage(Conversation conversation) {
        List<Message> failedMessages = getFailedMessagesInConversation(conversation);
        // Each failed message goes through resendFailedMessage in turn, so each is saved,
        // announced and sent separately.
        for (Message m : failedMessages) {
            resendFailedMessage(m);
        }
    }

    @Override
    public synchronized List<Message> getFailedMessagesInConversation(Conversation conversation) {
        // The query compares the sync state by its enum ordinal.
        return mMessageDao.queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversation.getId()),
            MessageDao.Properties.SyncState.eq(SyncState.SYNC_FAILED.ordinal()))
            .list();
    }

    /**
     * A URL span whose click opens the trimmed uri with ACTION_VIEW through the context passed at
     * construction.
     */
    private class LinkClickableSpan extends URLSpan {
        private Uri uri;
        private boolean sentLink;
        private Context ctx;

        public LinkClickableSpan(String url, boolean sentLink, Context ctx) {
            super(url);
            this.uri = Uri.parse(url.trim());
            this.sentLink = sentLink;
            this.ctx = ctx;
        }

        @Override
        public void onClick(View view) {
            GFLog.log("linked clicked", "URL: " + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Setting linkColor before calling super makes links in sent messages draw white,
            // because the parent draw-state step takes its colour from linkColor.
            if (sentLink) {
                ds.linkColor = Color.WHITE;
            }
            super.updateDrawState(ds);
        }
    }

    /**
     * Resends one message through the coordinator after a one-second pause. An interrupt cuts the
     * pause short, and the send still happens.
     */
    private class RetrySendMessageRunnable implements Runnable {

        private Conversation conversation;
        private Message     message;

        public RetrySendMessageRunnable(Conversation conversation, Message message) {
            this.conversation = conversation;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mController.getOpCoordinator().sendMessage(conversation, message);
        }
    }
}
