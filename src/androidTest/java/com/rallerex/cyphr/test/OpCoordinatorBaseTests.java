/*
 * Base class for instrumented tests of the operation coordinator. They run a real MainController
 * and wait for results that arrive as Otto bus events. setUp creates the controller, wipes all
 * tables and registers this instance on the application controller's bus; tearDown unregisters and
 * nulls the shared test entities. Subscriber methods refresh testUser, testContact or
 * testConversation from the database and clear the matching awaiting flag. Subclasses set a flag,
 * start an operation, then poll the flag with stall, stallWhileTrue or a sleep loop. The flags and
 * entities are volatile so that writes made in subscriber methods are seen by the polling loop.
 */
package com.rallerex.cyphr.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.rallerex.cyphr.bus.ContactKeyPairUpdatedEvent;
import com.rallerex.cyphr.bus.ContactUpdatedEvent;
import com.rallerex.cyphr.bus.LoginCompletedEvent;
import com.rallerex.cyphr.bus.MessageUpdatedEvent;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.bus.UserKeyPairDecryptedEvent;
import com.rallerex.cyphr.bus.UserKeyPairUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainController;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.AttachmentDao;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.ConversationDao;
import com.rallerex.cyphr.model.ConversationRelationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.InviteDao;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.KeypairDao;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.MessageDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;
import com.squareup.otto.Subscribe;

public class OpCoordinatorBaseTests extends AndroidTestCase {

    /**
     * Only the authentication flag starts true. Every other wait must set its flag to true before
     * the operation begins, or a poll would end at once.
     */
    protected volatile boolean awaitingAuthentication = true;
    protected volatile boolean awaitingPushSuccessReceive;
    protected volatile boolean awaitingKeyRegistration;
    protected volatile boolean awaitingMessageSend;
    protected volatile boolean awaitingVerifyAccountWithEmail;
    protected volatile boolean awaitingVerifyAccountWithAccId;
    protected volatile boolean awaitingMessageReceive;
    protected volatile boolean awaitingPublicKeyRetrieval;
    protected volatile boolean awaitingError;
    protected volatile boolean awaitingPairDecrypt;
    protected volatile User testUser;
    protected volatile Contact testContact;
    protected volatile Conversation testConversation;
    protected MainControllerInterface mainController;
    protected DaoSession ds;
    protected KeypairDao kpd;
    protected ContactDao cd;
    protected UserDao uDAO;
    protected InviteDao id;
    protected MessageDao md;
    protected ConversationDao convd;
    protected AttachmentDao mAttachmentDao;
    protected ConversationRelationDao convReld;

    /**
     * With the entities null, subscribers that check for null ignore events that arrive after a
     * test ends.
     */
    protected void flushLocalVars() {
        testUser = null;
        testContact = null;
        testConversation = null;
    }

