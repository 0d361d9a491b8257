/*
 * Carries one attachment's data as a plain mutable object: the owning message's numeric id, its
 * guid, file location, MIME type, app-assigned hash, sync state and a server message id. It is
 * built either by the six-argument constructor for a new attachment or by getFromAttachment from a
 * stored Attachment, and its fields are then read and changed through plain getters and setters.
 */
package com.rallerex.cyphr.model.pojo;

import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.SyncState;

public class AttachmentPOJO {

    private long messageId;
    private String attachmentGuid;
    private String filePath;
    private String mimeType;
    private String appAssignedHash;
    private SyncState syncState;
    private String serverMessageId;

    /**
     * Leaves messageId at 0 and every reference field, syncState included, at null until set.
     */
    public AttachmentPOJO() {
    }

    /**
     * Ignores any caller-supplied sync state: a new attachment always starts as
     * SyncState.UNSYNCED, and serverMessageId is stored as given.
     */
    public AttachmentPOJO(long messageId, String attachmentGuid, String filePath, String mimeType,
                          String appAssignedHash, String serverMessageId) {
        this.messageId = messageId;
        this.attachmentGuid = attachmentGuid;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.appAssignedHash = appAssignedHash;
        this.syncState = SyncState.UNSYNCED;
        this.serverMessageId = serverMessageId;
    }

    /**
     * Copies six fields from the stored Attachment, with filePath taken from getFileUri and
     * syncState from getSyncStateEnum; serverMessageId is not copied and stays null until
     * setServerMessageId is called.
     */
    public static AttachmentPOJO getFromAttachment(Attachment attachment) {
        AttachmentPOJO pojo = new AttachmentPOJO();
        pojo.messageId = attachment.getMessageId();
        pojo.attachmentGuid = attachment.getGuid();
        pojo.filePath = attachment.getFileUri();
        pojo.mimeType = attachment.getMimeType();
        pojo.appAssignedHash = attachment.getAppAssignedHash();
        pojo.syncState = attachment.getSyncStateEnum();

        return pojo;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getAttachmentGuid() {
        return attachmentGuid;
    }

    public void setAttachmentGuid(String attachmentGuid) {
        this.attachmentGuid = attachmentGuid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getAppAssignedHash() {
        return appAssignedHash;
    }

    public void setAppAssignedHash(String appAssignedHash) {
        this.appAssignedHash = appAssignedHash;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getServerMessageId() {
        return this.serverMessageId;
    }
}
