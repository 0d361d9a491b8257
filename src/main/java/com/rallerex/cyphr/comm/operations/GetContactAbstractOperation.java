/*
 * Fetches one account with a GET request to a URL fixed at construction and decodes the protobuf
 * AccountResponse into fields that the getters return. The public key comes from a nested
 * AccountKeyBlock, whose encryption key is read as UTF-8. Optional fields stay null when they are
 * absent. The getters are only meaningful after run() has finished and isSuccessful() is true.
 * Subclasses supply the URL through the constructor.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

public class GetContactAbstractOperation extends GFOperation {

	private final User user;
	private static final int USER_NOT_FOUND = 404;
	private AccountResponseProto.AccountResponse response;
	private String accountID;
	private String userName;
	private String displayName;
	private String publicKey;
	private String guid;
	private Integer messageRetentiontime;
	private final String url;

	public GetContactAbstractOperation(final User user, final String url)
	{
		this.user = user;
		this.url = url;
	}

	public void run()
	{
		httpsOperation(user, GET, url, null);
		if(httpsStatusCode == OK) {
			// A parse failure is reported as a failure, and fields not yet assigned stay null.
			try { 
			    response = AccountResponseProto.AccountResponse.parseFrom(responseData);
				accountID = response.getAccountId();
				userName = response.getUsername();
				displayName = response.getDisplayName();

				if(response.hasPublicKeyBlock()) {
					// The key block arrives as bytes and is parsed as a second protobuf message; a
					// malformed block also ends in the parse-failure path.
					GenericBlockProto.AccountKeyBlock accountKeyBlock = GenericBlockProto.AccountKeyBlock.parseFrom(response.getPublicKeyBlock());
					publicKey = accountKeyBlock.getEncryptionKey().toStringUtf8();
				}
				if (response.hasGuid())
					guid = response.getGuid();

				// The retention time is kept as an Integer, so it stays null when absent and
				// callers can tell a missing value from zero.
				if(response.hasMessageRetentionTime()) {
					messageRetentiontime = response.getMessageRetentionTime();
				}
			} catch (InvalidProtocolBufferException e) {
				setFailure(R.string.gfoperation_protocol_buffer_exception);
				e.printStackTrace();
				return;
			}

			setSuccess();
		} else {
			setFailure(returnCodeToString(httpsStatusCode));
		}
	}

	/**
	 * 400 gets its own message and 404 is reported as an unknown username; every other code,
	 * including 401, goes to the base mapping.
	 */
	@Override
	protected String returnCodeToString(int inp) {
		String retVal;

		switch (inp) {
		case BAD_REQUEST:
			retVal = getString(R.string.bad_request);
			break;
		case USER_NOT_FOUND:
			retVal = getString(R.string.no_username);
			break;
		default:
			retVal = super.returnCodeToString(inp);
			break;
		}

		return retVal;
	}

	public String getAccountID() {
		return accountID;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() { return displayName; }

	public String getGuid() {
		return guid;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public Integer getMessageRetentionTime() { return messageRetentiontime; }
}
