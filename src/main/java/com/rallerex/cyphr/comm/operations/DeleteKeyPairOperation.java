/*
 * Deletes the user's current key pair on the server by sending a DELETE with no body to the key
 * pair URL built from the account id and the current key's guid. A 200 is success, and other codes
 * become messages through returnCodeToString.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.model.User;

/**
 * This operation takes the following arguments:
 * none
 * <p/>
 * This operation does not generate a result
 */
public class DeleteKeyPairOperation extends GFOperation {

    private final User user;

    public DeleteKeyPairOperation(User user) {
        this.user = user;
    }

    @Override
    public void run() {
        // If getCurrentKey returns null, this throws NullPointerException before any request is
        // made.
        httpsOperation(user, DELETE, updateKeyPairUrl(user.getAccountId(), user.getCurrentKey().getGuid()), null);

        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Same mapping as receipt acknowledgement: 500 and above, 400 and 412 get fixed strings, and
     * the rest get the generic error.
     */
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
