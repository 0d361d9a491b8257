package com.rallerex.cyphr.bus;

/**
 * \brief Event for notification of success after a bug report is complete.
 */
public class BugReportSuccessEvent {
}
