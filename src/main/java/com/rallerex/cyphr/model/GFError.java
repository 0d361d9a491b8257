/*
 * Describes a failed operation as a serializable value. It holds a GFErrorID naming what failed,
 * an optional human-readable reason and optional extra strings giving context. Callers build it
 * with either constructor and read it back through the getters, and only the reason can be changed
 * afterwards.
 */
package com.rallerex.cyphr.model;

import java.io.Serializable;

public class GFError implements Serializable {
	public static final String DO_NOT_RESEND = "dontresend";

	/**
	 * Each constant names one operation or condition that can fail.
	 */
	public enum GFErrorID {
		APP_OUT_OF_DATE,

		MESSAGE_SEND_ERROR,
		MESSAGE_SEND_OLD_CONTACT_KEY_ERROR,
		MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR,
		MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR_BATCH,
		MESSAGE_FETCH_DECRYPTION_ERROR,
		MESSAGE_ACKNOLEDGEMENT_ERROR,

		USER_AUTH_ERROR,
		USER_UPDATE_ACCOUNT_ERROR,
		USER_DELETE_PUSH_TOKEN_ERROR,
		MESSAGE_FETCH_IDS_ERROR,
		MESSAGE_FETCH_ERROR,
		USER_GENERATE_CONFIRMATION_TOKEN_ERROR,
		USER_GENERATE_KEY_PAIR_ERROR,
		CONTACT_GET_BY_ID_ERROR,
		CONTACT_GET_BY_EMAIL_ERROR,
		ATTACHMENT_PARSE_ERROR,
		ATTACHMENT_PREPARE_FOR_SEND_ERROR,
		USER_REGISTER_ACCOUNT_ERROR,
		USER_REGISTER_PUBLIC_KEY_ERROR,
		USER_REGISTER_PUSH_TOKEN_ERROR,
		USER_RETRIEVE_PUBLIC_KEY_ERROR,
		CONTACT_RETRIEVE_PUBLIC_KEY_ERROR,
		SAVE_ATTACHMENT_ERROR,
		ATTACHMENT_SEND_ERROR,
		ATTACHMENT_SEND_COPY_FILEPATH_ERROR,
		ATTACHMENT_SEND_ABORTED_ERROR,
		ATTACHMENT_UPDATE_ERROR,
		INVITATION_SEND_ERROR,
		MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR,
		ATTCHMENT_SEND_DOESNT_EXIST,
		USER_UPLOAD_PRIVATE_KEY_ERROR,
		USER_DECRYPT_KEY_ERROR,
		USER_LOG_OUT_ERROR,
		USER_ACCOUNT_SYNC_ERROR,
		USER_BUG_REPORT_ERROR,
		USER_CONTACT_SUPPORT_ERROR,
		USER_REQUEST_WEBPANEL_ERROR,
		SINGLE_DEVICE_CONTACT_LOGGED_OUT_ERROR
	}

	private GFErrorID errorId;
	private String[] relevantDataStrings;
	private String failureReason;


	/**
	 * Leaves both the reason and the extra data null.
	 */
	public GFError(GFErrorID errorId) {
		this.errorId = errorId;
	}
	/**
	 * With no trailing arguments, relevantData is an empty array rather than null; the array
	 * passed in is stored as is, not copied.
	 */
	public GFError(GFErrorID errorId, String failureReason, String... relevantData) {
		this.errorId = errorId;
		this.relevantDataStrings = relevantData;
		this.failureReason = failureReason;

	}

	public GFErrorID getErrorId(){
		return errorId;
	}

	public String[] getRelevantData(){
		return relevantDataStrings;
	}

	public String getFailureReason() {
		return failureReason;
	}

	/**
	 * Lets a reason be attached after construction, for example to an error made with the
	 * one-argument constructor.
	 */
	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}
}
