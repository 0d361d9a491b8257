/*
 * Builds the payload for sending one file attachment of a message. The payload is an
 * AttachmentBlock holding the attachment guid, the parent message guid, a content header with the
 * file length, and the whole file read through the content resolver. The base class run() calls
 * generatePayload() while it builds the envelope and tags it as ATTACHMENT. It also sends
 * getAppAssignedHash() as client data.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.net.Uri;

import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;

public class SendAttachmentOperation extends SendMessageAbstractOperation {
    private static final String TAG = "SendMessageOp";

    private final Message message;
    private final Attachment attachment;

    public SendAttachmentOperation(User sender, Conversation conversation, Message message, Attachment attachment) {
        super(sender, conversation);
        this.message = message;
        this.attachment = attachment;
    }

    @Override protected ByteString generatePayload() {
        GenericBlockProto.AttachmentBlock.Builder messageBuilder = GenericBlockProto.AttachmentBlock.newBuilder();

        // first set the ids and header
        messageBuilder.setAppAssignedGuid(attachment.getGuid());
        messageBuilder.setParentGuid(message.getAppAssignedGuid());
        GenericBlockProto.ContentHeader header = generateContentHeader(attachment);
        // generateContentHeader has already called setFailure when the file is empty or its size
        // can't be read. Returning null makes the envelope and the send request null, so run()
        // reports the missing-file error.
        if (header == null) return null;
        messageBuilder.setHeader(header);

        Uri uri = Uri.parse(attachment.getFileUri());
        // The whole file is read into memory. If the read throws an IOException, this yields null,
        // and returning null makes run() fail as for a missing file.
        ByteString body = readFileToByteString(GFApplication.getInstance(), uri);
        if (body == null) return null;

        messageBuilder.setBody(body);

        GFLog.log(TAG, "attachment payload, message id: " + message.getMessageId());
        GFLog.log(TAG, "attachment id: " + attachment.getGuid());

        GenericBlockProto.AttachmentBlock dahMessage = messageBuilder.build();

        return dahMessage.toByteString();
    }

    @Override protected GenericBlockProto.EnvelopeBlock.Type getPayloadType() {
        return GenericBlockProto.EnvelopeBlock.Type.ATTACHMENT;
    }

    /**
     * Opens the URI through the content resolver and reads the stream to its end into one
     * ByteString. An IOException, including a file that can't be opened, prints the trace and
     * leaves the result null. Once the stream is opened, it is closed in every case.
     */
    private ByteString readFileToByteString(Context context, Uri uri) {
        ByteString bytes = null;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            bytes = ByteString.readFrom(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    @Override public String getAppAssignedHash() {
        // Joins the message guid and the attachment guid, so each attachment of a message gets its
        // own hash. For example, message guid "m1" and attachment guid "a1" hash "m1a1".
        return getAppAssignedHash(message.getAppAssignedGuid(), attachment.getGuid());
    }

    /**
     * Static, so the same hash can be computed from two guids without building an operation.
     */
    public static String getAppAssignedHash(String messageAppAssignedGuid, String attachmentAppAssignedGuid) {
        return sha256(messageAppAssignedGuid + attachmentAppAssignedGuid);
    }
}
