/*
 * Requests a confirmation token: run() encodes the user's username, password and display name as a
 * protobuf ConfirmationRequest and POSTs it to tokenGenerationUrl(). A 200 records success, and
 * any other status records a failure whose message comes from the account-creation mapping below.
 * Callers read isSuccessful and getFailureReason after run() returns.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.ConfirmationRequestProto;
import com.rallerex.cyphr.model.User;

public class GenerateConfirmationTokenOperation extends GFOperation {

    private final User user;

    private static final String TAG = "Generate Confirmation Token Op";

    public GenerateConfirmationTokenOperation(User user) {
        this.user = user;
    }

    public void run() {
        byte[] blobToSend  = constructConfirmationRequestByteArray(user.getUserName(), user.getPassword(), user.getDisplayName());

        httpsOperation(user, POST, tokenGenerationUrl(), blobToSend);
        if (httpsStatusCode == OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }


    /**
     * Protobuf-generated setters throw NullPointerException for null values, so each of the three
     * values must be non-null.
     */
    private static byte[] constructConfirmationRequestByteArray(final String userName, final String password, String displayName) {
        ConfirmationRequestProto.ConfirmationRequest.Builder confirmationBuilder = ConfirmationRequestProto.ConfirmationRequest
                .newBuilder();

        ConfirmationRequestProto.ConfirmationRequest cRequest = confirmationBuilder.setUsername(userName)
                .setPassword(password).setDisplayName(displayName)
                .build();

        byte[] cRequestByteArray = cRequest.toByteArray();

        return cRequestByteArray;
    }

    /**
     * Statuses of 500 and above give the account-creation failure message. 400, 404 and 413 are
     * all reported as an incorrect email, and 403 as an existing account, which replaces the base
     * message for 403. Other codes such as 401, 412 or 0 fall back to the base mapping.
     */
    @Override
    protected String returnCodeToString(int inp) {
        String retVal;
        if (inp >= SERVER_ERROR)
            retVal = getString(R.string.createaccount_activity_failure_message);
        else {
            switch (inp) {
                case BAD_REQUEST:
                case NOT_FOUND:
                case REQUEST_ENTITY_TOO_LARGE:
                    retVal = getString(R.string.createaccount_activity_incorrect_email);
                    break;
                case FORBIDDEN:
                    retVal = getString(R.string.createaccount_activity_account_already_exists);
                    break;
                default:
                    retVal = super.returnCodeToString(inp);
                    break;
            }
        }

        return retVal;
    }
}
