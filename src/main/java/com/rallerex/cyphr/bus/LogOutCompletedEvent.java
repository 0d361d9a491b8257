package com.rallerex.cyphr.bus;

/**
 * Event emitted when the log out process has completed
 */
public class LogOutCompletedEvent {
}
