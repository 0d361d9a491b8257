/*
 * Turns each GFError into a log line, a recovery step and UI events, and maps errors to
 * user-facing text. processError logs first, then runs the recovery for the error ID: it fails or
 * resends a message, marks a key or the user SYNC_FAILED, retries key registration, or posts
 * contact, version or logout events. Afterwards it posts a generic ErrorEvent for every ID except
 * the message-send IDs and ATTACHMENT_SEND_ERROR. The relevant-data array is read per ID as a
 * message id, account id, email or conversation id. getUIErrorMessage is separate and has no side
 * effects: it only picks a localized string.
 */
package com.rallerex.cyphr.manager;

import android.text.TextUtils;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AppBelowMinimumVersionEvent;
import com.rallerex.cyphr.bus.ContactUpdatedEvent;
import com.rallerex.cyphr.bus.ErrorEvent;
import com.rallerex.cyphr.bus.SingleDeviceContactLoggedOutEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.AttachmentDao;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.ConversationDao;
import com.rallerex.cyphr.model.ConversationRelationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.InviteDao;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.MessageDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;

public class ErrorMgMt implements ErrorMgMtComm {

    /**
     * DAO handles are fetched once from the controller's model session in the constructor.
     */
    private ConversationDao mConversationDao;
    private ContactDao mContactDao;
    private ConversationRelationDao mConversationRelationDao;
    private MessageDao mMessageDao;
    private InviteDao mInviteDao;
    private AttachmentDao mAttachDao;
    private UserDao mUserDao;

    /**
     * Static, so every constructor call replaces the controller that all instances use.
     */
    private static MainControllerInterface mController;
    private static final String TAG = "ErrorMgMt";

    public ErrorMgMt (MainControllerInterface controller) {
        mController = controller;
        DaoSession session = mController.getDaoContainer().modelSession;
        mConversationDao = session.getConversationDao();
        mContactDao = session.getContactDao();
        mConversationRelationDao = session.getConversationRelationDao();
        mMessageDao = session.getMessageDao();
        mInviteDao = session.getInviteDao();
        mAttachDao = session.getAttachmentDao();
        mUserDao = session.getUserDao();
    }

    /**
     * Logging runs before the response, so the log line is written even if the recovery step
     * throws.
     */
    @Override
    public void processError(GFError gfError) {
        outputLogStatement(gfError);
        runErrorResponce(gfError);
    }

