/*
 * Instrumented tests that check contact lookup, message insertion into conversations, read
 * marking, conversation deletion, and attachment insert and update, all through a mock main
 * controller backed by the local DAO session. Before each test, setUp builds the controller, wipes
 * every table, and inserts the current user and one unsynced contact. Many controller calls finish
 * work in the background, so tests sleep for fixed intervals before they query the DAOs for sync
 * states, ids and counts. The DAO fields are assigned in clearDB and used by setUp and the tests,
 * so clearDB must run after the controller exists.
 */
package com.rallerex.cyphr.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.AttachmentDao;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.ConversationDao;
import com.rallerex.cyphr.model.ConversationRelationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.InviteDao;
import com.rallerex.cyphr.model.KeypairDao;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.MessageDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;
import com.rallerex.cyphr.model.pojo.AttachmentPOJO;
import com.rallerex.cyphr.model.pojo.MessagePOJO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManagementTests extends AndroidTestCase {

    /**
     * The current user's name and account id; tests fetch a contact by these values, so the
     * contact they expect is the user's own account.
     */
    public static final String TEST_EMAIL = "testuser@mail.example";
    public static final String TEST_ID = "TestAccId";

    private MainControllerInterface mainController;
    private KeypairDao mKeyPairDAO;
    private ContactDao mContactDao;
    private UserDao mUserDao;
    private InviteDao mInviteDao;
    private ConversationDao mConversationDao;
    private DaoSession mDaoSession;
    private ConversationRelationDao mConversationRelationDao;
    private MessageDao mMessageDao;
    private AttachmentDao mAttachmentDao;
    private Contact testContact1;
    private Contact testContact2;
    private Contact testContact3;
    private volatile User testUser;

    /**
     * Order matters here: the controller must exist before clearDB reads the DAOs from it, and the
     * user is inserted only after the wipe so it survives.
     */
    @Override
    public void setUp() {

        String userName = TEST_EMAIL;
        String userAcctId = TEST_ID;

        setupMainController(userName, userAcctId);
        clearDB();
        User user = User.createEmptyUser(userName, "aaa", null);
        // The account id is set after createEmptyUser, which receives only the name, a password
        // and a null context.
        user.setAccountId(userAcctId);
        mUserDao.insert(user);

        // A known contact is stored as UNSYNCED with a lower-case user name, so tests can later
        // fetch it by that address.
        testContact3 = new Contact();
        testContact3.setUserNameLowerCase("contact3@mail.example");
        testContact3.setAccountId("testContact3");
        testContact3.setSyncStateEnum(SyncState.UNSYNCED);
        mContactDao.insert(testContact3);
    }

    /**
     * Each DAO comes from the controller's model session and every table is emptied. The session
     * is then cleared so entities cached before the wipe are not returned by later queries.
     */
    private void clearDB() {
        mDaoSession = mainController.getDaoContainer().modelSession;
        mKeyPairDAO = mDaoSession.getKeypairDao();
        mContactDao = mDaoSession.getContactDao();
        mUserDao = mDaoSession.getUserDao();
        mInviteDao = mDaoSession.getInviteDao();
        mMessageDao = mDaoSession.getMessageDao();
        mConversationDao = mDaoSession.getConversationDao();
        mConversationRelationDao = mDaoSession.getConversationRelationDao();
        mAttachmentDao = mDaoSession.getAttachmentDao();
        mKeyPairDAO.deleteAll();
        mContactDao.deleteAll();
        mInviteDao.deleteAll();
        mUserDao.deleteAll();
        mConversationDao.deleteAll();
        mConversationRelationDao.deleteAll();
        mMessageDao.deleteAll();
        mAttachmentDao.deleteAll();
        mDaoSession.clear();
    }

    private void setupMainController(String uname, String accId) {
        // The mock receives the test context, the user's name and account id, and a fixed GUID
        // string.
        mainController = new MainControllerMock(mContext, uname, accId, "GUID");
    }

    /**
     * A UI fetch by email starts a background sync. After a 3 s wait, exactly one contact row
     * named TEST_EMAIL must be SYNCHED, and looking it up by TEST_ID must reach the same row.
     */
    public void testContactMgMt1() {
        mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // unique() expects at most one matching row, so a duplicate contact for this address makes
        // the test fail.
        testContact1 = mContactDao.queryBuilder().where(ContactDao.Properties.UserName.eq(TEST_EMAIL)).unique();
        if (testContact1.getSyncStateEnum() != SyncState.SYNCHED)
            fail("failed sync");
        testContact2 = mContactDao.queryBuilder().where(ContactDao.Properties.AccountId.eq(TEST_ID)).unique();
        if (testContact1.getId() != testContact2.getId())
            fail("failed match");

    }

    /**
     * Two lookups, one by email on the UI side and one by account id on the comm side, return
     * contacts at once with different ids. After a 4 s sync both rows must be SYNCHED and equal.
     */
    public void testContactMgMt2() {
        testContact1 = mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        testContact2 = mainController.getContactMgMtComm().fetchContactwithAccId(TEST_ID);

        if (testContact1.getId() == testContact2.getId())
            fail("match is incorrect");
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Contact updatedContact1 = mContactDao.queryBuilder().where(ContactDao.Properties.UserName.eq(TEST_EMAIL)).unique();
        Contact updatedContact2 = mContactDao.queryBuilder().where(ContactDao.Properties.AccountId.eq(TEST_ID)).unique();
        // The equality check runs only when both contacts synced, so a sync failure is reported
        // first.
        if (updatedContact1.getSyncStateEnum() != SyncState.SYNCHED ||
                updatedContact2.getSyncStateEnum() != SyncState.SYNCHED)
            fail("Failed to sync");
        else {
            if (!updatedContact1.equals(updatedContact2))
                fail("fail fetched with error");
        }
    }

    /**
     * One hundred messages from testContact1 to the current user and contact3 must all land in a
     * single conversation, unread. After markMessageRead and a 2 s wait, the unread count must
     * drop to 0.
     */
    public void testReadUnreadMessages() throws InterruptedException {
        testContact1 = mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        testContact3 = mainController.getContactMgMtUI().fetchContactWithEmail("contact3@mail.example");
        Thread.sleep(5000);
        // Each pass builds a new recipients list with the same two account ids, so every message
        // belongs to the same conversation.
        for (int i = 0; i < 100; i++) {
            MessagePOJO message = new MessagePOJO("Test", new Date(), testContact1, null, SyncState.SYNCHED, null, null, null);
            List<String> recipients = new ArrayList<String>();
            recipients.add(User.getCurrentUser(mainController).getAccountId());
            recipients.add(testContact3.getAccountId());
            mainController.getConversationMgMtComm().insertFetchedMessage(message, recipients);
        }
        // A queryBuilder with no condition, followed by unique(), works only if exactly one
        // conversation exists, which confirms that the 100 messages were grouped.
        Conversation c = mainController.getDaoContainer().modelSession.getConversationDao().queryBuilder().unique();
        if (c.hasUnreadmessages() != 100)
            fail("new messages are not unread");
        // The same Conversation object is checked again after marking, so its unread count must
        // reflect the change without a re-query.
        mainController.getConversationMgMtUI().markMessageRead(c);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (c.hasUnreadmessages() != 0)
            fail("messages are not rewad after mark");
    }

    /**
     * The setup matches the read/unread test. The test then checks that messages exist and no
     * invites are stored, deletes the conversation, and requires that messages and invites are all
     * gone.
     */
    public void testDeleteConversation() throws InterruptedException {
        testContact1 = mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        testContact3 = mainController.getContactMgMtUI().fetchContactWithEmail("contact3@mail.example");
        Log.v("testconv", "start");
        Thread.sleep(3000);
        for (int i = 0; i < 100; i++) {
            Log.v("testconv", "message#" + i);
            MessagePOJO message = new MessagePOJO("Test", new Date(), testContact1, null, SyncState.SYNCHED, null, null, null);
            List<String> recipients = new ArrayList<String>();
            recipients.add(User.getCurrentUser(mainController).getAccountId());
            recipients.add(testContact3.getAccountId());
            mainController.getConversationMgMtComm().insertFetchedMessage(message, recipients);
        }
        Conversation c = mainController.getDaoContainer().modelSession.getConversationDao().queryBuilder().unique();
        if (mainController.getDaoContainer().modelSession.getMessageDao().queryBuilder().count() == 0)
            fail("There are no conversations");
        if (mainController.getDaoContainer().modelSession.getInviteDao().queryBuilder().count() != 0)
            fail("there are no invites");
        // The counts are read right after deleteConversation with no sleep, so the deletion is
        // expected to finish before the call returns.
        mainController.getConversationMgMtUI().deleteConversation(c);
        if (mainController.getDaoContainer().modelSession.getMessageDao().queryBuilder().count() != 0)
            fail("not all messages are deleted");
        if (mainController.getDaoContainer().modelSession.getInviteDao().queryBuilder().count() != 0)
            fail("not all invites are deleted");
    }

    /**
     * A single message addressed only to the current user gets a new attachment tied to its id.
     * After 1 s exactly one attachment row must exist, UNSYNCED and linked to that message.
     */
    public void testInsertNewAttachment1() throws InterruptedException {
        testContact1 = mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        Thread.sleep(3000);
        MessagePOJO message = new MessagePOJO("Test", new Date(), testContact1, null, SyncState.SYNCHED, null, null, null);
        List<String> recipients = new ArrayList<String>();
        recipients.add(User.getCurrentUser(mainController).getAccountId());
        Message insertedMessage =  mainController.getConversationMgMtComm().insertFetchedMessage(message, recipients);
        // This attachment is built from the inserted message's id, a GUID and a hash; the other
        // arguments are null.
        AttachmentPOJO attachmentPOJO = new AttachmentPOJO(insertedMessage.getId(), "attachmentGuid", null, null, "attachmentHash", null);
        mainController.getConversationMgMtComm().insertNewAttachment(attachmentPOJO);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<Attachment> aList = mainController.getDaoContainer().modelSession.getAttachmentDao().queryBuilder().list();
        if (aList.size() != 1)
            fail("Empty Attachment is mot inserted");
        Attachment attachment1 = aList.get(0);
        if (attachment1.getSyncStateEnum() != SyncState.UNSYNCED)
            fail ("Wrong sync state of attachment");
        if (attachment1.getMessageId() != insertedMessage.getId())
            fail ("Wrong messageId");
    }

    /**
     * An attachment is inserted as in the previous test and then updated by GUID. The updated row
     * must keep the original message id and take the new file path.
     */
    public void testInsertNewAttachment2() throws InterruptedException {
        testContact1 = mainController.getContactMgMtUI().fetchContactWithEmail(TEST_EMAIL);
        Thread.sleep(3000);
        MessagePOJO message = new MessagePOJO("Test", new Date(), testContact1, null, SyncState.SYNCHED, null, null, null);
        List<String> recipients = new ArrayList<String>();
        recipients.add(User.getCurrentUser(mainController).getAccountId());
        Message insertedMessage =  mainController.getConversationMgMtComm().insertFetchedMessage(message, recipients);
        AttachmentPOJO attachmentPOJO = new AttachmentPOJO(insertedMessage.getId(), "attachmentGuid", null, null, "attachmentHash", null);
        mainController.getConversationMgMtComm().insertNewAttachment(attachmentPOJO);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The update carries message id 0 and a path in the slot that later reads back as
        // getFileUri. So a zero message id in the update must not replace the stored one.
        AttachmentPOJO attachmentPOJO2 = new AttachmentPOJO(0,"attachmentGuid", "AttachmentPath", "AttachMimeType", null, null);
        Attachment a = mainController.getConversationMgMtComm().updateAttachmentByGuid("attachmentGuid", attachmentPOJO2);
        // updateAttachmentByGuid returns the updated entity, or null, which fails here when no row
        // matches.
        if(a == null)
            fail ("Failed to update attachment");
        if (a.getMessageId()!=(insertedMessage.getId()))
            fail ("Wrong messageId");
        if(!"AttachmentPath".equals(a.getFileUri()))
            fail ("Wrong messageId");
    }

    /**
     * Builds a fully set user: UNSYNCED, notifications on, push unregistered, crash reporting off,
     * and stamped with the app's current version. It is then stored through mUserDao, which
     * clearDB must already have assigned.
     */
    private void createTestUser() {
        testUser = User.createEmptyUser("qa-user5@accounts.example", "TEST_PASSWORD_5", mContext);
        testUser.setUserName("qa-user5@accounts.example");
        testUser.setAccountId("8f473cdc8ae511e4991256fa9c83d793");
        testUser.setPassword("TEST_PASSWORD_5");
        testUser.setSyncState(SyncState.UNSYNCED.ordinal());
        testUser.setNotifications(true);
        testUser.setPushRegistered(false);
        testUser.setCrashReportingEnabled(false);
        testUser.setAppVersion(GFApplication.getInstance().getAppVersion());

        mUserDao.insert(testUser);
    }

}
