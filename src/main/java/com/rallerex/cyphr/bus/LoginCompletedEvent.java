package com.rallerex.cyphr.bus;

/**
 * Event emitted when login has completed
 */
public class LoginCompletedEvent {
}
