/*
 * Sends an account settings change to the server and keeps the parsed reply. run builds an
 * AccountConfigRequest from the new values and posts it through the inherited httpsOperation. It
 * then reads the inherited httpsStatusCode and responseData. The getters have a response to read
 * only after run reports success, and non-OK codes become a failure message through
 * returnCodeToString.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.AccountConfigRequestProto;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

public class UpdateAccountOperation extends GFOperation {
	private final User user;
	private final String newDisplayName;
	/**
	 * Zero or negative means the retention time is left out of the request entirely.
	 */
	private final int retentionTimeHours;
	private AccountResponseProto.AccountResponse response;

	public UpdateAccountOperation(User user, String newDisplayName,
	                              int retentionTimeHours) {
		this.user = user;
		this.newDisplayName = newDisplayName;
		this.retentionTimeHours = retentionTimeHours;
	}

	@Override
	public void run() {
		//create request
		AccountConfigRequestProto.AccountConfigRequest.Builder accountConfigRequestBuilder =
				AccountConfigRequestProto.AccountConfigRequest.newBuilder();
		//add display name if it has changed
		if (newDisplayName != null) {
			// A null newDisplayName leaves this field unset, so the server receives no display
			// name change.
			accountConfigRequestBuilder.setDisplayName(newDisplayName);
		}
		//add retention time if it has changed
		if (retentionTimeHours > 0) {
			accountConfigRequestBuilder.setMessageRetentionTime(retentionTimeHours);
		}
		AccountConfigRequestProto.AccountConfigRequest accountConfigRequest =
				accountConfigRequestBuilder.build();
		//turn into byte[]
		byte[] blobToSend = accountConfigRequest.toByteArray();
		//send request
		httpsOperation(this.user, "POST",
				verifyContactUrlWithAccountId(this.user.getAccountId()), blobToSend);
		//handle errors
		if (httpsStatusCode == OK) {
			try {
				// Runs only for an OK status; a reply that fails to parse becomes a failure and
				// returns before setSuccess, leaving response null.
				response = AccountResponseProto.AccountResponse.parseFrom(responseData);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				setFailure(getString(R.string.gpb_exception));
				return;
			}
			//set success
			setSuccess();
		} else {
			setFailure(returnCodeToString(httpsStatusCode));
		}
	}

	@Override
	protected String returnCodeToString(int errorCode) {
		String string;
		switch (errorCode) {
			case BAD_REQUEST:
				string = getString(R.string.bad_request);
				break;
			default:
				string = super.returnCodeToString(errorCode);
				break;
		}
		return string;
	}

	/**
	 * Like each getter below, this reads response, which is assigned only when run parsed an OK
	 * reply, so call these only after success; absent optional fields come back as null.
	 */
	public String getAccountId() {
		return response.hasAccountId() ? response.getAccountId() : null;
	}

	public String getUserName() {
		return response.hasUsername() ? response.getUsername() : null;
	}

	public String getGuid() {
		return response.hasGuid() ? response.getGuid() : null;
	}

	public byte[] getPublicKeyBlock() {
		// toByteArray gives the caller its own copy of the key block bytes.
		return response.hasPublicKeyBlock() ? response.getPublicKeyBlock().toByteArray() : null;
	}

	public String getReturnedDisplayName() {
		return response.hasDisplayName() ? response.getDisplayName() : null;
	}

	public Integer getReturnedRetentionTime() {
		return response.hasMessageRetentionTime() ? response.getMessageRetentionTime() : null;
	}
}
