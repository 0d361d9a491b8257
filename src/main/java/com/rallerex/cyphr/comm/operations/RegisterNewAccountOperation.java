/*
 * Creates an account on the server from the user's name, password and display name plus a
 * confirmation token. run serialises these into an AccountRequest protobuf, POSTs it through the
 * inherited httpsOperation, and on HTTP 200 reads the account id and user name from the
 * AccountResponse. Other status codes become failure messages through returnCodeToString, which
 * maps 400, 401 and 403 to specific messages and defers the rest to the parent. A response that
 * fails to parse is only printed: the operation still succeeds and both getters then return null.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.AccountRequestProto;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.HttpURLConnection;

/**
 * Creates an account for the user, using the given confirmation token.
 * The server answers FORBIDDEN when the account may not be created.
 */

public class RegisterNewAccountOperation extends GFOperation {
    private static final String TAG = "Register a New Account Op";
    /**
     * Supplies the name, password and display name sent in the request, and is passed to
     * httpsOperation.
     */
    private final User user;
    private final String confirmationToken;
    /**
     * Filled only from a parsed HTTP 200 response.
     */
    private String accountID;
    private String userName;


    /**
     * Builds the operation for the given user and confirmation token.
     */
    public RegisterNewAccountOperation(User user, String confirmationToken) {
        this.user = user;
        this.confirmationToken = confirmationToken;
    }

    @Override
    public void run() {
        // blob is proto assembled into a byte array
        byte[] blobToSend = constructAccountRequestByteArray(
                user.getUserName(),
                user.getPassword(),
                confirmationToken,
                user.getDisplayName()
        );

        // After this call httpsStatusCode and responseData hold the server's answer, and both are
        // read below.
        httpsOperation(user, "POST", registerNewAccountUrl(), blobToSend);
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            AccountResponseProto.AccountResponse response;
            try {
                response = AccountResponseProto.AccountResponse.parseFrom(responseData);
                accountID = response.getAccountId();
                userName = response.getUsername();
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            // Reached even when the parse above threw, leaving accountID and userName null.
            this.setSuccess();
        } else {
            this.setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Generated protobuf setters reject null, so a null user field or token throws here before any
     * request is sent.
     */
    private static byte[] constructAccountRequestByteArray(
            String userName, String password, String confirmationToken, String displayName) {
        AccountRequestProto.AccountRequest.Builder accountRequestBuilder =
                AccountRequestProto.AccountRequest.newBuilder();
        AccountRequestProto.AccountRequest accountRequest = accountRequestBuilder
                .setUsername(userName)
                .setPassword(password)
                .setConfirmationToken(confirmationToken)
                .setDisplayName(displayName)
                .build();
        byte[] accountReqeustByteArray = accountRequest.toByteArray();

        return accountReqeustByteArray;
    }

    /**
     * Returns the specific message for the https status code following the restful API.
     */
    @Override
    protected String returnCodeToString(int statusCode) {
        // 403 means the server refused to create the account; 401 maps to the missing-username
        // message.
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                return getString(R.string.bad_request);
            }
            case HttpURLConnection.HTTP_FORBIDDEN: {
                return getString(R.string.forbidden_create_account);
            }
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                return getString(R.string.no_username);
            }
            default: {
                return super.returnCodeToString(statusCode);
            }
        }
    }

    /**
     * Return accountID
     */
    public String getAccountID() {
        // Null until a 200 response parses.
        return accountID;
    }

    /**
     * Return userName
     */
    public String getUserName() {
        return userName;
    }

}
