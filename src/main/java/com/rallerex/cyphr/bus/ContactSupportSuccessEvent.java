package com.rallerex.cyphr.bus;

/**
 * \brief Event for notification of success after contact support is complete.
 */
public class ContactSupportSuccessEvent {
}
