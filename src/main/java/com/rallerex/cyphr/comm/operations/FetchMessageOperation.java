/*
 * Fetches one message by id and takes it apart in stages that the caller drives in order: run
 * downloads and parses the MessageResponse and sender KeyBlock, decryptKeyDataWithPrivateKey
 * unwraps the symmetric key and decrypts the EnvelopeBlock, verifyComponentsWithKeypair checks
 * signatures and the recipient HMAC, and deserializeMessage turns the payload into a MessageBlock
 * or AttachmentBlock. Each stage reads fields set by the one before, so a stage called early finds
 * null blocks. Every stage reports through setSuccess or setFailure, and the getters expose the
 * decoded parts afterwards.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.MessageResponseProto;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FetchMessageOperation extends GFOperation {

    private static final String TAG = "FetchMessageOp";
    /**
     * Status the server returns for an unknown id, given its own text in returnCodeToString.
     */
    private static final int NO_SUCH_MESSAGE = 404;

    private final User user;
    private final String messageId;
    /**
     * Kept after run because decryptKeyDataWithPrivateKey later reads the encrypted message block
     * from it.
     */
    private MessageResponseProto.MessageResponse response;
    private String recipientHMAC;
    /**
     * Set when verification ran without a sender key, meaning the signature checks were skipped.
     */
    private boolean unverified;
    private GenericBlockProto.KeyBlock senderKeyBlock;
    private GenericBlockProto.EnvelopeBlock envelopeBlock;
    private GenericBlockProto.MessageBlock messageBlock;
    private GenericBlockProto.AttachmentBlock attachmentBlock;
    /**
     * serverTimestamp is the int time stamp from the response, while timestamp is the local clock
     * in milliseconds taken when verification starts.
     */
    private int serverTimestamp;
    private long timestamp;
    /**
     * Filled from the envelope's recipients, in their original case, during recipient
     * verification.
     */
    private ArrayList<String> recipientAccountIdList;

    public FetchMessageOperation(User user, String messageId) {
        this.user = user;
        this.messageId = messageId;
        recipientAccountIdList = new ArrayList<>();
    }

    @Override
    public void run() {
        httpsOperation(user, "GET", fetchMessageUrl(user.getAccountId(), messageId), null);
        if (httpsStatusCode == HttpURLConnection.HTTP_OK) {
            boolean successfulParse = false;
            try {
                successfulParse = parseMessageResponse(responseData);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            if (successfulParse) {
                setSuccess();
            } else {
                setFailure(getString(R.string.unable_to_fetch_message));
            }
        } else {
            setFailure(returnCodeToString(httpsStatusCode));
        }
        // Cleared on every path once the body has been parsed or rejected.
        responseData = null;
    }

    /**
     * Catches every exception and returns false, so run treats a truncated or malformed body,
     * including a bad key block, as a failed fetch.
     */
    private boolean parseMessageResponse(byte[] returnGlob)
            throws InvalidProtocolBufferException {
        try {
            response = MessageResponseProto.MessageResponse.parseFrom(returnGlob);

            recipientHMAC = response.getRecipientHmac();
            serverTimestamp = response.getTimeStamp();
            senderKeyBlock = GenericBlockProto.KeyBlock.parseFrom(response.getKeyBlock());
            GFLog.log("FetchMessageOp", "Responce parsed.");
            return true;
        } catch (Exception e) {
            GFLog.log("fetch", "blob is bad - most likely imternet cut out during sever call");
            return false;
        }
    }

    /**
     * Decrypts the sender KeyBlock's key data with secretKey through the inherited decrypt and
     * fails the operation on a null result. The decrypted KeyData holds a symmetric key and IV,
     * which symmetricDecryptData applies to the response's message block to yield the
     * EnvelopeBlock. Requires a successful run, since it reads senderKeyBlock and response.
     */
    public void decryptKeyDataWithPrivateKey(String secretKey) {
        byte[] encryptedKeyData = senderKeyBlock.getKeyData().toByteArray();
        if (encryptedKeyData == null) {
            GFLog.log("fetch", "encryptedKeyData was null");
        }

        byte[] decryptedKeyData = decrypt(encryptedKeyData, secretKey);
        if (decryptedKeyData == null) {
            GFLog.log("fetch", "setting failed");
            setFailure(getString(R.string.failed_to_decrypt_message));
        } else {
            try {
                GenericBlockProto.KeyData senderKeyData = GenericBlockProto.KeyData.parseFrom(decryptedKeyData);
                byte[] symmetricKey = senderKeyData.getSymmetricKey().toByteArray();

                byte[] symmetricIv = senderKeyData.getIv().toByteArray();
                byte[] encryptedEnvelope = response.getMessageBlock().toByteArray();
                envelopeBlock = GenericBlockProto.EnvelopeBlock.parseFrom(symmetricDecryptData(encryptedEnvelope, symmetricKey, symmetricIv));
                // Dropping response after the envelope is extracted means this method can run only
                // once per fetch.
                response = null;
            } catch (InvalidProtocolBufferException e) {
                setFailure(R.string.gfoperation_protocol_buffer_exception);
                e.printStackTrace();
                return;
            }

            setSuccess();
            GFLog.log("FetchMessageOp", "key data decrypted.");
            GFLog.log("FetchMessageOp", "sender: '" + getSender() + "'");
            GFLog.log("FetchMessageOp", "sender GUID: '" + getSenderGUID() + "'");
        }
    }

    /**
     * Records the local time, then, when a sender key is given, checks the key-block signature and
     * the envelope signature against its public key and stops at the first mismatch. With no key
     * both checks are skipped and unverified is set. The recipient check runs last whenever the
     * signature checks pass or are skipped, and it alone decides success.
     */
    public void verifyComponentsWithKeypair(Keypair senderKey) {
        timestamp = System.currentTimeMillis();

        if (senderKey != null) {
            //get the sender public key
            String senderPublicKey = senderKey.getPublicKey();

            boolean keysVerified = verifyKeysWithEnvelopeBlock(envelopeBlock, senderKeyBlock, senderPublicKey);
            if (!keysVerified) { // the keys didn't validate.  Return!
                setFailure(GFApplication.getInstance().getResources().getString(R.string.decryption_validation_fail_keys));
                return;
            }
            boolean messageIntegrityVerified = verifyMessageIntegrityWithEnvelopeBlock(envelopeBlock, senderPublicKey);
            GFLog.log("FetchMessageOp", "messageIntegrityVerified: " + messageIntegrityVerified);
            if (!messageIntegrityVerified) {
                setFailure(GFApplication.getInstance().getResources().getString(R.string.decryption_validation_fail_message));
                GFLog.log("FetchMessageOp", "Message integrity verification failed");
                return;
            }
        } else {
            unverified = true;
        }
        if (!verifyRecipientListWithEnvelopeBlock(envelopeBlock)) {
            GFLog.log("FetchMessageOp", "Message recipient list verification failed");
            setFailure(GFApplication.getInstance().getResources().getString(R.string.decryption_validation_fail_message));
        } else {
            GFLog.log("FetchMessageOp", "message verified.");
            setSuccess();
        }
    }

    /**
     * Parses the envelope payload according to the envelope type; any type other than MESSAGE or
     * ATTACHMENT fails with the unknown-attachment text.
     */
    public void deserializeMessage() {
        try {
            switch (getType()) {
                case MESSAGE:
                    messageBlock = GenericBlockProto.MessageBlock.parseFrom(envelopeBlock.getPayload());
                    GFLog.log("FetchMessageOp", "message: " + messageBlock.getBody());
                    break;
                case ATTACHMENT:
                    attachmentBlock = GenericBlockProto.AttachmentBlock.parseFrom(envelopeBlock.getPayload());
                    break;
                default:
                    setFailure(R.string.unknown_attachment);
                    return;
            }
        } catch (InvalidProtocolBufferException e) {
            setFailure(R.string.gfoperation_protocol_buffer_exception);
            e.printStackTrace();
            return;
        }
        // if we made it here we've succeeded
        setSuccess();
    }

    /**
     * The signed data is the key data, then the envelope signature's GUID bytes, then its id
     * bytes; any other concatenation order makes valid signatures fail.
     */
    private static boolean verifyKeysWithEnvelopeBlock(
            GenericBlockProto.EnvelopeBlock envelopeBlock,
            GenericBlockProto.KeyBlock keyBlock, String publicKey
    ) {
        byte[] expectedSignature = keyBlock.getSignature().toByteArray();

        // keyData
        byte[] keyData = keyBlock.getKeyData().toByteArray();

		/* SignatureBlock */
        byte[] sigGuid = envelopeBlock.getSignature().getGuid().getBytes();
        byte[] sigId = envelopeBlock.getSignature().getId().toByteArray();

        byte[] verifyHash = concatenateArrays(keyData, sigGuid, sigId);

        boolean verified = verifySignedData(expectedSignature,
                verifyHash, publicKey);

        // output result
        return verified;
    }

    /**
     * The signed data is the sender id bytes followed by the raw payload bytes.
     */
    private static boolean verifyMessageIntegrityWithEnvelopeBlock(
            GenericBlockProto.EnvelopeBlock envelopeBlock, String publicKey
    ) {
        byte[] expectedSignature = envelopeBlock.getSignature().getSignature()
                .toByteArray();

        byte[] senderIdData = envelopeBlock.getSenderId().getBytes();
        byte[] envelopePayloadData = envelopeBlock.getPayload().toByteArray();

        // compute verification hash
        byte[] verifyHash = concatenateArrays(senderIdData, envelopePayloadData);

        // verify signature
        boolean verified = verifySignedData(expectedSignature, verifyHash, publicKey);

        // output result
        return verified;
    }

    /**
     * Rebuilds the value behind the server's recipient HMAC: the account ids lowercased, sorted,
     * joined without separators, then followed by the message id and hashed with the inherited
     * sha256. For recipients B and a with message id m, the joined string is abm. The result is
     * compared with the string recipientHMAC from the response.
     */
    private boolean verifyRecipientListWithEnvelopeBlock(
            GenericBlockProto.EnvelopeBlock envelopeBlock
    ) {
        // collect the recipients and compare their hash with the one from the server

        for (GenericBlockProto.EnvelopeBlock.Recipient r : envelopeBlock.getRecipientsList()) {
            recipientAccountIdList.add(r.getAccountId());
        }

        // A separate lowercased copy leaves recipientAccountIdList in its original case for
        // getRecipientAccountIdList.
        ArrayList<String> modifiedRecipientAccountIdList = new ArrayList<>();

        for (String s : recipientAccountIdList) {
            modifiedRecipientAccountIdList.add(s.toLowerCase());
        }

        // Sorting makes the result independent of the order in which the envelope lists the
        // recipients.
        Collections.sort(modifiedRecipientAccountIdList);

        String recipientHMacCalculated = "";
        for (String s : modifiedRecipientAccountIdList) {
            recipientHMacCalculated = recipientHMacCalculated + s;
        }
        recipientHMacCalculated = recipientHMacCalculated + messageId;

        return recipientHMAC.equals(sha256(recipientHMacCalculated));
    }

    /**
     * Gives 404 and 403 their own texts and hands every other code to the inherited mapping.
     */
    @Override
    protected String returnCodeToString(int serverErrorCode) {
        String error;
        switch (serverErrorCode) {
            case NO_SUCH_MESSAGE:
                error = getString(R.string.no_such_message);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                error = getString(R.string.access_restricted);
                break;
            default:
                error = super.returnCodeToString(serverErrorCode);
                break;
        }
        return error;
    }

    /**
     * These envelope getters are valid only after decryptKeyDataWithPrivateKey has set
     * envelopeBlock.
     */
    public String getSender() {
        return envelopeBlock.getSenderId();
    }

    public String getSenderGUID() {
        return envelopeBlock.getSignature().getGuid();
    }

    /**
     * Reads the GUID from the KeyBlock that came in the response, which is available right after
     * run.
     */
    public String getReceiverGUID() {
        return senderKeyBlock.getGuid();
    }

    public GenericBlockProto.EnvelopeBlock.Type getType() {
        return envelopeBlock.getType();
    }

    /**
     * getMessage and the other messageBlock getters need deserializeMessage to have parsed a
     * MESSAGE payload.
     */
    public String getMessage() {
        return messageBlock.getBody();
    }

    public String getMessageHash() {
        // Returns null when the message block has no app-assigned GUID, otherwise the SHA-256 of
        // that GUID.
        return messageBlock.hasAppAssignedGuid()? sha256(messageBlock.getAppAssignedGuid()): null;
    }

    public List<GenericBlockProto.MessageBlock.Child> getChildList() {
        return messageBlock.getChildrenList();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getChildHash(GenericBlockProto.MessageBlock.Child child) {
        // The child hash is the SHA-256 of the message's app-assigned GUID followed directly by
        // the child GUID.
        String value = messageBlock.getAppAssignedGuid() + child.getChildGuid();
        return sha256(value);
    }

    public GenericBlockProto.MessageBlock getMessageBlock() {
        return messageBlock;
    }

    public GenericBlockProto.AttachmentBlock getAttachmentBlock() {
        return attachmentBlock;
    }

    public ArrayList<String> getRecipientAccountIdList() {
        return recipientAccountIdList;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isUnverified() {
        return unverified;
    }

    public void setUnverified(boolean unverified) {
        this.unverified = unverified;
    }

    public int getServerTimestamp() {
        return serverTimestamp;
    }

}
