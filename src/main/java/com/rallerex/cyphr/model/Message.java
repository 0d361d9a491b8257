/*
 * Entity for one chat message row: text, receive and send times, a read flag, a numeric sync
 * state, message and app-assigned identifiers, a generation number, an unverified flag, and the
 * ids of its conversation and sender. Once MessageDao attaches it to a DaoSession, getConversation
 * and getContact load the related rows by id on demand and cache them until the id changes.
 * getAttachments loads the attachment list once, until resetAttachments clears it. Without a
 * session, the persistence calls and lazy loaders throw DaoException; the helpers at the end build
 * on getSyncState and getAttachments.
 */
package com.rallerex.cyphr.model;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

public class Message {

    private Long id;
    private String text;
    private Date timeStamp;
    private Date sentTimeStamp;
    private Boolean read;
    private Integer syncState;
    private String messageId;
    private String appAssignedGuid;
    private String appAssignedHash;
    private Integer generationNumber;
    private Boolean unverified;
    private Long conversationId;
    private Long senderId;

    private transient DaoSession daoSession;

    private transient MessageDao myDao;

    private Conversation conversation;
    /**
     * Holds the conversationId the cached conversation was loaded for; comparing it with the
     * current id tells whether the cache is stale.
     */
    private Long conversation__resolvedKey;

    private Contact contact;
    private Long contact__resolvedKey;

    /**
     * Null means not loaded yet; an empty list means loaded with no attachments.
     */
    private List<Attachment> attachments;

    public Message() {
    }

    public Message(Long id, String text, Date timeStamp, Date sentTimeStamp, Boolean read, Integer syncState, String messageId, String appAssignedGuid, String appAssignedHash, Integer generationNumber, Boolean unverified, Long conversationId, Long senderId) {
        this.id = id;
        this.text = text;
        this.timeStamp = timeStamp;
        this.sentTimeStamp = sentTimeStamp;
        this.read = read;
        this.syncState = syncState;
        this.messageId = messageId;
        this.appAssignedGuid = appAssignedGuid;
        this.appAssignedHash = appAssignedHash;
        this.generationNumber = generationNumber;
        this.unverified = unverified;
        this.conversationId = conversationId;
        this.senderId = senderId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Date getSentTimeStamp() {
        return sentTimeStamp;
    }

    public void setSentTimeStamp(Date sentTimeStamp) {
        this.sentTimeStamp = sentTimeStamp;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Integer getSyncState() {
        return syncState;
    }

    public void setSyncState(Integer syncState) {
        this.syncState = syncState;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getAppAssignedGuid() {
        return appAssignedGuid;
    }

    public void setAppAssignedGuid(String appAssignedGuid) {
        this.appAssignedGuid = appAssignedGuid;
    }

    public String getAppAssignedHash() {
        return appAssignedHash;
    }

    public void setAppAssignedHash(String appAssignedHash) {
        this.appAssignedHash = appAssignedHash;
    }

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

    public Boolean getUnverified() {
        return unverified;
    }

    public void setUnverified(Boolean unverified) {
        this.unverified = unverified;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public Conversation getConversation() {
        Long __key = this.conversationId;
        // Reloads when nothing was resolved yet or conversationId changed since, e.g. after a load
        // for id 5 followed by setConversationId(7), the next call loads conversation 7.
        if (conversation__resolvedKey == null || !conversation__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ConversationDao targetDao = daoSession.getConversationDao();
            // The load runs outside the lock; only storing the result and its key is synchronized,
            // so the two are always written together.
            Conversation conversationNew = targetDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
                conversation__resolvedKey = __key;
            }
        }
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        synchronized (this) {
            this.conversation = conversation;
            // Keeps the foreign key, the cached object and the resolved key in step, so the next
            // getConversation returns this object without a query; a null conversation clears the
            // id.
            conversationId = conversation == null ? null : conversation.getId();
            conversation__resolvedKey = conversationId;
        }
    }

    /** The sender; null for a message sent from this device. */
    public Contact getContact() {
        Long __key = this.senderId;
        // Same caching as getConversation, keyed on senderId.
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.load(__key);
            synchronized (this) {
                contact = contactNew;
                contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            senderId = contact == null ? null : contact.getId();
            contact__resolvedKey = senderId;
        }
    }

    public List<Attachment> getAttachments() {
        if (attachments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            // Queries AttachmentDao for the rows that point at this message's id.
            List<Attachment> attachmentsNew = targetDao._queryMessage_Attachments(id);
            synchronized (this) {
                // Checked again under the lock so that if another thread stored a list first, its
                // list is kept and both callers see the same one.
                if(attachments == null) {
                    attachments = attachmentsNew;
                }
            }
        }
        return attachments;
    }

    public synchronized void resetAttachments() {
        // Setting null makes the next getAttachments query again, picking up attachments added or
        // removed since.
        attachments = null;
    }

    // KEEP METHODS - put your custom methods here
    public SyncState getSyncStateEnum() {
        // Uses the stored number as an index into SyncState.values(), e.g. 0 gives the first
        // constant; a null sync state throws NullPointerException on unboxing, and a number past
        // the last constant throws ArrayIndexOutOfBoundsException.
        return SyncState.values()[getSyncState()];
    }

    public void setSyncStateEnum(SyncState state) {
        // Inverse of getSyncStateEnum: stores the constant's ordinal.
        setSyncState(state.ordinal());
    }

    /** Messages created on this device never set the flag, so null reads as verified. */
    public boolean isUnverified() {
        // Unboxes only after the null check, so a null flag gives false instead of throwing.
        return unverified != null && unverified;
    }

    /** True when every attachment of the message is synched, so also when it has none. */
    public boolean isAllAttachmentReceived() {
        // Calls getAttachments, so it needs an attached entity and may run a query; it stops at
        // the first attachment that is not SYNCHED.
        for (Attachment attachment : getAttachments()) {
            if (attachment.getSyncStateEnum() != SyncState.SYNCHED) {
                return false;
            }
        }
        return true;
    }
    // KEEP METHODS END

}