    private void runErrorResponce(final GFError gfError) {
        // Starts as a one-element array so that index 0 can always be read; with no relevant data
        // it yields "".
        String[] relevantDataStrings = {""};
        // TODO: make this more elegant as generalized responses to errors begin to happen

        if (gfError.getRelevantData() != null) {
            relevantDataStrings = gfError.getRelevantData();
        }
        switch(gfError.getErrorId()){
            case CONTACT_GET_BY_ID_ERROR:
                // Index 0 is read as the account id of the contact whose fetch failed.
                Contact failedContact = Contact.getContactByAccountId(mController, relevantDataStrings[0]);
                String userName = null;
                Boolean userNameValidated = null;
                // userName and the false validation flag are set only for a stored contact that
                // has a name; otherwise the event carries null for both.
                if (failedContact != null && failedContact.getUserName() != null) {
                    userName = failedContact.getUserName();
                    userNameValidated = false;
                }
                GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent(userName, userNameValidated));
                break;
            case CONTACT_GET_BY_EMAIL_ERROR:
                // Index 0 is the email that failed lookup, passed on as the name with validation
                // false.
                GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent(relevantDataStrings[0], false));
                break;
            case MESSAGE_SEND_ERROR:
            case MESSAGE_SEND_OLD_CONTACT_KEY_ERROR:
            case MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR:
                // Index 0 must be a decimal message id, or parseLong throws NumberFormatException;
                // the round trip normalizes the text, so "007" is queried as "7".
                Long message_id = Long.parseLong(relevantDataStrings[0]);
                Message message = mMessageDao.queryBuilder().where(MessageDao.Properties.Id.eq(String.valueOf(message_id))).unique();
                // The stored row is marked read and SYNC_FAILED, and the screen told, before any resend is attempted.
                if (message != null) {
                    message.setRead(true);
                    message.setSyncStateEnum(SyncState.SYNC_FAILED);
                    message.update();
                    mController.getConversationMgMtComm().messageUpdatedInConversation(message.getConversationId());
                }
                // A resend happens only when exactly one data entry came with the error: {"42"}
                // resends message 42, while {"42","x"} only marks it failed.
                if (relevantDataStrings.length == 1) {
                    mController.getConversationMgMtComm().resendMessageAfterFail(message);
                }
                break;
            case MESSAGE_FETCH_IDS_ERROR:
                mController.getConversationMgMtComm().messageLoadingStarted(0, 0);
                break;
            case USER_REGISTER_PUBLIC_KEY_ERROR:
                // The server's failure reason is handed to the retry so the user manager can act
                // on it.
                mController.getUserMgMtComm().retryPublicKeyRegistration(gfError.getFailureReason());
                break;
            case USER_UPLOAD_PRIVATE_KEY_ERROR:
                // The failed key is the current user's current key pair, and its state goes
                // through the user manager rather than a DAO here.
                Keypair kp = User.getCurrentUser(mController).getCurrentKey();
                mController.getUserMgMtComm().updateKeyPairSyncStatus(kp, SyncState.SYNC_FAILED);
                break;
            case APP_OUT_OF_DATE:
                GFApplication.getInstance().getController().getBus().post(new AppBelowMinimumVersionEvent());
                break;
            case USER_AUTH_ERROR:
                User user = mController.getUserMgMtUI().getCurrentUser();
                // The state is stored as the enum ordinal, so reordering SyncState constants would
                // change what saved rows mean.
                user.setSyncState(SyncState.SYNC_FAILED.ordinal());
                mUserDao.update(user);
                break;
            case SINGLE_DEVICE_CONTACT_LOGGED_OUT_ERROR:
                // Index 0 must be a decimal conversation id; Long.valueOf throws
                // NumberFormatException on anything else.
                String conversationDaoID = relevantDataStrings[0];
                Conversation conversation = Conversation.getConversationByConversationId(
                        mController, Long.valueOf(conversationDaoID));
                GFApplication.getInstance().getController().getBus()
                        .post(new SingleDeviceContactLoggedOutEvent(conversation));
                break;
            default:
                break;
        }

        // send error to UI for generic handling unless error has already been handled
        // TODO: may need to show this to the user if it is important information
        if (gfError.getErrorId() != GFError.GFErrorID.MESSAGE_SEND_ERROR
            && gfError.getErrorId() != GFError.GFErrorID.MESSAGE_SEND_OLD_CONTACT_KEY_ERROR
            && gfError.getErrorId() != GFError.GFErrorID.MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR
            && gfError.getErrorId() != GFError.GFErrorID.ATTACHMENT_SEND_ERROR) {
            // The send errors excluded here already got their own handling above;
            // ATTACHMENT_SEND_ERROR has no case above, so it is only logged.
            GFApplication.getInstance().getController().getBus().post(new ErrorEvent(gfError));
        }
    }

    /**
     * Builds one diagnostic line per error ID from the joined relevant data and, for most IDs, the
     * failure reason, then writes it under TAG.
     */
    private void outputLogStatement(GFError gfError) {
        String errorMessageString;
        String relevantDataString = "";
        if (gfError.getRelevantData() != null) {
            // Entries are joined with a comma and space, so {"12","34"} becomes "12, 34".
            relevantDataString = TextUtils.join(", ", gfError.getRelevantData());
        }
        switch (gfError.getErrorId()){
            case CONTACT_GET_BY_EMAIL_ERROR:
                errorMessageString = "Contact retrieval by email failed -- email: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case CONTACT_GET_BY_ID_ERROR:
                errorMessageString = "Contact retrieval by account id failed -- account_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            // The four send-failure lines carry only the message id, not the failure reason.
            case MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR:
                errorMessageString = "Message Failed, User Lacks Key -- message_id: " + relevantDataString;
                break;
            case MESSAGE_SEND_OLD_CONTACT_KEY_ERROR:
                errorMessageString = "Message Send Failed, Old Contact Key -- message_id: " + relevantDataString;
                break;
            case MESSAGE_SEND_ERROR:
                errorMessageString = "Message Failed to Send -- message_id: " + relevantDataString;
                break;
            case ATTACHMENT_SEND_ERROR:
                errorMessageString = "Attachment Failed to Send -- message_id: " + relevantDataString;
                break;
            case MESSAGE_FETCH_IDS_ERROR:
                errorMessageString = "Fetch Message Ids Failed -- " + gfError.getFailureReason();
                break;
            case MESSAGE_FETCH_ERROR:
                errorMessageString = "Message Fetch Failed -- message_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR:
                errorMessageString = "Message Fetched Encrypted With Old Keys -- message_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case MESSAGE_FETCH_DECRYPTION_ERROR:
                errorMessageString = "Message Fetched Decryption Error -- message_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case MESSAGE_ACKNOLEDGEMENT_ERROR:
                errorMessageString = "Message Acknowledgement Error -- message_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case ATTACHMENT_PARSE_ERROR:
                errorMessageString = "Attachment Parse Failed -- message_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case ATTACHMENT_UPDATE_ERROR:
                errorMessageString = "Attachment Update Failed -- guid: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case CONTACT_RETRIEVE_PUBLIC_KEY_ERROR:
                errorMessageString = "Contact public key retreival failed -- account_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case INVITATION_SEND_ERROR:
                errorMessageString = "Invite Send to Contact Failed -- account_id: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case USER_AUTH_ERROR:
                errorMessageString = "User Auth Error -- " + gfError.getFailureReason();
                break;
            case USER_REGISTER_PUBLIC_KEY_ERROR:
                errorMessageString = "Register User Public Key Failed -- " + gfError.getFailureReason();
                break;
            case USER_REGISTER_PUSH_TOKEN_ERROR:
                errorMessageString = "Register User Push Token Failed -- token: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case USER_UPLOAD_PRIVATE_KEY_ERROR:
                errorMessageString = "Upload User Private Key Failed -- " + gfError.getFailureReason();
                break;
            case USER_DECRYPT_KEY_ERROR:
                errorMessageString = "Key Decryption Failed -- key pair guid: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case USER_LOG_OUT_ERROR:
                errorMessageString = "Log Out Error -- " + gfError.getFailureReason();
                break;
            case USER_ACCOUNT_SYNC_ERROR:
                errorMessageString = "Sycing User Account Display Name and Retention Time Failed -- " + gfError.getFailureReason();
                break;
            case USER_BUG_REPORT_ERROR:
                errorMessageString = "Bug Report send Failed -- " + gfError.getFailureReason();
                break;
            case USER_CONTACT_SUPPORT_ERROR:
                errorMessageString = "Contact Support send Error -- " + gfError.getFailureReason();
                break;
            case USER_GENERATE_CONFIRMATION_TOKEN_ERROR:
                errorMessageString = "User Generate Token Failed -- display name: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case USER_UPDATE_ACCOUNT_ERROR:
                errorMessageString = "Update Account Failed -- changed value: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case USER_REQUEST_WEBPANEL_ERROR:
                errorMessageString = "Request for Web Control panel URI failed due to: " + gfError.getFailureReason();
                break;
            case ATTACHMENT_SEND_ABORTED_ERROR:
                errorMessageString = "Attachment Send Aborted -- uri: " + relevantDataString + " -- " + gfError.getFailureReason();
                break;
            case ATTACHMENT_SEND_COPY_FILEPATH_ERROR:
                errorMessageString = "Attachment Copy File Path Error -- copied file path: " + relevantDataString;
                break;
            case ATTACHMENT_PREPARE_FOR_SEND_ERROR:
                errorMessageString = "Failure in PrepareAttachmentForSendOperation due to: " + gfError.getFailureReason();
                break;
            case SINGLE_DEVICE_CONTACT_LOGGED_OUT_ERROR:
                // Fixed text; any relevant data or reason sent with this ID is not logged.
                errorMessageString = "Attempted to send message to single-device contact who has logged out, popping info modal on UI";
                break;
            default:
                // Unlisted IDs fall back to the localized server-connection text from the
                // controller's context.
                errorMessageString =
                        mController.getContext().getString(R.string.server_connection_error);
                // Data and reason are appended only when the joined data is non-empty, so null
                // data or {""} logs the bare resource text.
                if (!relevantDataString.equals("")) {
                    errorMessageString += " -- relevant_data " + relevantDataString + " -- " +
                            gfError.getFailureReason();
                }
            break;
        }
        GFLog.log(TAG, errorMessageString);

    }

    @Override
    public String getUIErrorMessage(GFError gfError) {
        String errorString;
        String relevantDataString = "";
        if (gfError.getRelevantData() != null) {
            // Joined the same way as for logging; only the confirmation-token case below uses it.
            relevantDataString = TextUtils.join(", ", gfError.getRelevantData());
        }
        switch (gfError.getErrorId()){
            case USER_BUG_REPORT_ERROR:
                errorString = mController.getContext().getString(R.string.errormgmt_bug_report_error);
                break;
            case USER_CONTACT_SUPPORT_ERROR:
                errorString = mController.getContext().getString(R.string.errormgmt_contact_support_error);
                break;
            // These seven send, contact-lookup and account-sync IDs all share a single
            // account-info message.
            case MESSAGE_SEND_LACKS_PERSONAL_KEY_ERROR:
            case MESSAGE_SEND_OLD_CONTACT_KEY_ERROR:
            case MESSAGE_SEND_ERROR:
            case ATTACHMENT_SEND_ERROR:
            case CONTACT_GET_BY_ID_ERROR:
            case CONTACT_RETRIEVE_PUBLIC_KEY_ERROR:
            case USER_ACCOUNT_SYNC_ERROR:
                errorString = mController.getContext().getString(R.string.unable_fetch_acc_info);
                break;
            case USER_UPLOAD_PRIVATE_KEY_ERROR:
                errorString = mController.getContext().getString(R.string.upload_private_key_error);
                break;
            case MESSAGE_FETCH_ERROR:
                errorString = mController.getContext().getString(R.string.failed_to_fetch_message);
                break;
            case MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR:
                errorString = mController.getContext().getString(R.string.failed_to_fetch_message_old_keys);
                break;
            case MESSAGE_FETCH_DECRYPTION_ERROR:
                errorString = mController.getContext().getString(R.string.failed_to_decrypt_message);
                break;
            case INVITATION_SEND_ERROR:
                errorString = mController.getContext().getString(R.string.invitation_activity_sent_invitation_fail);
                break;
            case USER_DECRYPT_KEY_ERROR:
                errorString =
                        mController.getContext().getString(R.string.enter_passphrase_activity_passphrase_error);
                break;
            case USER_LOG_OUT_ERROR:
                errorString = mController.getContext().getString(R.string.settings_logout_fail);
                break;
            case USER_GENERATE_CONFIRMATION_TOKEN_ERROR:
                // The joined data fills the resource's format placeholder, so {"abc"} puts "abc"
                // into the already-exists text.
                errorString = String.format(
                            mController.getContext().getString(R.string.createaccount_activity_account_already_exists),
                            relevantDataString);
                break;
            case ATTACHMENT_UPDATE_ERROR:
                errorString = mController.getContext().getString(R.string.attachment_wasnt_downloaded);
                break;
            case SAVE_ATTACHMENT_ERROR:
                errorString = mController.getContext().getString(R.string.attachment_wasnt_saved);
                break;
            case ATTACHMENT_SEND_ABORTED_ERROR:
            case ATTCHMENT_SEND_DOESNT_EXIST:
                errorString = mController.getContext().getString(R.string.attachment_file_doesnt_exist);
                break;
            case ATTACHMENT_PREPARE_FOR_SEND_ERROR:
                // This case shows the failure reason text as it came, not a resource string.
                errorString = gfError.getFailureReason();
                break;
            // Unlisted IDs get the generic server-connection text.
            default:
                errorString = mController.getContext().getString(R.string.server_connection_error);
                break;
        }
        return errorString;
    }

}
