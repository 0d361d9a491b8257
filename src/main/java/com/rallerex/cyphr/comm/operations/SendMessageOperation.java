/*
 * Builds the payload for a text message. The MessageBlock holds the text, the app-assigned guid
 * when one is set, and one child per attachment with that attachment's guid and content header.
 * The file bodies are not included here; they travel in separate attachment payloads, which point
 * back through their parent guid.
 */
package com.rallerex.cyphr.comm.operations;

import android.text.TextUtils;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;

import java.util.List;

public class SendMessageOperation extends SendMessageAbstractOperation {
    private static final String TAG = "SendMessageOp";

    private final Message message;

    public SendMessageOperation(User sender, Conversation conversation, Message message) {
        super(sender, conversation);
        this.message = message;
    }

    @Override protected ByteString generatePayload() {
        GenericBlockProto.MessageBlock.Builder messageBuilder = GenericBlockProto.MessageBlock.newBuilder();

        List<Attachment> attachments = message.getAttachments();

        // add text (body)
        String appAssignedGuid = message.getAppAssignedGuid();

        GFLog.log(TAG, "message payload, message id: " + appAssignedGuid);
        GFLog.log(TAG, "text: " + message.getText());
        messageBuilder.setBody(message.getText());

        // a message with attachments needs a GUID
        if (attachments != null && !attachments.isEmpty() && TextUtils.isEmpty(appAssignedGuid)) {
            throw new IllegalStateException("GUID must be set");
        }
        // Without attachments the guid is optional and is left unset when empty.
        if (!TextUtils.isEmpty(appAssignedGuid)) {
            messageBuilder.setAppAssignedGuid(appAssignedGuid);
        }

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                GenericBlockProto.MessageBlock.Child.Builder childBuilder = GenericBlockProto.MessageBlock.Child.newBuilder();
                childBuilder.setChildGuid(attachment.getGuid());

                GenericBlockProto.ContentHeader header = generateContentHeader(attachment);
                // One empty or unreadable attachment file aborts the whole message, and no
                // children are sent.
                if (header == null) {
                    setFailure(R.string.attachment_file_doesnt_exist);
                    return null;
                }
                childBuilder.setHeader(header);

                messageBuilder.addChildren(childBuilder);
            }
        }

        GenericBlockProto.MessageBlock dahMessage = messageBuilder.build();

        return dahMessage.toByteString();
    }

    @Override protected GenericBlockProto.EnvelopeBlock.Type getPayloadType() {
        return GenericBlockProto.EnvelopeBlock.Type.MESSAGE;
    }

    @Override
    public String getAppAssignedHash() {
        // Hashes the message guid alone, while an attachment's hash appends its own guid, so a
        // message and its attachments send different hashes.
        return sha256(message.getAppAssignedGuid());
    }
    public static String getAppAssignedHash(String appAssignedGuid) {
        return sha256(appAssignedGuid);
    }
}
