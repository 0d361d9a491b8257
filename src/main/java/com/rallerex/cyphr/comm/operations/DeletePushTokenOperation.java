/*
 * Unregisters a push token by sending a DELETE with no body to the account's push token URL, with
 * the token appended as the last path segment. A 200 is success, and other codes become messages
 * through the overridden returnCodeToString.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.PushTokenRequestProto.PushTokenRequest;
import com.rallerex.cyphr.model.User;

/**
 * This operation sends a DELETE for the given push token, so this device
 * no longer receives push notifications.
 * <p/>
 */
public class DeletePushTokenOperation extends GFOperation {
    private final User user;
    private final String token;

    public DeletePushTokenOperation(User user, String token) {
        this.user = user;
        this.token = token;
    }

    @Override
    public void run() {

        PushTokenRequest.Builder pushTokenRequestBuilder = PushTokenRequest.newBuilder();

        pushTokenRequestBuilder.setPushTokenId(token);
        pushTokenRequestBuilder.setPlatform(PushTokenRequest.PlatformType.ANDROID);

        // The token is concatenated as is, so for token abc the request goes to the registration
        // URL followed by /abc, with no encoding of special characters.
        httpsOperation(user, DELETE, pushTokenRegistrationURL(user.getAccountId()) + "/" + token, null);

        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    @Override
    protected String returnCodeToString(int code) {
        String responseString;

        if (code >= HTTP_STATUS_CODE_500_SERVER_ERROR) {
            responseString = getString(R.string.server_error);
        } else {
            switch (code) {
                case HTTP_STATUS_CODE_400_BAD_REQUEST:
                    responseString = getString(R.string.bad_request);
                    break;
                case HTTP_STATUS_CODE_412_PRECONDITION_FAILED:
                    responseString = getString(R.string.app_out_of_date);
                    break;
                default:
                    responseString = getGenericServerError(code);
                    break;
            }
        }

        return responseString;
    }
}
