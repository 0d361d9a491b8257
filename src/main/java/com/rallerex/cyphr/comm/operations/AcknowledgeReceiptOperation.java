/*
 * Tells the server whether a received message's receipt is acknowledged. run builds a
 * MessageAckRequest protobuf holding the receipt flag and POSTs its bytes to the message's URL
 * under the user's account. It then turns the HTTP status into success or a readable failure
 * through returnCodeToString.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.MessageAckRequestProto.MessageAckRequest;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;

/**
 * This operation allows us to acknowledge the receipt of a message on the server.
 * <p/>
 */
public class AcknowledgeReceiptOperation extends GFOperation {

    /**
     * Boxed flag that is unboxed when set on the protobuf builder, so a null value throws
     * NullPointerException in run.
     */
    private final Boolean messageReceipt;

    private final User user;
    private final String messageId;

    public AcknowledgeReceiptOperation(User user, String messageId, Boolean messageReceipt) {
        this.user = user;
        this.messageReceipt = messageReceipt;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        GFLog.log("AckReq", "messageReceipt=" + messageReceipt + " messageId=" + messageId);

        // build the protobuf request...
        MessageAckRequest.Builder messageAckBuilder = MessageAckRequest.newBuilder();

        messageAckBuilder.setReceiptAcknowledged(messageReceipt);

        MessageAckRequest messageAckRequest = messageAckBuilder.build();
        byte[] blobToSend = messageAckRequest.toByteArray();

        httpsOperation(user, POST, fetchMessageUrl(user.getAccountId(), messageId), blobToSend);
        GFLog.log("AckReq", "satus code=" + httpsStatusCode);
        // Only 200 counts as success; any other status, including other 2xx codes, becomes a
        // failure message.
        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Codes of 500 and above all map to the server error, 400 and 412 get their own strings, and
     * anything else goes to getGenericServerError; for example 503 gives server_error and 404
     * gives the generic text.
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
