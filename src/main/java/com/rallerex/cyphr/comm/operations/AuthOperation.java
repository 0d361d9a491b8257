/*
 * Checks the user's credentials by sending a GET to the auth URL. On a 200 response it reads the
 * account id out of the AuthorizationResponse body, so getAccountId can return it after run.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.AuthResponseProto.AuthorizationResponse;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

public class AuthOperation extends GFOperation {

    private final User user;
    /**
     * Null until run sees a 200 response that parses.
     */
    private String accountId;

    public AuthOperation(User user) {
        this.user = user;
    }

    @Override
    public void run() {
        httpsOperation(user, GET, authUrl(), null);
        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {

            try {
                AuthorizationResponse authResponse = AuthorizationResponse.parseFrom(responseData);
                accountId = authResponse.getAccountId();
            } catch (InvalidProtocolBufferException e) {
                // A body that fails to parse is only printed: the operation still reports success,
                // with accountId left null.
                e.printStackTrace();
            }

            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * 500 and above gives the auth-specific server error, 401 asks for account confirmation, 403
     * and 404 both report incorrect credentials, and other codes fall back to the parent's
     * mapping.
     */
    protected String returnCodeToString(int code) {
        String responseString;

        if (code >= HTTP_STATUS_CODE_500_SERVER_ERROR) {
            responseString = getString(R.string.server_error_auth);
        } else {
            switch (code) {
                case HTTP_STATUS_CODE_401_UNAUTHORIZED:
                    responseString = getString(R.string.loginscreen_activity_confirmation_required);
                    break;
                case HTTP_STATUS_CODE_403_FORBIDDEN:
                case HTTP_STATUS_CODE_404_NOT_FOUND:
                    responseString = getString(R.string.loginscreen_activity_incorrect_credentials);
                    break;
                default:
                    responseString = super.returnCodeToString(code);
                    break;
            }
        }

        return responseString;
    }

    public String getAccountId() {
        return accountId;
    }
}
