package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.KeyRequestProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.HttpURLConnection;

/**
 * Register's a user's public keys with the cyphr protocol
 */

public class RegisterPublicKeyOperation extends GFOperation {
    /* Initializers */
    private final String publicKey;
    private final User user;
    /* outputs */
    private String receivedGuid;

    /**
     * @param publicKey The inputted public key.
     * @param user The user to associate with the public key.
     */
    public RegisterPublicKeyOperation(String publicKey, User user) {
        this.publicKey = publicKey;
        this.user = user;
    }

    @Override
    public void run() {
        // first we make a [AccountKeyBlock] by adding our encryptionKey
        GenericBlockProto.AccountKeyBlock.Builder accountKeyBlockBuilder =
                GenericBlockProto.AccountKeyBlock.newBuilder();
        // getBytes uses the platform default charset, which is UTF-8 on Android. This matches the
        // utf-8 decoding in the retrieve operations.
        accountKeyBlockBuilder.setEncryptionKey(ByteString.copyFrom(publicKey.getBytes()));
        GenericBlockProto.AccountKeyBlock accountKeyBlock = accountKeyBlockBuilder.build();

        // with the [accountKeyBlock] we can make a request to associate the set of public key with
        // the service.
        KeyRequestProto.KeyRequest.Builder keyRequestBuilder = KeyRequestProto.KeyRequest
                .newBuilder();
        // The key request carries the serialized AccountKeyBlock as bytes, not as a nested
        // message.
        keyRequestBuilder.setPublicKeyBlock(accountKeyBlock.toByteString());
        KeyRequestProto.KeyRequest keyRequest = keyRequestBuilder.build();
        byte[] sendBlob = keyRequest.toByteArray();

        //fires off the call
        httpsOperation(user, "POST", registerPublicKeyUrl(user.getAccountId()), sendBlob);

        // handle returns
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            KeyRequestProto.KeyResponse response;
            try {
                // The returned block is compared byte for byte with the serialized block that was
                // sent. The same key encoded with different bytes would not match.
                response = KeyRequestProto.KeyResponse.parseFrom(responseData);
                // as a safety we compare the returned key to the initial key to be submitted
                // but for all intents and purposes the returned key IS the key.
                if (!accountKeyBlock.toByteString().equals(response.getPublicKeyBlock())) {
                    // The guid is not read when the blocks differ.
                    this.setFailure(R.string.key_registration_no_public_key_back);
                    return;
                }
                // The guid is kept only after the returned key block matches.
                receivedGuid = response.getGuid();
            } catch (InvalidProtocolBufferException e) {
                this.setFailure(e.getMessage());
                e.printStackTrace();
                return;
            }
            this.setSuccess();
        } else {
            this.setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Returns the specific message of the error code.
     *
     * @param statusCode The inputted error code to convert.
     */
    @Override
    protected String returnCodeToString(int statusCode) {
        // Only 400 has a message specific to this request. All other codes go to the base class.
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
     * @return The guid the server returned for the registered key.
     */
    public String getReceivedGuid() {
        return receivedGuid;
    }

}
