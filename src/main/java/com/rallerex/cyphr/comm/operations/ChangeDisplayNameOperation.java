/*
 * Changes the user's display name on the server. run builds an AccountConfigRequest, POSTs it to
 * the URL built from the user's account id, and on a 200 response parses the returned
 * AccountResponse into fields the getters expose. The getters return null until a run has parsed a
 * response. The guid, public key block and returned display name also stay null when the response
 * omits them.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.AccountConfigRequestProto.AccountConfigRequest;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto.AccountResponse;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

public class ChangeDisplayNameOperation extends GFOperation {

    private String accountId;
    private String userName;
    private String guid = null;
    private byte[] publicKeyBlock = null;
    private String returnedDisplayName = null;
    private final User user;
    private final String newDisplayName;

    public ChangeDisplayNameOperation(User user, String newDisplayName) {
        this.user = user;
        this.newDisplayName = newDisplayName;
    }

    @Override
    public void run() {

        AccountConfigRequest.Builder accountConfigRequestBuilder = AccountConfigRequest.newBuilder();
        // A null name leaves the field unset, so the request carries no display name at all.
        if (newDisplayName != null) {
            accountConfigRequestBuilder.setDisplayName(newDisplayName);
        }

        AccountConfigRequest accountConfigRequest = accountConfigRequestBuilder.build();

        byte[] blobToSend = accountConfigRequest.toByteArray();
        httpsOperation(user, POST, verifyContactUrlWithAccountId(user.getAccountId()), blobToSend);

        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {
            try {
                parseAccountResponse(responseData);
            } catch (InvalidProtocolBufferException e) {
                // A parse failure is only printed; success is still reported, and fields not yet
                // read stay null.
                e.printStackTrace();
            }
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    private void parseAccountResponse(byte[] returnGlob) throws InvalidProtocolBufferException {
        AccountResponse response = AccountResponse.parseFrom(returnGlob);
        // Account id and username are read without has checks, so an absent value gives the
        // protobuf field default rather than null.
        accountId = response.getAccountId();
        userName = response.getUsername();
        if (response.hasGuid()) {
            guid = response.getGuid();
        }
        if (response.hasPublicKeyBlock()) {
            // Copied out of the protobuf ByteString into a plain byte array.
            publicKeyBlock = response.getPublicKeyBlock().toByteArray();
        }
        if (response.hasDisplayName()) {
            returnedDisplayName = response.getDisplayName();
        }
    }

    /**
     * Logs every failing code, maps 400 to the missing-account-id message, and leaves all other
     * codes, server errors included, to the parent's mapping.
     */
    protected String returnCodeToString(int code) {
        String responseString;

        GFLog.log("serverError", code + "");
        switch (code) {
            case HTTP_STATUS_CODE_400_BAD_REQUEST:
                responseString = getString(R.string.missing_account_id);
                break;
            default:
                responseString = super.returnCodeToString(code);
                break;
        }

        return responseString;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getGuid() {
        return guid;
    }

    public byte[] getPublicKeyBlock() {
        return publicKeyBlock;
    }

    public String getReturnedDisplayName() {
        return returnedDisplayName;
    }
}
