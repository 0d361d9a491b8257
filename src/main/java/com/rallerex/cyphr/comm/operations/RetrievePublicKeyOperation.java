package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.KeyRequestProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Retrieves the public key from the server for the given account or guid.
 */

public class RetrievePublicKeyOperation extends GFOperation {
    /* Error Codes */
    /**
     * Account is valid but missing key information.
     */
    private static final int MISSING_INFO = 404;

    /* Initializers */
    private final User user;

    /* The request URL */
    private final String url;

    /* Receives ReceivedKey from a KeyRequest response */
    private String receivedKey;

    /* Receives receivedGuid from a KeyRequest response */
    private String receivedGuid;


    /**
     * Builds the request for the public key of the given account.
     *
     * @param user      User the request is made as.
     * @param accountId The account whose public key is retrieved.
     */
    public RetrievePublicKeyOperation(User user, String accountId) {
        // The URL is fixed at construction, so the two constructors differ only in which URL run
        // requests.
        this.user = user;
        url = keyRetrievalUrl(accountId);
    }

    /**
     * Builds the request for the public key with the given guid.
     *
     * @param user User the request is made as.
     * @param from Account associated with the public key.
     * @param guid The guid of the public key that is needed.
     */
    public RetrievePublicKeyOperation(User user, String from, String guid) {
        this.user = user;
        url = keyRetrievalGuidUrl(from, guid);
    }

    @Override
    public void run() {
        //fires off the call
        httpsOperation(user, "GET", url, null);
        // Both fields are set only after both parses succeed. A parse error fails the operation.
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            KeyRequestProto.KeyResponse response;
            try {
                response = KeyRequestProto.KeyResponse.parseFrom(responseData);
                // Two layers are parsed: the KeyResponse, then its publicKeyBlock as an
                // AccountKeyBlock.
                GenericBlockProto.AccountKeyBlock keyResponse =
                        GenericBlockProto.AccountKeyBlock.parseFrom(response.getPublicKeyBlock());
                receivedGuid = response.getGuid();
                // Java always supports UTF-8, so the UnsupportedEncodingException branch is not
                // reached in practice.
                receivedKey = keyResponse.getEncryptionKey().toString("utf-8");
            } catch (InvalidProtocolBufferException e) {
                this.setFailure(R.string.gfoperation_protocol_buffer_exception);
                e.printStackTrace();
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.setSuccess();
        } else {
            this.setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Maps the https status code to the error message for this request.
     *
     * @param statusCode Which http status code, we have received, and what it specifically
     *                   means to this request.
     */
    @Override
    protected String returnCodeToString(int statusCode) {
        // Here 400 means no public key exists for the guid, unlike the bad_request message in the
        // other operations.
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                return getString(R.string.no_public_key_for_guid);
            }
            // MISSING_INFO is 404: the account exists but has no key information.
            case MISSING_INFO: {
                return getString(R.string.missing_info);
            }
            default: {
                return super.returnCodeToString(statusCode);
            }
        }
    }

    /**
     * @return The guid of the retrieved public key.
     */
    public String getReceivedGuid() { return receivedGuid; }

    /**
     * @return The retrieved public key.
     */
    public String getReceivedKey() { return receivedKey; }

}
