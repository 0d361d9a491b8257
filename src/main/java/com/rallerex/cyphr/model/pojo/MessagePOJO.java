/*
 * Carries one message's data as a plain mutable object: its text, time, the Contact it belongs to,
 * an app-assigned guid and hash, sync state, a string message id and an unverified flag. The
 * eight-argument constructor stores every value as given, and each field can then be read and
 * replaced through its getter and setter.
 */
package com.rallerex.cyphr.model.pojo;

import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.SyncState;

import java.util.Date;

public class MessagePOJO {

    private String text;
    private Date time;
    private Contact contact;
    private String appAssignedGuid;
    private String appAssignedHash;
    private SyncState syncState;
    private String messageId;
    /**
     * Boxed, so besides true and false it can hold null, which is also its value after the
     * no-argument constructor.
     */
    private Boolean unverified;

    public MessagePOJO() {
    }

    /**
     * Takes appAssignedHash as its last argument even though the field is declared earlier; unlike
     * AttachmentPOJO, the sync state comes from the caller.
     */
    public MessagePOJO(String text, Date time, Contact contact, String appAssignedGuid,
                       SyncState syncState, String messageId, Boolean unverified,
                       String appAssignedHash) {
        this.text = text;
        // The Date reference is stored as given, so later changes to that Date object also show
        // through getTime.
        this.time = time;
        this.contact = contact;
        this.appAssignedGuid = appAssignedGuid;
        this.appAssignedHash = appAssignedHash;
        this.syncState = syncState;
        this.messageId = messageId;
        this.unverified = unverified;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Contact getContact() {
        return contact;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getAppAssignedGuid() {
        return appAssignedGuid;
    }

    public void setAppAssignedGuid(String appAssignedGuid) {
        this.appAssignedGuid = appAssignedGuid;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    /**
     * Returns the boxed value and may return null, so unboxing it to boolean throws a
     * NullPointerException when the flag was never set.
     */
    public Boolean isUnverified() {
        return unverified;
    }

    public void setUnverified(Boolean unverified) {
        this.unverified = unverified;
    }

    public void setAppAssignedHash(String appAssignedHash) {
        this.appAssignedHash = appAssignedHash;
    }

    public String getAppAssignedHash() {
        return appAssignedHash;
    }
}
