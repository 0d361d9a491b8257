/*
 * Holds a possibly null Conversation set at construction; getConversation returns that same
 * reference.
 */
package com.rallerex.cyphr.bus;

import android.support.annotation.Nullable;

import com.rallerex.cyphr.model.Conversation;

/**
 * Event emitted when a single-device contact has logged out
 */
public class SingleDeviceContactLoggedOutEvent {

    /**
     * Not copied, so later changes to this Conversation show through the event.
     */
    private final Conversation conversation;

    public SingleDeviceContactLoggedOutEvent(@Nullable final Conversation conversation) {
        this.conversation = conversation;
    }

    public @Nullable
    Conversation getConversation() {
        return conversation;
    }
}
