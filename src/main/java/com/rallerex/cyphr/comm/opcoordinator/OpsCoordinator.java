/*
 * Runs the app's server and storage requests off the calling thread. Each public method wraps one
 * or more operation objects in a Runnable and queues it on one of two thread pools, or starts a
 * new Thread. Results go back to the MainControllerInterface managers, and failures become GFError
 * objects through processError. Fetching is a chain: fetchMessages gets the pending ids,
 * loadMessage checks local state for each, fetchMessage downloads, decrypts and verifies one, and
 * a MessageLoader or AttachmentLoader stores it. GFApplication.messagingLock keeps loading and
 * sending apart, memoryLock wraps attachment file work, and resetUser drains both pools before
 * wiping user data.
 */
package com.rallerex.cyphr.comm.opcoordinator;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.operations.AcknowledgeReceiptOperation;
import com.rallerex.cyphr.comm.operations.AuthOperation;
import com.rallerex.cyphr.comm.operations.ContactSupportOperation;
import com.rallerex.cyphr.comm.operations.DecryptKeyOperation;
import com.rallerex.cyphr.comm.operations.DeleteConversationOperation;
import com.rallerex.cyphr.comm.operations.DeleteKeyPairOperation;
import com.rallerex.cyphr.comm.operations.DeletePushTokenOperation;
import com.rallerex.cyphr.comm.operations.FetchMessageIdsOperation;
import com.rallerex.cyphr.comm.operations.FetchMessageOperation;
import com.rallerex.cyphr.comm.operations.GenerateConfirmationTokenOperation;
import com.rallerex.cyphr.comm.operations.GenerateKeyPairOperation;
import com.rallerex.cyphr.comm.operations.GetContactForAccountIdOperation;
import com.rallerex.cyphr.comm.operations.GetContactForEmailOperation;
import com.rallerex.cyphr.comm.operations.GetWebControlPanelOperation;
import com.rallerex.cyphr.comm.operations.ParseAttachmentOperation;
import com.rallerex.cyphr.comm.operations.PrepareAttachmentForSendOperation;
import com.rallerex.cyphr.comm.operations.RegisterPublicKeyOperation;
import com.rallerex.cyphr.comm.operations.RegisterPushTokenOperation;
import com.rallerex.cyphr.comm.operations.RetrieveKeypairOperation;
import com.rallerex.cyphr.comm.operations.RetrievePublicKeyOperation;
import com.rallerex.cyphr.comm.operations.SavePictureOperation;
import com.rallerex.cyphr.comm.operations.SendAttachmentOperation;
import com.rallerex.cyphr.comm.operations.SendInvitationOperation;
import com.rallerex.cyphr.comm.operations.SendMessageOperation;
import com.rallerex.cyphr.comm.operations.SubmitBugReportOperation;
import com.rallerex.cyphr.comm.operations.UpdateAccountOperation;
import com.rallerex.cyphr.comm.operations.UpdateKeyPairOperation;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.model.pojo.AttachmentPOJO;
import com.rallerex.cyphr.model.pojo.MessagePOJO;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The interface methods return void; where an outcome is reported, it arrives later on a worker
 * thread through the controller's managers or the error manager.
 */
public class OpsCoordinator implements OpsCoordinatorInterface {

    private final String TAG = "Op Coordinator";
    /**
     * Execution point, for a more robust system scheduler, consider using Job Scheduler API
     */
    private ThreadPoolExecutor mExecutor;
    /**
     * Used only by fetchAllMessages and sendMessage, so message traffic does not queue behind the
     * other requests on mExecutor. resetUser replaces this pool, but clearThreadExecutor does not.
     */
    private ThreadPoolExecutor mMessageExecutor;
    /**
     * Gives access to the user, conversation, contact, error and file managers, the DAO session
     * and the Android context that every runnable here reports to.
     */
    private MainControllerInterface mController;
    /**
     * Set for the length of one fetchMessages run, so overlapping fetch requests are dropped
     * rather than queued. It is cleared at the end of fetchMessages after both the success and
     * failure branches.
     */
    private final AtomicBoolean currentlyFetching = new AtomicBoolean(false);

    /**
     * OpsCoordinator Constructor
     *
     * @param controller to pass result data to application
     */
    public OpsCoordinator(MainControllerInterface controller) {
        GFLog.log("||| OP", "Opcoordinator creation");
        mController = controller;
        // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor only adds threads beyond its
        // core size when the queue is full, which never happens. Each pool therefore runs at most
        // two tasks at once and queues the rest, and the maximum of 5 and the 10-second keep-alive
        // do not come into play.
        mExecutor = new ThreadPoolExecutor(
                2, //core size
                5, // max size
                10, // timeout
                TimeUnit.SECONDS, // timeout unit
                new LinkedBlockingQueue());
        // Same sizing as mExecutor. Being a separate pool, its two threads stay free for message
        // fetches and sends however many other tasks are waiting.
        mMessageExecutor = new ThreadPoolExecutor(
                2, //core size
                5, // max size
                10, // timeout
                TimeUnit.SECONDS, // timeout unit
                new LinkedBlockingQueue());
    }

    /**
     * Reads the user from the user manager on every call. Code calling it inside run() sees
     * whatever user the manager holds at that moment, while the createRun classes capture the user
     * when the request is queued.
     */
    private User getCurrentUser() {
        return mController.getUserMgMtComm().getCurrentUser();
    }

    /**
     * Wraps the id, reason and extra strings in a GFError for the error manager. When the reason
     * equals the app_out_of_date string resource, the given id is replaced by APP_OUT_OF_DATE, so
     * any operation reporting that reason reaches the error manager as an out-of-date error. A
     * null failureReason compares as not equal and keeps the given id.
     */
    private void processError(GFError.GFErrorID id, String failureReason, String... relevantData) {
        if (GFApplication.getInstance().getString(R.string.app_out_of_date).equals(failureReason)) {
            id = GFError.GFErrorID.APP_OUT_OF_DATE;
        }
        GFError gfError = new GFError(id, failureReason, relevantData);
        mController.getErrorMgMtComm().processError(gfError);
    }

    /**
     * Sends a request to authenticate a user
     */
    @Override
    public void authenticate() {
        class createRun implements Runnable {
            User user;

            public createRun(User u) {
                user = u;
            }

            @Override
            public void run() {
                AuthOperation op = new AuthOperation(user);
                op.run();
                if (!op.isSuccessful()) {
                    GFLog.log(TAG, "user authentication fail with reason: " + op.getFailureReason());
                    // The (String[]) null cast passes a null array to the varargs parameter,
                    // rather than an array holding one null element.
                    processError(GFError.GFErrorID.USER_AUTH_ERROR, op.getFailureReason(), (String[]) null);
                } else {
                    // After a successful login, the stored key pair is fetched with the account id
                    // that AuthOperation returned. A failure here does not fail authentication:
                    // the else branch still reports success, with null keys and a null guid.
                    RetrieveKeypairOperation publicKeyOp = new RetrieveKeypairOperation(user, op.getAccountId());
                    publicKeyOp.run();
                    if (publicKeyOp.isSuccessful()) {
                        mController.getUserMgMtComm().userAuthResultSuccess(op.getAccountId(),
                                publicKeyOp.getReceivedPublicKey(), publicKeyOp.getReceivedPrivateKey(),
                                publicKeyOp.getReceivedGuid());
                    } else {
                        mController.getUserMgMtComm().userAuthResultSuccess(op.getAccountId(),
                                null, null, null);
                    }
                }
            }
        }
        // getCurrentUser() runs here, on the caller's thread, so the task works with the user
        // present at the time of the request.
        mExecutor.execute(new createRun(getCurrentUser()));
    }

