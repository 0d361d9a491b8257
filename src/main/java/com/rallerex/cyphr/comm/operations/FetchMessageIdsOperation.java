/*
 * Lists the message IDs on the server for the user's account, either all of them or only those
 * after a given ID, depending on which constructor was used. run sends a GET through the inherited
 * httpsOperation and, on HTTP 200, decodes a protobuf MessageListResponse from responseData,
 * pairing each message id with the app-assigned hash from its optional client-data block. Callers
 * read the pairs through getMessages after run; a parse error or non-200 status records a failure
 * instead.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.MessageListResponseProto;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries server for list of message IDs.
 */
public class FetchMessageIdsOperation extends GFOperation {

    private final User user;
    /**
     * Stays null with the one-argument constructor, which makes run fetch the full list.
     */
    private String lastMessageId;
    /**
     * Filled in server order by run; entries added before a protobuf error stay in the list even
     * though the operation then fails.
     */
    List<MessageData> messages = new ArrayList<MessageData>();

    public FetchMessageIdsOperation(User user) {
        this.user = user;
    }

    public FetchMessageIdsOperation(User user, String lastMessageId) {
        this.user = user;
        this.lastMessageId = lastMessageId;
    }

    @Override
    public void run() {
        String url;
        if (lastMessageId == null) {
            // load all because we don't have a lastMessageId
            url = fetchMessageIdsUrl(user.getAccountId());
        } else {
            // only load the ones greater than the lastMessageId
            url = fetchSinceLastMessageIdsUrl(user.getAccountId(), lastMessageId);
        }
        httpsOperation(user, "GET", url, null);
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            try {
                MessageListResponseProto.MessageListResponse response = MessageListResponseProto.MessageListResponse.parseFrom(responseData);
                // The raw bytes are no longer needed once parsed, so the buffer is released for
                // collection.
                responseData = null;
                List<MessageListResponseProto.MessageListResponse.Message> fetchedMessages = response.getMessagesList();
                for (MessageListResponseProto.MessageListResponse.Message message : fetchedMessages) {
                    // Stays null when the message carries no client data.
                    String hash = null;
                    if (message.hasClientData()) {
                        // A malformed client-data block throws here and is handled by the same
                        // catch as the outer list parse.
                        GenericBlockProto.ClientDataBlock clientDataBlock = GenericBlockProto.ClientDataBlock.parseFrom(message.getClientData());
                        hash = clientDataBlock.getAppAssignedHash();
                    }
                    messages.add(new MessageData(message.getMessageId(), hash));
                    GFLog.log("attach", "message list item id: " + message.getMessageId() + " hash: " + hash);
                }
            } catch (InvalidProtocolBufferException e) {
                setFailure(R.string.gfoperation_protocol_buffer_exception);
                e.printStackTrace();
                return;
            }
            // Reached only after every message in the list has been parsed.
            setSuccess();
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
    }

    /**
     * Maps 403 to the access-restricted text and hands every other code to the inherited mapping.
     */
    @Override
    protected String returnCodeToString(int serverErrorCode) {
        String error = null;
        switch (serverErrorCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                error = getString(R.string.access_restricted);
                break;
            default:
                error = super.returnCodeToString(serverErrorCode);
                break;
        }
        return error;
    }

    public List<MessageData> getMessages() {
        return messages;
    }

    /**
     * Immutable pair of a message id and its app-assigned hash, the hash being null when the
     * server sent no client data.
     */
    public static class MessageData {
        public final String messageId;
        public final String appAssignedHash;

        public MessageData(String messageId, String appAssignedHash) {
            this.messageId = messageId;
            this.appAssignedHash = appAssignedHash;
        }
    }

}
