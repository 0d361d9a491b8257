/*
 * Common flow for sending an encrypted message or attachment. A fresh random symmetric key, IV and
 * id are made, and the key and IV are encrypted into a key block for each conversation contact and
 * one for the sender. A signed envelope wrapping the subclass payload is then symmetric-encrypted
 * into the message block and POSTed to /message/new. Subclasses supply the payload bytes, its
 * envelope type and the hash sent as client data. A contact without a key sets 417 before anything
 * is sent, and a null payload gives a missing-file failure. On success the server's message id is
 * kept.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.MessageSendResponseProto;
import com.rallerex.cyphr.comm.models.gpb.SendMessageProto;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SendMessageAbstractOperation extends GFOperation {
    /**
     * These codes come back from the server, and 417 is also set locally when a contact has no
     * key; returnCodeToString maps them to messages.
     */
    private static final int CONFLICT = 409;
    private static final int NO_KEYS_FOR_USER = 417;

    private static final int NO_RECIPIENT = 404;

    private static final String TAG = "SendMessageOp";

    private final User user;
    /**
     * Taken from the conversation once, in the constructor. The same list drives both the
     * recipient key blocks and the envelope recipient ids, so the two follow the same order.
     */
    private final List<Contact> recipients;
    private final Conversation conversation;

    private MessageSendResponseProto.MessageSendResponse sendResponse;
    private String messageIdFromServer;

    public SendMessageAbstractOperation(User sender, Conversation conversation) {
        user = sender;
        this.conversation = conversation;
        recipients = this.conversation.getContacts();
    }

    @Override public void run() {
        Keypair senderKeys = user.getCurrentKey();
        // The private key, the key guid and the public key all come from the sender's current key
        // pair.
        SendMessageProto.MessageSendRequest sendRequest = constructMessageSendRequest(senderKeys.getPrivateKey(),
                senderKeys.getGuid(),
                user.getAccountId(),
                user.getCurrentKey().getPublicKey());

        // constructMessageSendRequest stores 417 in httpsStatusCode when a contact lacks a public
        // key. Checking this before the null request makes that case report the no-keys message
        // instead of the missing-file one.
        if (httpsStatusCode != 0) {
            // failed while collecting keys
            connectionTime = new Date();
            setFailure(returnCodeToString(httpsStatusCode));
        }
        else if (sendRequest == null) {
            // A null request without a status code means the payload couldn't be built, because an
            // attachment file was empty or unreadable.
            setFailure(getString(R.string.attachment_file_doesnt_exist));
        }
        else {
            byte[] blob = sendRequest.toByteArray();

            httpsOperation(user, "POST", getUrlBase() + "/message/new", blob);
            if (httpsStatusCode == OK) {
                GFLog.log(TAG, "message sent successfully");
                try {
                    // responseData holds the body returned by the POST. If it fails to parse, the
                    // trace is printed and messageIdFromServer stays null.
                    MessageSendResponseProto.MessageSendResponse sendResponse = MessageSendResponseProto.MessageSendResponse.parseFrom(responseData);
                    messageIdFromServer = sendResponse.getMessageId();
                }
                catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                // Success is set whether or not the response parsed.
                setSuccess();
            }
            else {
                setFailure(returnCodeToString(httpsStatusCode));

            }
        }
    }

    /**
     * The recipients and the sender all share one symmetric key, IV and random id, so one
     * encrypted envelope serves everyone and only the per-person key blocks differ. Returns null
     * when any contact lacks a current key or public key (after setting 417), or when the payload
     * can't be made.
     */
    private SendMessageProto.MessageSendRequest constructMessageSendRequest(String sendingIdentityPrivateKey, String senderGUID, String senderID, String senderPublicKey) {

        byte[] symmetricKey = getRandomSymmetricKey();
        byte[] symmetricIv = getRandomSymmetricIv();

        byte[] randomIdData = getRandomID();

        ArrayList<SendMessageProto.MessageSendRequest.Recipient> messageSendRequestRecipientMessageList = new ArrayList<>();

        for (Contact c : recipients) {
            Keypair recipientKeys = c.getCurrentKey();

            // A single contact without a key stops the whole send, so nothing goes to the other
            // contacts either.
            if (recipientKeys == null || recipientKeys.getPublicKey() == null) {
                httpsStatusCode = NO_KEYS_FOR_USER;
                return null;
            }
            String recipientPublicKey = recipientKeys.getPublicKey();

            // the id to use for this recipientKey in the recipient list
            String recipientGUID = recipientKeys.getGuid();
            String recipientAccountId = c.getAccountId();

            GenericBlockProto.KeyBlock daKey = constructKeyBlock(recipientPublicKey, recipientGUID, sendingIdentityPrivateKey, senderGUID, symmetricIv, symmetricKey, randomIdData);

            SendMessageProto.MessageSendRequest.Recipient.Builder recBuilder = SendMessageProto.MessageSendRequest.Recipient.newBuilder();
            recBuilder.setAccountId(recipientAccountId);
            recBuilder.setKeyBlock(ByteString.copyFrom(daKey.toByteArray()));
            recBuilder.setGuid(recipientGUID);
            SendMessageProto.MessageSendRequest.Recipient recipient = recBuilder.build();
            messageSendRequestRecipientMessageList.add(recipient);
        }

        // now build the sender's own entry, encrypted with the sender's public key

        String senderAccountId = user.getAccountId();

        // Here the reader guid and the signer guid are both the sender's, so the sender keeps a
        // key block they can open with their own private key.
        GenericBlockProto.KeyBlock senderKeyBlock = constructKeyBlock(senderPublicKey, senderGUID, sendingIdentityPrivateKey, senderGUID, symmetricIv, symmetricKey, randomIdData);

        SendMessageProto.MessageSendRequest.Recipient.Builder recBuilder = SendMessageProto.MessageSendRequest.Recipient.newBuilder();
        recBuilder.setAccountId(senderAccountId);
        recBuilder.setKeyBlock(ByteString.copyFrom(senderKeyBlock.toByteArray()));
        recBuilder.setGuid(senderGUID);
        SendMessageProto.MessageSendRequest.Recipient sender = recBuilder.build();

        GenericBlockProto.EnvelopeBlock dahEnvelope = constructEnvelopeBlock(sendingIdentityPrivateKey, senderGUID, senderID, randomIdData);
        if (dahEnvelope == null) return null;

        byte[] envelopeBlob = dahEnvelope.toByteArray();

        // Only the envelope is encrypted with the shared key and IV; each key block carries that
        // key and IV encrypted for one reader.
        byte[] encryptedEnvelope = symmetricEncryptData(envelopeBlob, symmetricKey, symmetricIv);

        GFLog.log(TAG, "encrypted envelope length: " + encryptedEnvelope.length);

        // encrypted envelope is the message block

        GenericBlockProto.ClientDataBlock.Builder clientDataBuilder = GenericBlockProto.ClientDataBlock.newBuilder();
        // The hash goes into client data, which is serialized as is and not encrypted with the
        // envelope.
        clientDataBuilder.setAppAssignedHash(getAppAssignedHash());

        SendMessageProto.MessageSendRequest.Builder sendRequestBuilder = SendMessageProto.MessageSendRequest.newBuilder();
        sendRequestBuilder.addAllRecipients(messageSendRequestRecipientMessageList);
        sendRequestBuilder.setSender(sender);
        sendRequestBuilder.setMessageBlock(ByteString.copyFrom(encryptedEnvelope));
        sendRequestBuilder.setClientData(ByteString.copyFrom((clientDataBuilder.build()).toByteArray()));

        SendMessageProto.MessageSendRequest sendRequest = sendRequestBuilder.build();
        // Clearing the builder after build() leaves the built request unchanged.
        sendRequestBuilder.clearMessageBlock();

        return sendRequest;
    }

    /**
     * Wraps the shared key and IV in KeyData and encrypts it with the reader's public key. It then
     * signs, with the sender's private key, the encrypted key data followed by the sender guid
     * bytes and the random id. Each key block therefore binds its key to the sender and to this
     * one message id.
     */
    private GenericBlockProto.KeyBlock constructKeyBlock(String recipientPublicKey, String recipientGUID,
            String sendingIdentityPrivateKey, String senderGUID, byte[] symmetricIv, byte[] symmetricKey,
            byte[] randomIdData) {
        // key data: symmetric key and iv, encrypted with the recipient's public key
        GenericBlockProto.KeyData.Builder keyDataBuilder = GenericBlockProto.KeyData.newBuilder();
        keyDataBuilder.setSymmetricKey(ByteString.copyFrom(symmetricKey));
        keyDataBuilder.setIv(ByteString.copyFrom(symmetricIv));

        GenericBlockProto.KeyData keyData = keyDataBuilder.build();
        byte[] keyDataData = encrypt(keyData.toByteArray(), recipientPublicKey);

        // getBytes() uses the platform default charset.
        byte[] senderGUIDData = senderGUID.getBytes();

        byte[] signature = concatenateArrays(keyDataData, senderGUIDData, randomIdData);

        byte[] signedSignatureHash = signData(signature, sendingIdentityPrivateKey);

        // Now set some key block fields

        GenericBlockProto.KeyBlock.Builder keyBuilder = GenericBlockProto.KeyBlock.newBuilder();
        keyBuilder.setGuid(recipientGUID == null ? "thisisaguidsucka" : recipientGUID);
        keyBuilder.setSignature(ByteString.copyFrom(signedSignatureHash));
        keyBuilder.setKeyData(ByteString.copyFrom(keyDataData));

        GenericBlockProto.KeyBlock daKey = keyBuilder.build();

        return daKey;
    }

    /**
     * Calls the subclass generatePayload(), and a null payload makes the whole request null. The
     * signature covers the sender id bytes followed by the payload bytes. It carries the sender
     * guid and the same random id used in the key block signatures.
     */
    private GenericBlockProto.EnvelopeBlock constructEnvelopeBlock(String sendingIdentityPrivateKey, String senderGUID, String senderID,
            byte[] randomIdData) {
        ByteString bytesToSend = generatePayload();

        if (bytesToSend == null) return null;

        GenericBlockProto.EnvelopeBlock.Signature.Builder signatureBuilder = GenericBlockProto.EnvelopeBlock.Signature.newBuilder();
        signatureBuilder.setGuid(senderGUID);
        signatureBuilder.setId(ByteString.copyFrom(randomIdData));

        // Hash is computed over senderID + message bytes

        byte[] signature = signData(concatenateArrayAndByteString(senderID.getBytes(), bytesToSend), sendingIdentityPrivateKey);

        signatureBuilder.setSignature(ByteString.copyFrom(signature));
        GenericBlockProto.EnvelopeBlock.Signature dahSig = signatureBuilder.build();
        signatureBuilder.clear();

        // now put together the envelope block
        GenericBlockProto.EnvelopeBlock.Builder envelopeBuilder = GenericBlockProto.EnvelopeBlock.newBuilder();
        envelopeBuilder.setSenderId(senderID);

        // Envelope recipients are listed by account id only and carry no key material.
        for (Contact c : recipients) {
            // each recipient is identified by its account id
            GenericBlockProto.EnvelopeBlock.Recipient.Builder envelopeBlockRecipientBuilder = GenericBlockProto.EnvelopeBlock.Recipient.newBuilder();
            envelopeBlockRecipientBuilder.setAccountId(c.getAccountId());
            GenericBlockProto.EnvelopeBlock.Recipient envelopeBlockRecipient = envelopeBlockRecipientBuilder.build();
            envelopeBuilder.addRecipients(envelopeBlockRecipient);
        }
        // the sender is not added to the envelope recipients

        envelopeBuilder.setType(getPayloadType());
        envelopeBuilder.setPayload(bytesToSend);
        envelopeBuilder.setSignature(dahSig);

        // Done building the envelope
        return envelopeBuilder.build();
    }

    @SuppressWarnings("ConstantConditions")
    @Override protected String returnCodeToString(final int errorCode) {
        String message = null;
        switch (errorCode) {
            case NO_KEYS_FOR_USER:
                message = getString(R.string.no_keys_on_server);
                break;
            case BAD_REQUEST:
                message = getString(R.string.no_recipients);
                break;
            case NO_RECIPIENT:
                message = getString(R.string.user_not_found);
                break;
            case CONFLICT:
                message = getString(R.string.out_of_date_key);
                break;
            default:
                message = super.returnCodeToString(errorCode);
                break;
        }
        return message;
    }

    /**
     * Null until a send succeeds with a response that parses.
     */
    public String getMessageIdFromServer() {
        return messageIdFromServer;
    }

    /**
     * Shared by both subclasses. It sets the MIME type, a constant name and the file size. On a
     * size of 0 or -1 it calls setFailure itself and returns null, so a caller only has to stop.
     */
    protected GenericBlockProto.ContentHeader generateContentHeader(Attachment attachment) {
        GenericBlockProto.ContentHeader.Builder contentHeaderBuilder = GenericBlockProto.ContentHeader.newBuilder();

        contentHeaderBuilder.setType(attachment.getMimeType());
        contentHeaderBuilder.setName("Name");

        Uri uri = Uri.parse(attachment.getFileUri());
        long fileSize = getFileSizeFromURI(GFApplication.getInstance(), uri);
        if (fileSize == 0 || fileSize == -1 ) { // 0 for an empty file, -1 when the size is unknown or the file couldn't be opened
            setFailure(getString(R.string.attachment_file_doesnt_exist));
            return null;
        }

        contentHeaderBuilder.setLength(fileSize);

        GenericBlockProto.ContentHeader header = contentHeaderBuilder.build();
        return header;
    }

    /**
     * Opens a read-only descriptor just to read its stat size, then closes it in finally. The
     * result stays -1 when the file isn't found, and getStatSize also gives -1 when the size is
     * unknown.
     */
    private static long getFileSizeFromURI (Context context, Uri uri) {
        long fileSize = -1;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            fileSize = fileDescriptor.getStatSize();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileSize;
    }

    protected abstract GenericBlockProto.EnvelopeBlock.Type getPayloadType();

    /**
     * Returning null aborts the send with the missing-file failure.
     */
    protected abstract ByteString generatePayload();

    /**
     * Sent as client data in every send request, so it has to be available before the request is
     * built.
     */
    public abstract String getAppAssignedHash();
}
