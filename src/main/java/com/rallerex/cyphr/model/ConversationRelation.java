/*
 * Holds one link row between a contact and a conversation, given by their ids. All three fields
 * are nullable Longs, and ConversationRelationDao stores them in CONVERSATION_RELATION. The class
 * has no session hook, so it cannot delete or update itself.
 */
package com.rallerex.cyphr.model;


public class ConversationRelation {

    private Long id;
    private Long contactID;
    private Long conversationId;

    public ConversationRelation() {
    }

    public ConversationRelation(Long id, Long contactID, Long conversationId) {
        this.id = id;
        this.contactID = contactID;
        this.conversationId = conversationId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getContactID() {
        return contactID;
    }

    public void setContactID(Long contactID) {
        this.contactID = contactID;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

}