    @Override
    public void setUp() {
        mainController = new MainController(mContext);
        clearDB();

        //register bus subscribers
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void tearDown() {

        //unregister bus subscribers
        GFApplication.getInstance().getController().getBus().unregister(this);

        // clear all local information when the test completes.
        flushLocalVars();
    }

    /**
     * Polled by stallWhileTrue; it returns true while the test is still waiting.
     */
    protected interface Condition {
        boolean check();
    }

    /**
     * Any contact update clears both verification flags together, but only while a test contact is
     * set; the contact is refreshed first so assertions read stored values.
     */
    @Subscribe
    public void onContactUpdate(ContactUpdatedEvent event) {
        Log.v("Test broadcast", "contactUpdateReceiver, testContact="+testContact);
        if (testContact != null) {
            testContact.refresh();
            awaitingVerifyAccountWithEmail = false;
            awaitingVerifyAccountWithAccId = false;
        }
    }

    /**
     * Any message event ends the receive wait. The send wait ends only when every message in
     * testConversation reads SYNCHED after a refresh; for example, if one of three messages is
     * still UNSYNCED, the flag stays true until a later event.
     */
    @Subscribe
    public void onMessageUpdate(MessageUpdatedEvent event) {
        Log.d("===111", "MESSAGES_UPDATES receive");
        awaitingMessageReceive = false;
        if (testConversation != null) {
            testConversation.refresh();
            boolean missing_sync = false;
            for (Message m : testConversation.getMessages()) {
                // Each message is refreshed because a cached entity may still hold an old sync
                // state.
                m.refresh();
                if (m.getSyncStateEnum() != SyncState.SYNCHED) {
                    Log.d("===111", "message: " + m +" state="+m.getSyncStateEnum());
                    missing_sync = true;
                }
            }
            Log.d("===111", "missing_sync=" + missing_sync);
            if (!missing_sync) {
                awaitingMessageSend = false;
            }
        }
    }

    /**
     * testUser is refreshed without a null check, so a test must create it before any user key
     * pair event can arrive. The wait ends only once the current key exists and is SYNCHED.
     */
    @Subscribe
    public void onKeyPairUpdate(UserKeyPairUpdatedEvent event) {
        Log.v("Test broadcast", "KeyReceiver");
        testUser.refresh();
        Keypair kp = testUser.getCurrentKey();
        if (kp == null) {
            return;
        }
        if(kp.getSyncState() == SyncState.SYNCHED.ordinal()){
            awaitingKeyRegistration = false;
        }
    }

    @Subscribe
    public void onPushComplete(PushCompletedEvent event) {
        awaitingPushSuccessReceive = false;
    }

    /**
     * The wait ends on SYNCHED or SYNC_FAILED, so a failed login also stops the poll, and the
     * test's own assertions then decide the outcome.
     */
    @Subscribe
    public void onLoginComplete(LoginCompletedEvent event) {
        Log.v("Test broadcast", "KeyReceiver");
        testUser.refresh();
        if(testUser.getSyncState() == SyncState.SYNCHED.ordinal() || testUser.getSyncState() == SyncState.SYNC_FAILED.ordinal()){
            awaitingAuthentication = false;
        }
    }

    @Subscribe
    public void onKeyPairDecryption(UserKeyPairDecryptedEvent event) {
        awaitingPairDecrypt = false;
    }

    @Subscribe
    public void onContactKeyPairUpdate(ContactKeyPairUpdatedEvent event) {
        Log.v("Test broadcast", "contactKeypairReceiver");
        if (testContact != null) {
            awaitingPublicKeyRetrieval = false;
        }
    }

    /**
     * Each DAO field is assigned from the new controller's session, then every table is emptied,
     * with conversation relations deleted first.
     */
    protected void clearDB() {
        ds = mainController.getDaoContainer().modelSession;
        kpd = ds.getKeypairDao();
        cd  = ds.getContactDao();
        id  = ds.getInviteDao();
        md  = ds.getMessageDao();
        convd = ds.getConversationDao();
        uDAO = ds.getUserDao();
        mAttachmentDao = ds.getAttachmentDao();
        convReld = ds.getConversationRelationDao();
        convReld.deleteAll();
        kpd.deleteAll();
        cd.deleteAll();
        id.deleteAll();
        md.deleteAll();
        convd.deleteAll();
        uDAO.deleteAll();
        mAttachmentDao.deleteAll();
    }

    protected void createTestUser() {
        createTestUser("qa-single1@accounts.example", "TEST_PASSWORD_1", "6b2b816ec9a4b2881239593b54e0a8ee");
    }

    /**
     * Builds an UNSYNCED user with push unregistered and crash reporting off, and stores it as
     * testUser so the subscriber methods can refresh it.
     */
    protected void createTestUser(String name, String password, String accountId) {
        testUser = User.createEmptyUser(name, password, mContext);
        testUser.setUserName(name);
        testUser.setAccountId(accountId);
        testUser.setPassword(password);
        testUser.setSyncState(SyncState.UNSYNCED.ordinal());
        testUser.setNotifications(true);
        testUser.setPushRegistered(false);
        testUser.setCrashReportingEnabled(false);
        testUser.setAppVersion(GFApplication.getInstance().getAppVersion());

        uDAO.insert(testUser);
    }

    /**
     * Sleeps for a fixed time; an interrupt only prints the trace and returns early.
     */
    protected void stall(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    // Sleeps in 500 ms steps while the condition holds, at most maxCount steps.
    protected int stallWhileTrue(Condition condition, int maxCount) {
        // The do-while always sleeps once before the first check. The returned count is the number
        // of completed steps: with maxCount 10 and a condition that stays true it returns 10 after
        // about 5 s, and a condition already false returns 1. An interrupted sleep is not counted.
        int count = 0;
        do {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (condition.check() && count < maxCount);

        Log.v("testfailure", "stallWhileTrue, count="+count);
        return count;
    }

    /**
     * Uses a pre-existing verified test account to check that authentication restores the account
     * id and yields a keypair with a public key and an encrypted private key but no plain private
     * key. It then checks that decrypting with the password fills in the private key.
     */
    protected void downloadEncryptedPrivateKey() {

        //Set up testUser with the pre-existing verified test account

        createTestUser("qa-user7@accounts.example", "TEST_PASSWORD_7", "7a356eb484764732e823033bb7de7377");
        Log.v("ecrprivkey", "start");
        // The account id is blanked in the stored user so the later check proves that
        // authentication filled it back in.
        testUser.setAccountId("");
        uDAO.update(testUser);

        // The flag is set before authenticate starts, so a fast event clears it rather than being
        // overwritten afterward.
        awaitingAuthentication = true;

        mainController.getOpCoordinator().authenticate();

        int count = 0;
        // The loop waits at most 60 steps of 500 ms, about 30 s, for onLoginComplete.
        while (awaitingAuthentication && count < 60) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        assertTrue("Authentication broadcast wasn't receved", !awaitingAuthentication);
        assertTrue("account was set to: " + testUser.getAccountId(), testUser.getAccountId().equals("7a356eb484764732e823033bb7de7377"));
        assertTrue("user is not SYNCHED", testUser.getSyncState() == SyncState.SYNCHED.ordinal());

        // getCurrentKey is read after onLoginComplete refreshed testUser, so it reflects the
        // downloaded keypair.
        Keypair keypair = testUser.getCurrentKey();

        assertTrue("Private Key should be null", keypair.getPrivateKey() == null);
        assertTrue("Public Key should not be null", keypair.getPublicKey() != null);
        assertTrue("Encrypted Private Key should not be null", keypair.getEncryptedPrivateKey() != null);


        // The flag is raised before decryption starts, so that onKeyPairDecryption can lower it.
        awaitingPairDecrypt = true;
        mainController.getUserMgMtUI().decryptKeypairWithDecryptionKey(keypair, "TEST_PASSWORD_7");
        // count is reset, so decryption gets its own 60 steps (about 30 s).
        count = 0;
        while (awaitingPairDecrypt && count < 60) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        assertTrue("user update broadcast wasn't receved", !awaitingPairDecrypt);
        // This checks the keypair object obtained before decryption, so the decrypted private key
        // must be visible through that same instance.
        assertTrue("Private Key should not be null", keypair.getPrivateKey() == null ? false : true);

    }

}
