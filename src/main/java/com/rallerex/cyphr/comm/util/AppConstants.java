/*
 * Shared constants: URI scheme names for content and file, a sender id, and a marker value of -1.
 */
package com.rallerex.cyphr.comm.util;

public class AppConstants {
	public static final String URI_SCHEME_CONTENT = "content";
	public static final String URI_SCHEME_FILE = "file";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final int DELETE_ON_DOWNLOAD = -1;
}
