package com.rallerex.cyphr.bus;

/**
 * Event emitted when a message in a conversation has been updated
 */
public class MessageUpdatedEvent {

    /**
     * Names the conversation only, not which message in it changed.
     */
    private final long mConversationId;

    public MessageUpdatedEvent(final long conversationId) {
        mConversationId = conversationId;
    }

    public long getConversationId() {
        return mConversationId;
    }

}