    /**
     * Sends a request to register a GCM push token for the current device
     */
    @Override
    public void registerDevicePushToken(final boolean deletePreviousToken) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // When asked, the old token is deleted first. Its result is not checked, so
                // registration goes ahead even if the delete failed.
                if (deletePreviousToken) {
                    DeletePushTokenOperation delOperation = new DeletePushTokenOperation(getCurrentUser(),
                            getCurrentUser().getPushId());
                    delOperation.run();
                }
                try {
                    GoogleCloudMessaging gcm = new GoogleCloudMessaging();
                    gcm = gcm.getInstance(mController.getContext());
                    // register blocks on the network and can throw IOException. That exception is
                    // only printed: neither the success callback nor processError runs in that
                    // case.
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    RegisterPushTokenOperation operation = new RegisterPushTokenOperation(getCurrentUser(), regId);
                    operation.run();
                    if (operation.isSuccessful()) {
                        mController.getUserMgMtComm().pushTokenRegistrationSuccess(regId);
                    } else {
                        // The new registration id is passed as relevant data, so the error records
                        // which token failed to register.
                        processError(GFError.GFErrorID.USER_REGISTER_PUSH_TOKEN_ERROR, operation.getFailureReason(), regId);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mExecutor.execute(runnable);
    }

    @Override
    public void fetchAllMessages() {
        // Runs on mMessageExecutor, so a fetch shares that pool's two threads with queued
        // sendMessage tasks.
        mMessageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchMessages();
            }
        });
    }

    /**
     * Fetches all messages
     */
    protected void fetchMessages() {

        // if already fetching, let the save operations complete
        GFLog.log("GCMnSuch", "fetchAllMessagesCalled");
        // Without this check, a second call while a fetch is running returns at once. The flag is
        // tested and set in one step, so only one of the two pool threads can start a fetch.
        if (currentlyFetching.compareAndSet(false, true)) {
            GFLog.log("GCMnSuch", "getting messages to download");
            // Asks the server for messages after the user's last message id. Each loadMessage call
            // records its id through setLastMessageId, except when a loader returns false, so a
            // later fetch starts after the last message handled.
            FetchMessageIdsOperation fmido = new FetchMessageIdsOperation(
                    getCurrentUser(), getCurrentUser().getLastMessageId());
            fmido.run();
            // handle cases
            if (fmido.isSuccessful() == true) {
                //Process messageIds
                List<FetchMessageIdsOperation.MessageData> messages = fmido.getMessages();
                // For each message Id, I need to create a message object
                int totalMessages = messages.size();
                // Builds a newline-separated list of the incoming hashes, used only for the log
                // line that follows.
                String messageAppAssignedHashList = "";
                for (FetchMessageIdsOperation.MessageData mdatum : messages) {
                    messageAppAssignedHashList = messageAppAssignedHashList + mdatum.appAssignedHash + "\n";
                }
                GFLog.log("attachmentblues", "message AppAssignedHash list:\n" + messageAppAssignedHashList);

                GFLog.log("attach", "start processing " + totalMessages + " messages");
                // Progress goes out as (index, total) before each message, then (total, total)
                // after the loop. For 3 messages that is 0/3, 1/3, 2/3, then 3/3, and an empty
                // list reports only 0/0.
                for (int i = 0; i < totalMessages; i++) {
                    mController.getConversationMgMtComm().messageLoadingStarted(i, totalMessages);
                    loadMessage(messages.get(i));
                }
                mController.getConversationMgMtComm().messageLoadingStarted(totalMessages, totalMessages);
            } else {
                // A failed id fetch loads nothing; the flag is still cleared below, so the next
                // fetch request can start.
                processError(GFError.GFErrorID.MESSAGE_FETCH_IDS_ERROR, fmido.getFailureReason(), (String[]) null);
            }
            currentlyFetching.set(false);
        }
    }

    /**
     * Sorts one incoming id into three cases: already stored, an attachment that only needs its
     * server id recorded, or something to download and store. The case decides whether the server
     * copy is acknowledged for deletion and whether the last message id moves forward.
     */
    private void loadMessage(FetchMessageIdsOperation.MessageData mdata) {
        String m_id = mdata.messageId;
        GFLog.log("attach", "start message with id: " + m_id + " and hash: " + mdata.appAssignedHash);
        Attachment att;
        // check DAO for the hash value in the message DAO
        synchronized (GFApplication.messagingLock) {

            // Both DAO lookups happen under messagingLock, the lock sendMessage holds for a whole
            // send, so they never interleave with a send in progress. A message whose hash is
            // already stored is skipped without download or acknowledgement; only its id is
            // recorded.
            if (mController.getConversationMgMtComm().findMessageByHash(mdata.appAssignedHash) != null) {
                // if message is in DAO, continue
                mController.getUserMgMtUI().setLastMessageId(m_id);
                return;
            }
            // check the attachDAO for the hash value
            att = mController.getConversationMgMtComm().findAttachmentByHash(mdata.appAssignedHash);
            // An attachment with this hash that is already SYNCHED needs nothing more. An
            // attachment in any other sync state leaves att set and falls through to the steps
            // below.
            if (att != null && att.getSyncStateEnum() == SyncState.SYNCHED) {
                mController.getUserMgMtUI().setLastMessageId(m_id);
                return;
            }
            // Don't do anything, this is either the first time we fetch a message with the attachment
            // or the attachment is still uploading
        }
        // if we get here, this means this message is entirely new (or still have to process an attachment)
        // if attachment is not downloadable, then process and continue (fetch metadata, store to attach dao, and continue)
        if (att != null && mController.getUserMgMtUI().shouldDownloadAttachments() == false) {
            // Reached when a local attachment matches the hash but the user does not
            // auto-download. The server message id is stored on that attachment by guid, and the
            // owning message is loaded to refresh its conversation and show a notification.
            // Nothing is fetched or acknowledged here, so the server keeps the attachment for a
            // later download.
            if (att != null) {
                // process metadata here
                mController.getConversationMgMtComm().storeAttachmentServerId(att.getGuid(), mdata.messageId);
                Message message = mController.getDaoContainer().modelSession.getMessageDao().load(att.getMessageId());
                mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
                mController.getUserMgMtUI().setLastMessageId(m_id);
                mController.getConversationMgMtComm().displayNotification(message);
            }
        } else {
            // fetchMessage downloads, decrypts, deserializes and checks the message. When it
            // returns null it has usually already reported its own error; a deserialization
            // failure is not reported.
            FetchMessageOperation fmo = fetchMessage(m_id);

            if (fmo != null) {
                GFLog.log("fetch", "type: " + fmo.getType());
                // The envelope type picks the loader: MESSAGE gets a MessageLoader, and any other
                // type gets an AttachmentLoader.
                AbstractMessageLoader loader = getMessageLoader(fmo);
                boolean success = loader.loadMessage();
                // A loader returning false ends here, before the acknowledgement and before
                // setLastMessageId, so the server keeps the message.
                if (!success) {
                    return;
                }
            } else {
                GFLog.log("fetch", "fetch one message: " + m_id + " failed");
                // Unlike a loader failure, a null fetch result still falls through to the
                // acknowledgement and the last-id update below.
                processError(GFError.GFErrorID.MESSAGE_FETCH_ERROR, null, m_id);
            }
            // At this point, return the messageId for the message so that it should be deleted
            acknowledgeMessage(m_id, true);
            GFLog.log("fetch", "done fetching");
        }
        // Only increment the messageId if it was completed processing
        mController.getUserMgMtUI().setLastMessageId(m_id);
    }

    /**
     * Any type other than MESSAGE, including ATTACHMENT, produces an AttachmentLoader. Both
     * loaders are inner classes bound to this coordinator.
     */
    public AbstractMessageLoader getMessageLoader(FetchMessageOperation fmo) {
        if (fmo.getType() == GenericBlockProto.EnvelopeBlock.Type.MESSAGE) {
            return new MessageLoader(fmo);
        } else {
            // assumes attachment if type isn't message
            return new AttachmentLoader(fmo);
        }
    }

    /**
     * Sends a request to send an acknowledgement to the server that the message should be removed
     *
     * @param messageId
     */
    private boolean acknowledgeMessage(String messageId, boolean acknowledged) {
        // Sends the acknowledged flag for the given server message id. It returns false and
        // reports MESSAGE_ACKNOLEDGEMENT_ERROR when the call fails. Both callers here pass true
        // and ignore the return value.
        GFLog.log("OpsCoordinator", "sending message acknowledgment");
        AcknowledgeReceiptOperation ackOp = new AcknowledgeReceiptOperation(
                getCurrentUser(), messageId, acknowledged);
        ackOp.run();
        if (!ackOp.isSuccessful()) {
            processError(GFError.GFErrorID.MESSAGE_ACKNOLEDGEMENT_ERROR, ackOp.getFailureReason(), messageId);
            return false;
        }
        return true;
    }

    /**
     * Linear search over keys for a guid match. The guid must not be null because equals is called
     * on it; a key with a null guid simply never matches. It returns null when nothing matches,
     * including for an empty list.
     */
    private Keypair findKeyByGuid(List<Keypair> keys, String guid) {
        for (Keypair keypair : keys) {
            if (guid.equals(keypair.getGuid())) {
                return keypair;
            }
        }
        return null;
    }

    /**
     * Returns the fetched operation ready for a loader, or null in these cases: failed download, a
     * receiver key guid not among the user's keys, failed decryption, failed deserialization, or
     * another recipient who cannot be fetched as a contact. Problems with the sender do not null
     * it; they only mark it unverified.
     */
    private FetchMessageOperation fetchMessage(String messageId) {
        User user = getCurrentUser();
        // Built through createFetchMessageOperation, which a subclass can override to supply a
        // different operation.
        FetchMessageOperation fmo = createFetchMessageOperation(user, messageId);

        fmo.run();

        if (!fmo.isSuccessful()) {
            processError(GFError.GFErrorID.MESSAGE_FETCH_ERROR, fmo.getFailureReason(), messageId);
            fmo = null;
        } else {
            String userGuid = fmo.getReceiverGUID();
            // The message names which of the user's key pairs it was encrypted for. A guid not
            // found in user.getKeys() is reported as MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR, and
            // the message is dropped.
            Keypair userKey = findKeyByGuid(user.getKeys(), userGuid); // find matching keys
            if (userKey == null) {
                GFLog.log("FetchMessageOp", "Encrypted with out of date key: " + userGuid);
                processError(GFError.GFErrorID.MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR, fmo.getFailureReason(), messageId);
                fmo = null;
            } else {
                // Each step runs on the same operation object, so isSuccessful is read again after
                // decryption, and again after deserialization, to judge that step.
                fmo.decryptKeyDataWithPrivateKey(userKey.getPrivateKey());
                if (!fmo.isSuccessful()) {
                    processError(GFError.GFErrorID.MESSAGE_FETCH_DECRYPTION_ERROR, fmo.getFailureReason(), messageId);
                    fmo = null;
                } else {
                    fmo.deserializeMessage();
                    // A deserialization failure returns null without calling processError, unlike
                    // the other failed steps in this method.
                    if (!fmo.isSuccessful()) {
                        fmo = null;
                    } else {
                        // Makes sure the sender exists as a contact holding the key guid the
                        // message names, fetching the contact or the key from the server as
                        // needed. If that fails, the message is kept but flagged unverified.
                        if (!fetchContactByAcctIdAndValidateKeys(fmo.getSender(), fmo.getSenderGUID())) {
                            fmo.setUnverified(true);
                        }

                        // Looked up again because the call above may have just created the
                        // contact. If the lookup is still null, signature verification and the
                        // recipient checks are skipped, and fmo is returned as it stands.
                        Contact senderContact = Contact.getContactByAccountId(mController, fmo.getSender());

                        if (senderContact != null) {
                            // senderKey is null when the key fetch above failed, and it is passed
                            // on as is. A failed verification only flags the message unverified;
                            // it does not drop it.
                            Keypair senderKey = findKeyByGuid(senderContact.getKeys(), fmo.getSenderGUID());
                            fmo.verifyComponentsWithKeypair(senderKey);
                            if (!fmo.isSuccessful()) {
                                fmo.setUnverified(true);
                            }

                            // Every recipient other than the current user must be known locally or
                            // fetchable from the server. The first one that cannot be found drops
                            // the whole message. No key guid is passed, so recipients' keys are
                            // not fetched here.
                            for (String recipientAccountId : fmo.getRecipientAccountIdList()) {
                                if (!recipientAccountId.equals(user.getAccountId())
                                        && !fetchContactByAcctIdAndValidateKeys(recipientAccountId, null)) {
                                    fmo = null;
                                    break;
                                }
                            }
                            // fall through to return
                        }
                    }
                }
            }

        }
        return fmo;
    }

    /**
     * Ensures a local contact exists for accountId, creating one or merging into an existing one
     * from the server's answer if needed. When accountKeyGUID is given, it also ensures the
     * contact holds that key. It returns false after reporting an error if either server call
     * fails, and true otherwise, including when no guid is given.
     */
    private boolean fetchContactByAcctIdAndValidateKeys(String accountId, String accountKeyGUID) {
        User user = getCurrentUser();
        Contact contact = Contact.getContactByAccountId(mController, accountId);

        if (contact == null) {
            // fetch the contact
            GetContactForAccountIdOperation getContactOp = new GetContactForAccountIdOperation(user, accountId);
            getContactOp.run();
            if (!getContactOp.isSuccessful()) {
                processError(GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR, getContactOp.getFailureReason(), accountId);
                return false;
            } else {
                String senderUsername = getContactOp.getUserName();
                // If a local contact already has the user name the server returned, the account id
                // and display name are merged into that contact. Otherwise a new verified contact
                // is added with the server's account id, user name, guid and display name.
                Contact localContact = Contact.getContactByUserName(mController, senderUsername);
                if (localContact != null && senderUsername.equals(getContactOp.getUserName())) {
                    contact = mController.getContactMgMtComm().
                            mergeContactFromMessageAcctIdToDao(senderUsername, getContactOp.getAccountID() ,  getContactOp.getDisplayName());
                } else {
                    contact = mController.getContactMgMtComm()
                            .addVerifiedContact(getContactOp.getAccountID(), getContactOp.getUserName(), getContactOp.getGuid(), getContactOp.getDisplayName());
                }
            }
        }
        if (accountKeyGUID != null) {
            // fetch the public key
            contact.resetKeys();
            // resetKeys, called just before, clears the contact's cached key relation, so getKeys
            // queries the stored keys again and sees keys added since the contact was loaded.
            Keypair senderKey = findKeyByGuid(contact.getKeys(), accountKeyGUID);
            if (senderKey == null) {
                // The key is fetched from the server only when the contact lacks it, and it is
                // stored through the contact manager by account id.
                RetrievePublicKeyOperation retrieveOp = new RetrievePublicKeyOperation(user, contact.getAccountId(), accountKeyGUID);
                retrieveOp.run();
                if (!retrieveOp.isSuccessful()) {
                    processError(GFError.GFErrorID.CONTACT_RETRIEVE_PUBLIC_KEY_ERROR, retrieveOp.getFailureReason(), contact.getAccountId());
                    return false;
                } else {
                    mController.getContactMgMtComm().contactPKRetrievedWithAccountId(contact.getAccountId(),
                            retrieveOp.getReceivedKey(), retrieveOp.getReceivedGuid());
                }
            }
        }

        return true;
    }

    /**
     * Sends a request to get the accountId for a user associated with a email address
     *
     * @param contact
     */
    @Override
    public void verifyAccountWithEmail(Contact contact) {
        class createRun implements Runnable {
            User user;
            Contact contact;

            public createRun(User u, Contact c) {
                user = u;
                contact = c;
            }

            @Override
            public void run() {
                // The contact's user name is sent as the address to look up; a match is passed to
                // contactVerifiedForEmail with the server's account id, guid and display name.
                GetContactForEmailOperation gceo = new GetContactForEmailOperation(user, contact.getUserName());
                GFLog.log("get contact for email", "user object: " + user.getUserName() + "\ncontact user name" + contact.getUserName());
                gceo.run();
                if (gceo.isSuccessful()) {
                    GFLog.log("|||---", "1");
                    mController.getContactMgMtComm().contactVerifiedForEmail(gceo.getUserName(),
                            gceo.getAccountID(), gceo.getGuid(), gceo.getDisplayName());

                } else {
                    GFLog.log("|||---", "2");
                    processError(GFError.GFErrorID.CONTACT_GET_BY_EMAIL_ERROR, gceo.getFailureReason(), contact.getUserName());
                }
            }
        }
        mExecutor.execute(new createRun(getCurrentUser(), contact));
    }

    /**
     * Sends a request to check if a contact is associated with an accountid is valid
     *
     * @param contact
     */
    @Override
    public void verifyAccountWithAccountId(Contact contact) {
        class verifyRunnerActId implements Runnable {
            User user;
            Contact contact;

            public verifyRunnerActId (User u, Contact c) {
                user = u;
                contact = c;
            }
            @Override
            public void run() {
                // The contact is marked SYNCING before the request. On failure only an error is
                // reported; this code does not change that sync state back.
                mController.getContactMgMtComm().updateContactToSyncState(contact, SyncState.SYNCING);
                GetContactForAccountIdOperation op = new GetContactForAccountIdOperation(user, contact.getAccountId());
                op.run();
                if (op.isSuccessful()) {
                    mController.getContactMgMtComm().contactVerifiedForAccId(op.getUserName(),
                            op.getAccountID(), op.getGuid(), op.getDisplayName());
                } else {
                    processError(GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR, op.getFailureReason(), contact.getAccountId());
                }
            }
        }
        mExecutor.execute(new verifyRunnerActId(getCurrentUser(), contact));
    }

    /**
     * Sends a request to add a message to the list of messages/queing up the message for sending,
     * then sends the message to the given recipients
     *
     * @param text
     * @param conversation
     * @param attachFilePath
     * @param mimeType
     */
    @Override
    public void addMessageThenSend(final String text, final Conversation conversation, final String attachFilePath, final String mimeType, final boolean deleteTempFile) {
        class createRun implements Runnable {
            User user = getCurrentUser();
            String text;
            Conversation conversation;
            String copiedFilePath;
            String mimeType;
            boolean deleteTempFile;

            public createRun(String text, Conversation conversation, String attachFilePath, String mimeType, boolean deleteTempFile) {
                this.text = text;
                this.conversation = conversation;
                this.copiedFilePath = attachFilePath;
                this.mimeType = mimeType;
                this.deleteTempFile = deleteTempFile;
            }

            @Override
            public void run() {
                PrepareAttachmentForSendOperation prepareAttachmentForSendOperation = null;
                GFLog.log("sendMessage", "att mime: " + mimeType + " path: " + copiedFilePath);
                String attachmentGuid = null;
                // Runs only when a file path is given. Under memoryLock, the file is prepared
                // under a fresh random guid, and the temp file is deleted if asked. The prepared
                // file's new path then replaces the caller's path for the rest of the run.
                if (!TextUtils.isEmpty(copiedFilePath)) {
                    //Saving the picture
                    attachmentGuid = UUID.randomUUID().toString();
                    // memoryLock is also held by copyFileToInternalStorage and by attachment
                    // parsing in updateMissingAttachment and AttachmentLoader, so only one of
                    // these file jobs runs at a time.
                    synchronized (GFApplication.memoryLock) {
                        prepareAttachmentForSendOperation = new PrepareAttachmentForSendOperation(copiedFilePath, attachmentGuid, mimeType, deleteTempFile);
                        prepareAttachmentForSendOperation.run();
                    }
                    if (!prepareAttachmentForSendOperation.isSuccessful()) {
                        processError(GFError.GFErrorID.ATTACHMENT_PREPARE_FOR_SEND_ERROR, prepareAttachmentForSendOperation.getFailureReason(), copiedFilePath);
                        return;
                    } else {
                        copiedFilePath = prepareAttachmentForSendOperation.getNewPath();
                        // An empty new path ends the task before any message is inserted, so
                        // nothing appears in the conversation.
                        if (TextUtils.isEmpty(copiedFilePath)) {
                            processError(GFError.GFErrorID.ATTACHMENT_SEND_COPY_FILEPATH_ERROR, null, copiedFilePath);
                            return;
                        }
                    }
                }
                // The outgoing message gets its own random guid, and it is stored UNSYNCED with a
                // hash derived from that guid by SendMessageOperation.getAppAssignedHash.
                String messageAppAssignedGuid = UUID.randomUUID().toString();
                GFLog.log("OpsC.addMessageThenSend", "Message GUID:" + messageAppAssignedGuid);

                MessagePOJO messagePOJO = new MessagePOJO(text, new Date(), null,
                        messageAppAssignedGuid, SyncState.UNSYNCED, null, null, SendMessageOperation.getAppAssignedHash(messageAppAssignedGuid));

                // The message is inserted before any sending, so it shows in the conversation even
                // if the key check or the send fails later.
                Message insertedMessage = mController.getConversationMgMtComm().insertNewMessage(messagePOJO, conversation);

                if (!TextUtils.isEmpty(copiedFilePath)) {
                    // The attachment's hash combines the inserted message's guid and the
                    // attachment's guid, so each attachment of a message gets its own hash.
                    String attachmentHash = SendAttachmentOperation.getAppAssignedHash(insertedMessage.getAppAssignedGuid(), attachmentGuid);
                    AttachmentPOJO attachmentPOJO = new AttachmentPOJO(insertedMessage.getId(), attachmentGuid, copiedFilePath, mimeType, attachmentHash, null);
                    mController.getConversationMgMtComm().insertNewAttachment(attachmentPOJO);
                }
                mController.getConversationMgMtComm().messageUpdatedInConversation(insertedMessage.getConversationId());

                User user = mController.getUserMgMtUI().getCurrentUser();

                // Sending goes ahead only if the user's first key pair has a private key, a public
                // key and a guid. No other key pair is checked.
                if (user.getKeys() != null && user.getKeys().get(0) != null && user.getKeys().get(0).getPrivateKey() != null &&
                        user.getKeys().get(0).getPublicKey() != null && user.getKeys().get(0).getGuid() != null) {
                    // sendMessage queues a separate task on mMessageExecutor, so this task
                    // finishes without waiting for the send.
                    sendMessage(conversation, insertedMessage);
                } else {
                    // The stored message id goes out as the relevant data, so the error refers to
                    // the message that was left unsent.
                    processError(GFError.GFErrorID.MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR,
                            GFApplication.getInstance().getResources().
                                    getString(R.string.opcoordinator_user_lacks_personal_key),
                            String.valueOf(insertedMessage.getId()));
                }
            }
        }
        mExecutor.execute(new createRun(text, conversation, attachFilePath, mimeType, deleteTempFile));
    }

    /**
     * Flow to send message, called by addMessage
     *
     * @param conversation
     * @param message
     */
    @Override
    public void sendMessage(final Conversation conversation, final Message message) {
        class createRun implements Runnable {
            /**
             * Initialised when createRun is constructed, which happens on the caller's thread
             * inside sendMessage, so the send uses the user present at queue time.
             */
            User user = getCurrentUser();
            Conversation conversation;
            Message message;

            public createRun(Conversation conversation, Message message) {
                this.conversation = conversation;
                this.message = message;
            }

            @Override
            public void run() {
                // The whole send holds messagingLock, including any key refresh, the retry and
                // every attachment upload. It therefore never overlaps another send or
                // loadMessage's DAO checks.
                synchronized (GFApplication.messagingLock) {
                    GFLog.log(TAG, "User: " + user.toString() + "\nContacts: " + conversation.getContacts().toString()
                            + "\nMessage: " + message.toString());

                    SendMessageOperation sendMessageOp = createSendMessageOperation(user, conversation, message);

                    sendMessageOp.run();
                    GFLog.log("attachmentblues", "just ran sendmessage op");
                    if (!sendMessageOp.isSuccessful()) {
                        String failureReason = sendMessageOp.getFailureReason();
                        String appOutOfDateReason = GFApplication.getInstance().getString(R.string.app_out_of_date);
                        final String oldKeyReason = GFApplication.getInstance().getResources().getString(R.string.out_of_date_key);
                        String noAttachmentReason = GFApplication.getInstance().getResources().getString(R.string.attachment_file_doesnt_exist);
                        String keysNotFoundReason = GFApplication.getInstance().getResources().getString(R.string.missing_info);
                        GFApplication.getInstance().getResources().getString(R.string.no_username);
                        String noKeyOnServer = GFApplication.getInstance().getResources().getString(R.string.no_keys_on_server);
                        // A missing attachment file and an out-of-date app both end the send as
                        // ATTCHMENT_SEND_DOESNT_EXIST. processError then turns the out-of-date
                        // case into APP_OUT_OF_DATE, because the reason matches that string.
                        if (failureReason.equals(noAttachmentReason) || failureReason.equals(appOutOfDateReason)) {
                            processError(GFError.GFErrorID.ATTCHMENT_SEND_DOESNT_EXIST, failureReason, String.valueOf(message.getId()));
                            return;
                        }
                        // An out-of-date key or no key on the server triggers one refresh and
                        // retry: every contact in the conversation has its current public key
                        // fetched again and stored, and then the conversation and contacts are
                        // reloaded.
                        if (failureReason.equals(oldKeyReason) || failureReason.equals(noKeyOnServer)) {
                            GFLog.log("OpsCoordinator.sendMessage", "refreshing message contacts keys");
                            for (Contact contact : conversation.getContacts()) {
                                GFLog.log("SendMessageOp", "Updating Keys for contact: " + contact.getDisplayName() + "accountID: " + contact.getAccountId());
                                RetrievePublicKeyOperation rpkOp = runRetrievePublicKeyOpAndUpdateDAO(user, contact);
                                if (!rpkOp.isSuccessful()) {
                                    // When the server says the key info is missing, the contact is
                                    // looked up by account id, and whatever key and guid that
                                    // lookup returns are stored by user name. The lookup's own
                                    // success is not checked.
                                    if (rpkOp.getFailureReason().equals(keysNotFoundReason)) {
                                        //gets contact info if the user is logged out
                                        GetContactForAccountIdOperation getContactOp = new GetContactForAccountIdOperation(user, contact.getAccountId());
                                        getContactOp.run();
                                        mController.getContactMgMtComm().contactPKRetrievedWithUsername(contact.getUserName(),
                                                getContactOp.getPublicKey(), getContactOp.getGuid());
                                    }
                                } else {
                                    mController.getContactMgMtComm().contactPKRetrievedWithAccountId(contact.getAccountId(),
                                            rpkOp.getReceivedKey(), rpkOp.getReceivedGuid());
                                }
                            }
                            conversation.refresh();
                            for (Contact contact : conversation.getContacts()) {
                                contact.refresh();
                                // After the refresh, the first contact still lacking a current
                                // public key stops the send with two errors: one keyed to the
                                // conversation id for a logged-out contact, and one keyed to the
                                // message id marked dontresend.
                                if (contact.getCurrentKey() == null || contact.getCurrentKey().getPublicKey() == null) {
                                    GFLog.log("SendMessageOp", "After updating keys," + contact.getDisplayNameOrUserName() + "'s public key was found to be null on the server");
                                    processError(GFError.GFErrorID.SINGLE_DEVICE_CONTACT_LOGGED_OUT_ERROR, null, String.valueOf(conversation.getId()));
                                    processError(GFError.GFErrorID.MESSAGE_SEND_ERROR, failureReason, String.valueOf(message.getId()), "dontresend");
                                    return;
                                }
                            }
                            //resets the operation if all contacts have keys
                            SendMessageOperation sendMessageOpRetry = createSendMessageOperation(user, conversation, message);

                            sendMessageOpRetry.run();
                            if (!sendMessageOpRetry.isSuccessful()) {
                                processError(GFError.GFErrorID.MESSAGE_SEND_ERROR, failureReason, String.valueOf(message.getId()));
                                return;
                            }
                            //this will go forward with the rest of the method
                            sendMessageOp = sendMessageOpRetry;
                        } else {
                            processError(GFError.GFErrorID.MESSAGE_SEND_ERROR, failureReason, String.valueOf(message.getId()));
                            return;
                        }
                    }

                    boolean attachOpSuccess = true;
                    // Attachments upload one at a time after the message text. Each upload's
                    // server message id is written back by guid even when that upload failed, and
                    // the first failure stops the remaining uploads.
                    for (Attachment attachment : message.getAttachments()) {
                        SendAttachmentOperation attachmentOperation = new SendAttachmentOperation(user, conversation, message, attachment);
                        attachmentOperation.run();
                        // Both entities are reloaded so the AttachmentPOJO built next reflects
                        // what the upload operation saved.
                        message.refresh();
                        attachment.refresh();
                        AttachmentPOJO attachmentPOJO = AttachmentPOJO.getFromAttachment(attachment);
                        attachmentPOJO.setServerMessageId(attachmentOperation.getMessageIdFromServer());
                        mController.getConversationMgMtComm().updateAttachmentByGuid(attachment.getGuid(), attachmentPOJO);
                        if (!attachmentOperation.isSuccessful()) {
                            attachOpSuccess = false;
                            break;
                        }
                    }

                    // A message with no attachments leaves attachOpSuccess true, so success then
                    // depends only on the message operation. Success carries the server's message
                    // id and the app-assigned hash to the conversation manager.
                    if (attachOpSuccess && sendMessageOp.isSuccessful()) {
                        mController.getConversationMgMtComm().messageSentSuccessfully(message.getId(), sendMessageOp.getMessageIdFromServer(), sendMessageOp.getAppAssignedHash());
                    } else {
                        processError(GFError.GFErrorID.MESSAGE_SEND_ERROR, sendMessageOp.getFailureReason(), String.valueOf(message.getId()));
                    }
                }
            }
        }
        mMessageExecutor.execute(new createRun(conversation, message));
    }

    /**
     * Requests the contact's current public key, passing no guid. On success the key is stored
     * through refreshPublicKey. The operation is returned so the caller can read its success, its
     * failure reason and the received key.
     */
    private RetrievePublicKeyOperation runRetrievePublicKeyOpAndUpdateDAO(User user, Contact contact) {
        RetrievePublicKeyOperation rpkOp;
        rpkOp = new RetrievePublicKeyOperation(user, contact.getAccountId());
        rpkOp.run();
        if (rpkOp.isSuccessful()) {
            mController.getContactMgMtComm().refreshPublicKey(contact, rpkOp.getReceivedKey(), rpkOp.getReceivedGuid());
        }
        return rpkOp;
    }

    /**
     * Sends a request to retrieve the associated public key of a GUID, that is associated with a
     * certain account
     *
     * @param contact
     * @param guid
     */
    @Override
    public void retrievePublicKeyForContact(Contact contact, final String guid) {
        class createRun implements Runnable {
            User user;
            Contact contact;
            String guid;

            public createRun(User u, Contact c, String g) {
                user = u;
                contact = c;
                guid = g;
            }

            @Override
            public void run() {
                String accountId = contact.getAccountId();

                // A contact with no user name, or one that is neither SYNCHED nor SYNCING, is
                // first refreshed from the server by account id. A failure there is reported, but
                // the key request below still runs.
                if (TextUtils.isEmpty(contact.getUserName())
                        || (contact.getSyncStateEnum() != SyncState.SYNCHED && contact.getSyncStateEnum() != SyncState.SYNCING)) {
                    GFLog.log("Keypair NPE", "running verify account with id: " + contact.getId() + " because syncstate wasnt synched or syncing");
                    GetContactForAccountIdOperation op = new GetContactForAccountIdOperation(user, contact.getAccountId());
                    op.run();
                    if (op.isSuccessful()) {
                        GFLog.log("------", "op.isSuccessful() " + op.getUserName());
                        mController.getContactMgMtComm().updateContactWithGetContactOperationResults(contact,
                                op.getUserName(), op.getDisplayName());
                    } else {
                        processError(GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR,
                                op.getFailureReason(), String.valueOf(contact.getAccountId()));
                    }
                }

                // The guid selects the request. Null reports an error without contacting the
                // server; an empty string asks for the account's current key; any other value asks
                // for the key with that guid.
                if (guid == null) {
                    GFLog.log("test log", "there is no guid");
                    processError(GFError.GFErrorID.CONTACT_RETRIEVE_PUBLIC_KEY_ERROR
                            , "there is no guid/account is logged out", String.valueOf(contact.getAccountId()));
                } else {
                    RetrievePublicKeyOperation op;
                    if (guid.equals("")) {
                        op = new RetrievePublicKeyOperation(user, accountId);
                    } else {
                        op = new RetrievePublicKeyOperation(user, accountId, guid);
                    }
                    op.run();
                    // Reloading the contact picks up any user name stored by the refresh above,
                    // before the key is saved under that user name.
                    contact.refresh();
                    if (op.isSuccessful()) {
                        mController.getContactMgMtComm().contactPKRetrievedWithUsername(contact.getUserName(),
                                op.getReceivedKey(), op.getReceivedGuid());
                    } else {
                        GFLog.log("test log", "key pair download failed");
                        processError(GFError.GFErrorID.CONTACT_RETRIEVE_PUBLIC_KEY_ERROR, op.getFailureReason(), String.valueOf(contact.getAccountId()));
                    }
                }
            }
        }

        mExecutor.execute(new createRun(getCurrentUser(), contact, guid));

    }

    @Override
    /**
     * Sends a request to create a new key pair for a user and register the new key pair with
     * the server
     */
    public void createAndRegisterKeyPair() {
        class createRun implements Runnable {
            User user;

            public createRun(User u) {
                user = u;
            }

            @Override
            public void run() {
                GenerateKeyPairOperation gkpo = new GenerateKeyPairOperation();
                gkpo.run();
                // The key pair is saved locally with an empty guid before registration, and the
                // guid stays empty if registration fails. Only the public key is sent to the
                // server.
                Keypair kp = mController.getUserMgMtComm().createKeyPairObject
                        (gkpo.publicKey, gkpo.privateKey, "", user);
                RegisterPublicKeyOperation rpko = new RegisterPublicKeyOperation(kp.getPublicKey(), user);
                rpko.run();
                if (!rpko.isSuccessful()) {
                    processError(GFError.GFErrorID.USER_REGISTER_PUBLIC_KEY_ERROR, rpko.getFailureReason(), (String[]) null);
                } else {
                    mController.getUserMgMtComm().setGuidForKeypair(kp, rpko.getReceivedGuid());
                    // An identity check that only feeds the log line below: it shows whether
                    // user.getKeys() holds this same Keypair object after setGuidForKeypair.
                    boolean found = false;
                    for (Keypair keypair : user.getKeys()) {
                        if (keypair == kp) {
                            found = true;
                        }
                    }
                    GFLog.log("post update", found ? "found the keypair in the user's list" : "didnt find keypair!!");
                }
            }
        }
        mExecutor.execute(new createRun(getCurrentUser()));
    }

    /**
     * Sends a request to mark all messages of a conversation as read
     *
     * @param conversation
     */
    @Override
    public void markMessagesRead(final Conversation conversation) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Purely local: the read state changes on the conversation, and no server
                // operation runs and no result is reported.
                conversation.markAllMessagesRead();
            }
        });
    }

    /**
     * Sends a request to invite a contact
     *
     * @param contact
     */
    @Override
    public void sendInviteToContact(Contact contact) {
        class createRun implements Runnable {
            User user;
            Contact contact;

            public createRun(User u, Contact c) {
                user = u;
                contact = c;
            }

            @Override
            public void run() {
                // The invitation is addressed by the contact's user name, while a failure is
                // reported with its account id.
                SendInvitationOperation op = new SendInvitationOperation(user, contact.getUserName());
                op.run();
                if (!op.isSuccessful()) {
                    processError(GFError.GFErrorID.INVITATION_SEND_ERROR, op.getFailureReason(), String.valueOf(contact.getAccountId()));
                } else {
                    mController.getConversationMgMtComm().inviteSentSuccess(contact);
                }
            }
        }
        mExecutor.execute(new createRun(getCurrentUser(), contact));
    }

    /**
     * Sends a request to generate a new account confirmation token
     */
    @Override
    public void generateNewAccountConfirmationToken() {
        class createRun implements Runnable {
            User user;

            public createRun(User u) {
                user = u;
            }

            @Override
            public void run() {
                GenerateConfirmationTokenOperation op = new GenerateConfirmationTokenOperation(user);
                op.run();
                if (!op.isSuccessful()) {
                    // The user's display name is attached to the error as its relevant data.
                    processError(GFError.GFErrorID.USER_GENERATE_CONFIRMATION_TOKEN_ERROR, op.getFailureReason(), user.getDisplayName());
                } else {
                    mController.getUserMgMtComm().confirmationTokenGenerationSuccess();
                }
            }
        }
        mExecutor.execute(new createRun(getCurrentUser()));
    }

    /**
     * Sends a request to copy a file to the internal storage folder associated with the application
     *
     * @param externalFileUri
     */
    @Override
    public void copyFileToInternalStorage(final String externalFileUri) {
        class createRun implements Runnable {
            final String externalFileUri;

            public createRun(String eUri) {
                externalFileUri = eUri;
            }

            @Override
            public void run() {
                // The copy gets a random UUID as its name. The mime type is looked up from the
                // URI's extension through MimeTypeMap, which returns null for an unknown
                // extension. The source file is kept, because the last argument is false.
                String fileName = UUID.randomUUID().toString();
                PrepareAttachmentForSendOperation copyOp;
                synchronized (GFApplication.memoryLock) {
                    // Random file name, the picked file's mime type, and the source file is not deleted.
                    String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            mController.getFileMgMt().getFileExtensionForUri(Uri.parse(externalFileUri)));
                    copyOp = new PrepareAttachmentForSendOperation
                            (externalFileUri, fileName, mimeType, false);
                    copyOp.run();
                }
                if (copyOp.isSuccessful()) {
                    // On success only the new internal path is passed on; the caller receives no
                    // mime type or file name.
                    mController.getConversationMgMtComm().saveFileForJellyBeanWorkAroundSuccess(copyOp.getNewPath());
                } else {
                    processError(GFError.GFErrorID.ATTACHMENT_PREPARE_FOR_SEND_ERROR, copyOp.getFailureReason(), fileName);
                }
            }
        }
        mExecutor.execute(new createRun(externalFileUri));
    }

    @Override
    public void saveFileToExternalStorage(final String imagePath, final String extension, final boolean fromFetchAutoDownload, final String attachmentGuid) {
        class createRun implements Runnable {
            final String imagePath;
            final boolean fromFetchAutoDownload;
            final String attachmentGuid;
            private final String extension;

            public createRun(String iPath, String ex, boolean autoDownload, String guid) {
                imagePath = iPath;
                fromFetchAutoDownload = autoDownload;
                attachmentGuid = guid;
                this.extension = ex;
            }

            @Override
            public void run() {
                // On success a media-scanner broadcast is sent for the saved file's URI. Both
                // branches pause 500 ms before reporting.
                SavePictureOperation savePicOp = new SavePictureOperation(imagePath, extension);
                savePicOp.run();
                if (savePicOp.isSuccessful()) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(savePicOp.getNewFileUri());
                    if (fromFetchAutoDownload) {
                        // For auto-downloads, the attachment found by attachmentGuid is pointed at
                        // the saved copy, and the internal file at imagePath is deleted.
                        // attachmentGuid is used only in this branch.
                        Attachment attachment = mController.getConversationMgMtComm().findAttachmentByGuid(attachmentGuid);
                        attachment.setFileUri(savePicOp.getNewFileUri().toString());
                        attachment.update();
                        mController.getConversationMgMtComm().deleteInternalAttachmentFile(imagePath);
                    }
                    GFApplication.getInstance().getApplicationContext().sendBroadcast(mediaScanIntent);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mController.getConversationMgMtComm().attachmentSavedToLocalSuccess(fromFetchAutoDownload);
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    processError(GFError.GFErrorID.SAVE_ATTACHMENT_ERROR, savePicOp.getFailureReason(), imagePath);
                }
            }
        }
        mExecutor.execute(new createRun(imagePath, extension, fromFetchAutoDownload, attachmentGuid));
    }

    @Override
    public void clearThreadExecutor() {
        // shutdownNow interrupts running tasks and discards queued ones. Only mExecutor is
        // replaced; mMessageExecutor and threads started with new Thread keep running.
        mExecutor.shutdownNow();

        mExecutor = new ThreadPoolExecutor(
                2, //core size
                5, // max size
                10, // timeout
                TimeUnit.SECONDS, // timeout unit
                new LinkedBlockingQueue());

        GFLog.log("Executor", "restarted");

    }


    @Override
    public void uploadPrivateKey(final String passphrase) {
        class createRun implements Runnable {
            String passphrase;

            public createRun(String passphrase) {
                this.passphrase = passphrase;
            }

            @Override
            public void run() {
                // Reads the current user straight from the model through
                // User.getCurrentUser(mController), rather than through getCurrentUser, and works
                // on that user's current key pair.
                User currentUser = User.getCurrentUser(mController);
                Keypair kp = currentUser.getCurrentKey();
                // The key pair is marked SYNCING before the upload. A failure is reported, but
                // this code does not reset that state.
                mController.getUserMgMtComm().updateKeyPairSyncStatus(kp, SyncState.SYNCING);
                UpdateKeyPairOperation updateKeyPairOperation = new UpdateKeyPairOperation(kp,
                        currentUser, passphrase);
                updateKeyPairOperation.run();
                if (updateKeyPairOperation.isSuccessful()) {
                    mController.getUserMgMtComm().uploadPrivateKeySuccess(kp);
                } else {
                    processError(GFError.GFErrorID.USER_UPLOAD_PRIVATE_KEY_ERROR,
                            updateKeyPairOperation.getFailureReason(), (String[]) null);
                }
            }
        }
        // A plain new Thread outside both pools, so clearThreadExecutor and resetUser neither
        // cancel it nor wait for it.
        new Thread(new createRun(passphrase)).start();
    }

    @Override
    public void decryptKey(final Keypair kp, final String passphrase) {
        class createRun implements Runnable {
            @Override
            public void run() {
                // Decrypts the key pair's stored encrypted private key with the passphrase.
                // Success is reported first; then the user's own account is fetched, and its
                // message retention time is applied only when the server returned one.
                DecryptKeyOperation decryptKeyOperation = new DecryptKeyOperation(
                        kp.getEncryptedPrivateKey(), passphrase);
                decryptKeyOperation.run();
                if (decryptKeyOperation.isSuccessful()) {
                    mController.getUserMgMtComm().keyPairDecryptionSucceeded(kp, decryptKeyOperation.getDecryptedKey());
                    GetContactForAccountIdOperation aop = new GetContactForAccountIdOperation(getCurrentUser(), getCurrentUser().getAccountId());
                    aop.run();
                    if (aop.isSuccessful()) {
                        if (aop.getMessageRetentionTime() != null) {
                            mController.getUserMgMtComm().updateUserInfo(aop.getMessageRetentionTime(), null);
                        }
                    } else {
                        processError(GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR, aop.getFailureReason(), getCurrentUser().getAccountId());
                    }
                } else {
                    processError(GFError.GFErrorID.USER_DECRYPT_KEY_ERROR,
                            decryptKeyOperation.getFailureReason(), String.valueOf(kp.getGuid()));
                }
            }

        }
        new Thread(new createRun()).start();
    }

    @Override
    public void logOutUser() {
        // Runs on its own thread because resetUser, reached from here, blocks until both pools
        // drain; a task inside a pool would be waiting on its own pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeletePushTokenOperation dOperation = null;
                // The push token is deleted only when one is stored; the key pair is deleted on
                // the server only in SINGLE_DEVICE mode.
                if (getCurrentUser().getPushId() != null) {
                    dOperation = new DeletePushTokenOperation(getCurrentUser(),
                            getCurrentUser().getPushId());
                    dOperation.run();
                }
                DeleteKeyPairOperation deleteKeyPairOperation = null;
                if (getCurrentUser().getOperationModeEnum() == UserOperationMode.SINGLE_DEVICE) {
                    deleteKeyPairOperation = new DeleteKeyPairOperation(getCurrentUser());
                    deleteKeyPairOperation.run();
                }
                // Logout completes when the key deletion succeeded, or in MULTI_DEVICE mode where
                // none was attempted; a failed push-token delete does not block that. For example,
                // SINGLE_DEVICE with a failed token delete but a successful key delete still
                // completes. Otherwise the token failure is reported first, then the key failure.
                if ((deleteKeyPairOperation != null && deleteKeyPairOperation.isSuccessful()) ||
                        (deleteKeyPairOperation == null && getCurrentUser().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE)) {
                    resetUser();
                    mController.getUserMgMtComm().logOutComplete();
                } else
                if (dOperation != null && !dOperation.isSuccessful()) {
                    processError(GFError.GFErrorID.USER_LOG_OUT_ERROR,
                            dOperation.getFailureReason(), (String[]) null);
                } else if (deleteKeyPairOperation != null && !deleteKeyPairOperation.isSuccessful()) {
                    processError(GFError.GFErrorID.USER_LOG_OUT_ERROR,
                            deleteKeyPairOperation.getFailureReason(), (String[]) null);
                }
            }
        }).start();
    }

    @Override
    public void resetUser() {
        // shutdown lets running and queued tasks finish, and awaitTermination then waits up to
        // Integer.MAX_VALUE seconds for them. It must not be called from a task on either pool,
        // which would wait on itself.
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mExecutor = new ThreadPoolExecutor(
                2, //core size
                5, // max size
                10, // timeout
                TimeUnit.SECONDS, // timeout unit
                new LinkedBlockingQueue());

        GFLog.log("Executor", "restarted");

        // The message pool is drained the same way, so any fetch or send already queued finishes
        // before the user data is wiped below.
        mMessageExecutor.shutdown();
        try {
            mMessageExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mMessageExecutor = new ThreadPoolExecutor(
                2, //core size
                5, // max size
                10, // timeout
                TimeUnit.SECONDS, // timeout unit
                new LinkedBlockingQueue());

        GFLog.log("MessageExecutor", "restarted");

        mController.getConversationMgMtUI().clearAllCyphrNotifications(mController.getContext());

        mController.getUserMgMtUI().wipeUserData();
        // Clearing the DAO session drops its cached entities, so objects loaded before the wipe
        // are not served from memory afterwards.
        mController.getDaoContainer().modelSession.clear();
    }

    @Override
    public void updateMissingAttachments(Set<Attachment> missingAttachments) {
        class createRun implements Runnable {
            Set<Attachment> attachments;

            public createRun(Set<Attachment> attachments) {
                this.attachments = attachments;
            }

            @Override
            public void run() {
                // Each updateMissingAttachment call queues its own task on mExecutor, so this loop
                // only schedules work, and the attachments are processed as separate jobs.
                for (Attachment attachment : attachments) {
                    updateMissingAttachment(attachment);
                }
            }
        }
        mExecutor.execute(new createRun(missingAttachments));
    }

    @Override
    public void updateMissingAttachment(Attachment attachment) {
        class createRun implements Runnable {
            Attachment attachment;

            public createRun(Attachment attachment) {
                this.attachment = attachment;
            }

            @Override
            public void run() {
                // Without a server message id there is nothing to fetch, so the attachment's hash
                // is reported in an ATTACHMENT_UPDATE_ERROR.
                if (attachment.getServerId() == null) {
                    processError(GFError.GFErrorID.ATTACHMENT_UPDATE_ERROR, "Server id for attachment is null", attachment.getAppAssignedHash());
                } else {
                    FetchMessageOperation fmo = fetchMessage(attachment.getServerId().toString());
                    // Only an ATTACHMENT envelope is parsed; a MESSAGE envelope passes through
                    // without an update or an error.
                    if (fmo != null && fmo.getType() == GenericBlockProto.EnvelopeBlock.Type.ATTACHMENT) {
                        ParseAttachmentOperation pao;
                        synchronized (GFApplication.memoryLock) {
                            pao = new ParseAttachmentOperation(fmo.getAttachmentBlock());
                            pao.run();
                        }
                        if (!pao.isSuccessful()) {
                            GFLog.log("fetch", "parse attachment failed: " + pao.getFailureReason());
                            return;
                        }
                        // The POJO carries the parsed guid, file path and mime type. A null result
                        // from updateAttachmentByGuid is only logged, with no error reported.
                        AttachmentPOJO attachmentPOJO = new AttachmentPOJO(0, pao.getAppAssignedGuid(), pao.getAttachmentPath(), pao.getMimeType(), null, null);
                        Attachment updatedAttachment = mController.getConversationMgMtComm().updateAttachmentByGuid(pao.getAppAssignedGuid(), attachmentPOJO);
                        if (updatedAttachment == null) {
                            GFLog.log("attachmentblues", "failed to update attachment: " + pao.getAppAssignedGuid());
                            GFLog.log("fetch", "failed to update attachment: " + pao.getAppAssignedGuid());
                        } else {
                            GFLog.log("attachmentblues", "successfully updated attachment: " + pao.getAppAssignedGuid());
                            Message message = mController.getDaoContainer().modelSession.getMessageDao().load(updatedAttachment.getMessageId());
                            // Once every attachment of the owning message has arrived, the
                            // conversation is refreshed, the server copy is acknowledged and the
                            // file is auto-saved if enabled. Unlike AttachmentLoader, no
                            // notification is shown.
                            if (message != null && message.isAllAttachmentReceived()) {
                                mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
                                acknowledgeMessage(attachment.getServerId().toString(), true);
                                if (getCurrentUser().getAutoSaveAttachments()) {
                                    String extension = getExtension(updatedAttachment.getMimeType());
                                    saveFileToExternalStorage(GFApplication.getInstance().getController().getFileMgMt().getRealPath(Uri.parse(updatedAttachment.getFileUri())),
                                            extension, true, updatedAttachment.getGuid());
                                }
                            }
                        }
                        GFLog.log("fetch", "attachment updated");
                    } // fall through
                    // Runs after the attachment branch as well. fetchMessage can return a non-null
                    // operation whose isSuccessful is false when the sender's signature check
                    // failed; such an attachment is still stored above and then also reported
                    // here.
                    if (fmo == null) {
                        processError(GFError.GFErrorID.ATTACHMENT_UPDATE_ERROR, "fetch message operation was null", attachment.getAppAssignedHash());
                    } else if (!fmo.isSuccessful()) {
                        processError(GFError.GFErrorID.ATTACHMENT_UPDATE_ERROR, fmo.getFailureReason(), attachment.getAppAssignedHash());
                    }
                }

            }

        }
        mExecutor.execute(new createRun(attachment));
    }

    /**
     * Only image/gif maps to gif; every other mime type, including null, gives jpg.
     */
    private String getExtension(String mimeType) {
        String extension = "jpg";
        if ("image/gif".equals(mimeType)) {
            extension = "gif";
        }
        return extension;
    }

    @Override
    public void updateCurrentUserInfo() {
        class createRun implements Runnable {
            @Override
            public void run() {
                GetContactForAccountIdOperation aop = new GetContactForAccountIdOperation(getCurrentUser(), getCurrentUser().getAccountId());
                aop.run();
                if (aop.isSuccessful()) {
                    // Unlike decryptKey, the retention time is passed on without a null check.
                    mController.getUserMgMtComm().updateUserInfo(aop.getMessageRetentionTime(), null);
                } else {
                    processError(GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR, aop.getFailureReason(), getCurrentUser().getAccountId());
                }
            }
        }
        new Thread(new createRun()).start();
    }

    @Override
    public void updateAccount(final String displayName, final int retentionTimeHours, final String type) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both the display name and the retention hours are sent whatever the type. type
                // must not be null, since equals is called on it.
                UpdateAccountOperation updateAccountOperation =
                        new UpdateAccountOperation(getCurrentUser(), displayName, retentionTimeHours);
                updateAccountOperation.run();
                if (updateAccountOperation.isSuccessful()) {
                    // type picks the success callback: AccountUpdateDisplayName reports the name,
                    // AccountUpdateRetentionTime reports the hours, and any other string goes to
                    // updateAccountSucceeded(type).
                    if (type.equals("AccountUpdateDisplayName")) {
                        mController.getUserMgMtComm().updateDisplayNameSuccess(displayName);
                    } else if (type.equals("AccountUpdateRetentionTime")) {
                        mController.getUserMgMtComm().updateRetentionTimeSuccess(retentionTimeHours);
                    } else {
                        mController.getUserMgMtComm().updateAccountSucceeded(type);
                    }
                } else {
                    // updateAccountFailed runs for every type. An error is reported only for the
                    // two known types, carrying the value that was being changed.
                    mController.getUserMgMtComm().updateAccountFailed(type, updateAccountOperation.getFailureReason());
                    if (type.equals("AccountUpdateDisplayName")) {
                        processError(GFError.GFErrorID.USER_UPDATE_ACCOUNT_ERROR,
                                updateAccountOperation.getFailureReason(), displayName);
                    } else if (type.equals("AccountUpdateRetentionTime")) {
                        processError(GFError.GFErrorID.USER_UPDATE_ACCOUNT_ERROR,
                                updateAccountOperation.getFailureReason(), String.valueOf(retentionTimeHours));
                    }
                }
            }
        });
    }

    @Override
    public void syncDisplayNameAndRetentionTime(final String displayName, final int retentionTimeHours) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GetContactForAccountIdOperation getAccountOperation = new GetContactForAccountIdOperation(getCurrentUser(), getCurrentUser().getAccountId());
                getAccountOperation.run();
                if (getAccountOperation.isSuccessful()) {
                    // The values reported come from the server's account record for the current
                    // user.
                    mController.getUserMgMtComm().syncDisplayNameAndRetentionTimeSuccess(getAccountOperation.getDisplayName(),
                            getAccountOperation.getMessageRetentionTime());
                } else {
                    processError(GFError.GFErrorID.USER_ACCOUNT_SYNC_ERROR,
                            getAccountOperation.getFailureReason(), (String[]) null);
                }
            }
        });

    }

    @Override
    public void submitBugReport(final String message, final String email, final String ticketId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The account id is read from the current user when the thread runs; the report's
                // outcome goes to the user manager or the error manager.
                SubmitBugReportOperation op = new SubmitBugReportOperation(message, email, ticketId, User.getCurrentUser(mController).getAccountId());
                op.run();
                if (op.isSuccessful()) {
                    mController.getUserMgMtComm().submitBugReportSuccess();
                } else {
                    processError(GFError.GFErrorID.USER_BUG_REPORT_ERROR, op.getFailureReason(), (String[]) null);
                }
            }
        }).start();
    }

    @Override
    public void contactSupport(final String message, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as submitBugReport, sending a message and email with the current
                // account id.
                ContactSupportOperation op = new ContactSupportOperation(message, email, User.getCurrentUser(mController).getAccountId());
                op.run();
                if (op.isSuccessful()) {
                    mController.getUserMgMtComm().contactSupportSuccess();
                } else {
                    processError(GFError.GFErrorID.USER_CONTACT_SUPPORT_ERROR, op.getFailureReason(), (String[]) null);
                }
            }
        }).start();
    }

    @Override
    public void deleteMessage(Message m) {
        class createRun implements Runnable {
            Message message;

            public createRun(Message m) {
                message = m;
            }

            @Override
            public void run() {
                // Purely local: no server call runs. The attachments are copied into a list before
                // the message row is deleted, and their files and rows are deleted afterwards.
                Conversation conversation = message.getConversation();
                ArrayList<Attachment> attachmentsToDelete = new ArrayList<Attachment>();
                for (Attachment attachment : message.getAttachments()) {
                    attachmentsToDelete.add(attachment);
                }
                mController.getDaoContainer().modelSession.getMessageDao().deleteInTx(message);
                if (attachmentsToDelete.size() > 0) {
                    for (Attachment attachment : attachmentsToDelete) {
                        // An attachment never downloaded has no fileUri and no local file;
                        // otherwise its path part is used as the local file.
                        if (attachment.getFileUri() != null) {
                            File attachmentFileToDelete = new File(Uri.parse(attachment.getFileUri()).getPath());
                            attachmentFileToDelete.delete();
                        }
                    }
                    mController.getDaoContainer().modelSession.getAttachmentDao().deleteInTx(attachmentsToDelete);
                }
                // The conversation is saved, and then the conversation manager is told that the
                // conversation changed.
                conversation.update();
                mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
            }
        }
        mExecutor.execute(new createRun(m));
    }

    @Override
    public void requestWebPanelUri() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GetWebControlPanelOperation operation = new GetWebControlPanelOperation();
                operation.run();
                // The result URI is passed on even when the operation failed, and the error is
                // reported after it.
                mController.getUserMgMtComm().requestWebPanelUriResult(operation.getResultUri());
                if (!operation.isSuccessful()) {
                    processError(GFError.GFErrorID.USER_REQUEST_WEBPANEL_ERROR, operation.getFailureReason(), (String[]) null);
                }
            }
        });
    }

    /**
     * Used by fetchMessage for every download, so an override changes how every fetch is
     * performed.
     */
    protected FetchMessageOperation createFetchMessageOperation(User user, String messageId) {
        return new FetchMessageOperation(user, messageId);
    }

    /**
     * Used for both the first send attempt and the retry in sendMessage.
     */
    protected SendMessageOperation createSendMessageOperation(User user, Conversation conversation, Message message) {
        return new SendMessageOperation(user, conversation, message);
    }

    @Override
    public void deleteMessagesOnServerWithIds(final List<String> messageIds) {
        class createRun implements Runnable {
            User user;
            List<String> messageIds;

            public createRun(User u, List<String> messageIds) {
                user = u;
                this.messageIds = messageIds;
            }

            @Override
            public void run() {
                // The result is not checked, and nothing is reported either way.
                DeleteConversationOperation delConvOp = new DeleteConversationOperation(user, messageIds);
                delConvOp.run();
            }
        }
        mExecutor.execute(new createRun(getCurrentUser(), messageIds));
    }

    /**
     * Inner, non-static classes, so the loaders use the enclosing coordinator's controller,
     * processError and getCurrentUser. When loadMessage returns false, the coordinator leaves the
     * message unacknowledged.
     */
    public abstract class AbstractMessageLoader {
        protected FetchMessageOperation fmo;

        protected AbstractMessageLoader(FetchMessageOperation fmo) {
            this.fmo = fmo;
        }

        public abstract boolean loadMessage();
    }

    public class MessageLoader extends AbstractMessageLoader {

        public MessageLoader(FetchMessageOperation fmo) {
            super(fmo);
        }

        @Override
        public boolean loadMessage() {
            // A message with neither text nor children is rejected with false, so it is neither
            // acknowledged nor recorded as the last id.
            if (TextUtils.isEmpty(fmo.getMessage()) && fmo.getChildList().size() == 0) {
                return false;
            }
            MessagePOJO messagePojo = null;
            Contact contact = mController.getContactMgMtComm().fetchContactwithAccId(fmo.getSender());

            // The server timestamp is in seconds, and Date expects milliseconds: 1,500,000,000
            // seconds becomes 1,500,000,000,000 ms. The 1000L keeps the multiplication in long
            // arithmetic.
            long unixTimestamp = fmo.getServerTimestamp() * 1000L;
            messagePojo = new MessagePOJO(fmo.getMessage(),
                    new Date(unixTimestamp), contact, null,
                    SyncState.SYNCHED, fmo.getMessageId(), fmo.isUnverified(),
                    fmo.getMessageHash());

            Message message = mController.getConversationMgMtComm().insertFetchedMessage(messagePojo, fmo.getRecipientAccountIdList());
            List<GenericBlockProto.MessageBlock.Child> childList = fmo.getChildList();
            GFLog.log("Op Coordinator", (childList != null) ? String.valueOf(childList.size()) : "ChildList null");
            // Each child becomes an attachment row with its guid and hash but no path or mime
            // type; AttachmentLoader later fills these in by guid.
            for (GenericBlockProto.MessageBlock.Child child : childList) {
                AttachmentPOJO attachmentPOJO = new AttachmentPOJO(message.getId(), child.getChildGuid(), null, null, fmo.getChildHash(child), null);
                mController.getConversationMgMtComm().insertNewAttachment(attachmentPOJO);
            }
            // Only a message with no attachments and non-empty text notifies here. A message with
            // attachments notifies once AttachmentLoader sees that all of them have been received.
            if (message.getAttachments().isEmpty() && !message.getText().equals("")) {
                // Text message is received here, no attachments
                mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
                mController.getConversationMgMtComm().displayNotification(message);
            }
            return true;
        }
    }

    public class AttachmentLoader extends AbstractMessageLoader {

        protected AttachmentLoader(FetchMessageOperation fmo) {
            super(fmo);
        }

        @Override
        public boolean loadMessage() {

            ParseAttachmentOperation pao;
            // Parsing runs under memoryLock, shared with the other attachment file work in this
            // class.
            synchronized (GFApplication.memoryLock) {
                pao = new ParseAttachmentOperation(fmo.getAttachmentBlock());
                pao.run();
            }
            if (!pao.isSuccessful()) {
                processError(GFError.GFErrorID.ATTACHMENT_PARSE_ERROR, pao.getFailureReason(), fmo.getMessageId());
                return false;
            }
            // The POJO carries the server message id alongside the parsed guid, path and mime
            // type, so the attachment records which server message it came from.
            AttachmentPOJO attachmentPOJO = new AttachmentPOJO(0, pao.getAppAssignedGuid(),
                    pao.getAttachmentPath(), pao.getMimeType(), null, fmo.getMessageId());
            Attachment updatedAttachment = mController.getConversationMgMtComm().updateAttachmentByGuid(pao.getAppAssignedGuid(), attachmentPOJO);
            // An update that finds no attachment is reported, but it returns true, so the message
            // is still acknowledged and the last id advanced.
            if (updatedAttachment == null) {
                processError(GFError.GFErrorID.ATTACHMENT_UPDATE_ERROR, null, pao.getAppAssignedGuid());
                return true;
            }
            Message message = mController.getDaoContainer().modelSession.getMessageDao().load(updatedAttachment.getMessageId());
            // Once every attachment of the owning message has arrived, the conversation is
            // refreshed, a notification is shown and, if enabled, the file is saved to external
            // storage.
            if (message != null && message.isAllAttachmentReceived()) {
                // all attachments of the message have arrived, so update and notify
                mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
                mController.getConversationMgMtComm().displayNotification(message);
                if (getCurrentUser().getAutoSaveAttachments()) {
                    String extension = getExtension(updatedAttachment.getMimeType());
                    saveFileToExternalStorage(GFApplication.getInstance().getController().getFileMgMt().getRealPath(Uri.parse(updatedAttachment.getFileUri())),
                            extension, true, updatedAttachment.getGuid());
                }
            }

            return true;
        }
    }
}
