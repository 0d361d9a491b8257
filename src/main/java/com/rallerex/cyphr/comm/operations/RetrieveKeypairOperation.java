package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.KeyPairResponseProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Retrieves the given accounts key pairs
 */

public class RetrieveKeypairOperation extends GFOperation {
    /* Initializers */
    private final String accId;
    private final User user;
    /* server response stuff */
    private KeyPairResponseProto.KeyPairResponse response;

    /**
     * Retrieves the key pair of the given account from the server.
     */
    public RetrieveKeypairOperation(User user, String accountId) {
        // accId selects whose key pair is fetched, while user is the account the request is made
        // as.
        this.accId = accountId;
        this.user = user;
    }

    @Override
    public void run() {
        // A GET with no request body.
        httpsOperation(user, "GET", retrieveKeyPairUrl(accId), null);
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            try {
                // Every getter below reads response, so they need a successful run with a
                // parseable body.
                response = KeyPairResponseProto.KeyPairResponse.parseFrom(responseData);
            } catch (InvalidProtocolBufferException e) {
                this.setFailure(R.string.gfoperation_protocol_buffer_exception);
                e.printStackTrace();
                return;
            }
            this.setSuccess();
        } else {
            this.setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Maps the status code to an error message.
     *
     * @param statusCode The inputted error code.
     */
    @Override
    protected String returnCodeToString(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                return getString(R.string.bad_request);
            }
            default: {
                return super.returnCodeToString(statusCode);
            }
        }
    }

    /**
     * Returns the guid from the response.
     */
    public String getReceivedGuid() {
        // Requires response to have been parsed.
        return response.getGuid();
    }

    /**
     * Returns the encryption key of the encrypted private key block, or null if it can't be parsed.
     */
    public byte[] getReceivedPrivateKey() {
        byte[] receivedPrivateKey = null;
        try {
            // The encrypted private key block is itself a serialized AccountKeyBlock. Its raw
            // encryptionKey bytes are returned with no decoding or decryption here.
            receivedPrivateKey = GenericBlockProto.AccountKeyBlock.parseFrom(response.getEncryptedPrivateKeyBlock())
                    .getEncryptionKey().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return receivedPrivateKey;
    }

    /**
     * Returns the public key from the response, or null if it can't be parsed.
     */
    public String getReceivedPublicKey() {

        String publicKey = null;
        try {
            GenericBlockProto.AccountKeyBlock accountKeyBlock =
                    GenericBlockProto.AccountKeyBlock.parseFrom(response.getPublicKeyBlock());
            // Decoded as UTF-8, matching how RegisterPublicKeyOperation encodes the key.
            publicKey = accountKeyBlock.getEncryptionKey().toString("utf-8");
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return publicKey;
    }
}
