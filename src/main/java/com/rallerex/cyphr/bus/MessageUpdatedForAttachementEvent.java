package com.rallerex.cyphr.bus;

import android.support.annotation.Nullable;

/**
 * Event emitted when a message with attachments in a conversation has been updated
 */
public class MessageUpdatedForAttachementEvent {

    /**
     * Boxed so it can be null, unlike the primitive conversation id, which always holds a value.
     */
    private final Long mMessageId;
    private final long mConversationId;

    public MessageUpdatedForAttachementEvent(final Long messageId, final long conversationId) {
        mMessageId = messageId;
        mConversationId = conversationId;
    }

    public @Nullable Long getMessageId() {
        return mMessageId;
    }

    public long getConversationId() {
        return mConversationId;
    }
}
