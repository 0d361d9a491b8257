/*
 * Deletes a set of messages on the server. run wraps each non-null id in a MessageDeleteRequest
 * message entry and sends the request bytes with a DELETE to the messages URL of the user's
 * account. A 200 maps to success, and other codes go through the parent's returnCodeToString.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.comm.models.gpb.MessageDeleteRequestProto.MessageDeleteRequest;
import com.rallerex.cyphr.comm.models.gpb.MessageDeleteRequestProto.MessageDeleteRequest.Message;
import com.rallerex.cyphr.model.User;

import java.util.ArrayList;
import java.util.List;

public class DeleteConversationOperation extends GFOperation {
    private final User user;
    private final List<String> messageIds;

    /**
     * This operation is responsible for deleting the conversation with the other party.
     *
     * @param user
     * @param messageIds
     */
    public DeleteConversationOperation(User user, List<String> messageIds) {
        this.user = user;
        this.messageIds = messageIds;
    }

    @Override
    public void run() {
        // build the protobufs request
        MessageDeleteRequest.Builder messageDelRequestBuilder = MessageDeleteRequest.newBuilder();

        List<Message> messageList = new ArrayList<>();

        // messageIds itself must not be null, or this loop throws.
        for (String messageId : messageIds) {
            // Null ids are skipped, so [a, null, b] yields two entries; duplicates are kept, and
            // an empty or all-null list still sends a request with no entries.
            if (messageId != null) {
                Message.Builder messageBuilder = Message.newBuilder();
                messageBuilder.setMessageId(messageId);
                messageList.add(messageBuilder.build());
            }
        }

        messageDelRequestBuilder.addAllMessages(messageList);

        MessageDeleteRequest messageDeleteRequest = messageDelRequestBuilder.build();

        byte[] blobToSend = messageDeleteRequest.toByteArray();

        httpsOperation(user, DELETE, fetchMessageIdsUrl(user.getAccountId()), blobToSend);

        if (httpsStatusCode == HTTP_STATUS_CODE_200_OK) {
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }
}
