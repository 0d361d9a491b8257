package com.rallerex.cyphr.bus;

/**
 * Event emitted when a message has been read
 */
public class MessageReadEvent {

}
