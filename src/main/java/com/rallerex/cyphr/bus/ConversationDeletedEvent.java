package com.rallerex.cyphr.bus;

/**
 * Event emitted when a conversation has been deleted
 */
public class ConversationDeletedEvent {

    /**
     * Carries only the id, so subscribers match it against what they hold.
     */
    private final long mConversationId;

    /**
     * Constructor
     *
     * @param conversationId the id of the conversation that was deleted
     */
    public ConversationDeletedEvent(final long conversationId) {
        mConversationId = conversationId;
    }

    public long getConversationId() {
        return mConversationId;
    }
}
