/*
 * Sends an invitation to an email address: the address goes into an InvitationRequest protobuf,
 * which is POSTed for the sender's account id. The resulting HTTP status decides between success
 * and a failure message.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.InvitationRequestProto;
import com.rallerex.cyphr.model.User;

public class SendInvitationOperation extends GFOperation {

    final private User user;
    final private String email;

    /**
     * Only 200 counts as success; every other status goes through returnCodeToString to become a
     * failure message.
     */
    final private static int OK = 200;
    final private static int BadRequest = 400;
    final private static int Forbidden = 403;
    final private static int ServerError = 500;

    public SendInvitationOperation(User user, String invitedEmail) {
        this.user = user;
        email = invitedEmail;
    }

    @Override public void run() {
        InvitationRequestProto.InvitationRequest.Builder requestBuilder = InvitationRequestProto.InvitationRequest.newBuilder();
        requestBuilder.setRecipientEmail(email);

        InvitationRequestProto.InvitationRequest request = requestBuilder.build();
        byte[] blobToSend = request.toByteArray();

        // The status of this POST is read from httpsStatusCode right after the call.
        httpsOperation(user, "POST", invitationRegistrationURL(user.getAccountId()), blobToSend);
        if (httpsStatusCode == OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * 400 and 403 get invitation-specific messages, and every other code falls back to the
     * inherited mapping.
     */
    @Override protected String returnCodeToString(int errorCode) {
        String message;
        switch (errorCode) {
            case BadRequest:
                message = getString(R.string.missed_recipients_email);
                break;
            case Forbidden:
                message = getString(R.string.password_cannot_be_validated);
                break;
            default:
                message = super.returnCodeToString(errorCode);
                break;
        }
        return message;
    }
}
