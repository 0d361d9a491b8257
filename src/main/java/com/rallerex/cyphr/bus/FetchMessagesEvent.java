package com.rallerex.cyphr.bus;

/**
 * Event emitted while we are doing our fetch operation to keep the user informed about how long
 * it is going to take.
 */
public class FetchMessagesEvent {

    /**
     * Progress pair, e.g. message 3 of 10; values are stored unchecked, so total may be zero.
     */
    private final int currentMessage;
    private final int totalMessages;

    public FetchMessagesEvent(final int currentMessage, final int totalMessages) {
        this.currentMessage = currentMessage;
        this.totalMessages = totalMessages;
    }

    public int getCurrentMessage() {
        return currentMessage;
    }

    public int getTotalMessages() {
        return totalMessages;
    }
}
