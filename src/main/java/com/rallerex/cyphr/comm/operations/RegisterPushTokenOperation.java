package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.PushTokenRequestProto;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;

import java.net.HttpURLConnection;

/**
 * Register's the user's pushtoken with the server, so that it knows how to contact them
 */
public class RegisterPushTokenOperation extends GFOperation {

    private final User user;
    private final String token;

    /**
     * Registers the given push token for the user.
     *
     * @param user  The user to associate the pushtoken with.
     * @param token The registration ID for the user.
     */
    public RegisterPushTokenOperation(User user, String token) {
        this.user = user;
        this.token = token;
    }

    @Override
    public void run() {
        // build the push token request for the Android platform
        PushTokenRequestProto.PushTokenRequest.Builder pushTokenRequestBuilder =
                PushTokenRequestProto.PushTokenRequest.newBuilder();
        // The token is sent as given, and the platform is always ANDROID.
        pushTokenRequestBuilder.setPushTokenId(token);
        pushTokenRequestBuilder.setPlatform(PushTokenRequestProto.PushTokenRequest.PlatformType.ANDROID);
        PushTokenRequestProto.PushTokenRequest pushTokenRequest = pushTokenRequestBuilder.build();
        byte[] blobToSend = pushTokenRequest.toByteArray();

        //fires off the call
        httpsOperation(user, "POST", pushTokenRegistrationURL(user.getAccountId()), blobToSend);
        GFLog.log("|||||||||||||||", httpsStatusCode + "   ");

        // handle returns
        if (httpsStatusCode == OK) {
            // Only an exact 200 counts as success; any other status, including other 2xx codes, is
            // a failure.
            this.setSuccess();

        } else {
            this.setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Returns the specific details of the error message.
     */
    @Override
    protected String returnCodeToString(int statusCode) {
        // Only 400 is mapped here; the rest use the base class messages.
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                return getString(R.string.bad_request);
            }
            default: {
                return super.returnCodeToString(statusCode);
            }
        }
    }
}
