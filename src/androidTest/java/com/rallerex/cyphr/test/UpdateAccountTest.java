/*
 * Instrumentation tests of account updates made through the user and contact management UI
 * helpers, with confirmation arriving as an AccountUpdatedEvent on the application's Otto bus.
 * setUp builds a controller, wipes the local tables, inserts a user with a known display name and
 * retention time, then registers this instance on the bus; tearDown unregisters it. Update tests
 * set awaitingDisplayNameUpdate, trigger the change and poll until onAccountUpdate clears the flag
 * or about three seconds pass, then read the current user back. The flag is volatile because the
 * event handler and the polling loop can run on different threads.
 */
package com.rallerex.cyphr.test;

import android.test.AndroidTestCase;

import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainController;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.ConversationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.InviteDao;
import com.rallerex.cyphr.model.KeypairDao;
import com.rallerex.cyphr.model.MessageDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;
import com.squareup.otto.Subscribe;

public class UpdateAccountTest extends AndroidTestCase {

    /**
     * User name and account id of the account inserted locally as the test user.
     */
    private static final String liveTestUserName = "member.seven@mail.example";
    private static final String liveTestAccountId = "dee4ecec9cb711e483e87aedc2c20754";
    private static final String DUMMY_DISPLAY_NAME = "Dummy name";
    private static final int DUMMY_RETENTION_TIME = 120;
    /**
     * Both differ from the initial retention of 168 set in createTestUser, so a successful change
     * is observable.
     */
    private static final int NEW_RETENTION_TIME = 240;
    private static final String testSearchContactEmail = "member.eight@mail.example";
    /**
     * Also the test user's initial display name, which the update tests check as a precondition.
     */
    private static final String testSearchContactDisplayName = "Android J. Unit";
    private MainControllerInterface mainController;

    @Override
    public void setUp() {
        // Order matters: clearDB reads the controller's DAO session, createTestUser inserts
        // through the uDAO clearDB sets, and bus registration comes last.
        setupMainController("member.nine@mail.example", "TestAccId");
        clearDB();
        createTestUser();
        // Registers on the bus of the application's controller, a different object from
        // mainController; must be paired with the unregister in tearDown so later tests' events do
        // not reach this instance.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void tearDown() {
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    private KeypairDao mKeyPairDAO;
    private DaoSession mDaoSession;
    private ContactDao mContactDao;
    private UserDao mUserDao;
    private InviteDao mInviteDao;
    private MessageDao mMessageDao;
    private ConversationDao mConversationDao;

    private void clearDB() {
        mDaoSession = mainController.getDaoContainer().modelSession;

        mKeyPairDAO = mDaoSession.getKeypairDao();
        mContactDao = mDaoSession.getContactDao();
        mUserDao = mDaoSession.getUserDao();
        mInviteDao = mDaoSession.getInviteDao();
        mMessageDao = mDaoSession.getMessageDao();
        mConversationDao = mDaoSession.getConversationDao();

        mKeyPairDAO.deleteAll();
        mContactDao.deleteAll();
        mInviteDao.deleteAll();
        mUserDao.deleteAll();
        mConversationDao.deleteAll();
        mMessageDao.deleteAll();
        // Empties the session's identity cache so entities loaded before the deletes are not
        // returned later from memory.
        mDaoSession.clear();
        uDAO = mDaoSession.getUserDao();
    }

    private void createTestUser() {
        testUser = User.createEmptyUser(liveTestUserName, "<live-test-password>", mContext);
        testUser.setUserName(liveTestUserName);
        testUser.setAccountId(liveTestAccountId);
        testUser.setDisplayName(testSearchContactDisplayName);
        testUser.setPassword("<live-test-password>");
        testUser.setSyncState(SyncState.UNSYNCED.ordinal());
        testUser.setCrashReportingEnabled(false);
        // Initial retention of 168, distinct from both DUMMY_RETENTION_TIME and
        // NEW_RETENTION_TIME.
        testUser.setRetentionTime(168);
        uDAO.insert(testUser);
    }

    private void setupMainController(String uname, String accId){
        mainController = new MainController(mContext);
    }

    /**
     * Fixed sleep; if interrupted it prints the trace and returns early instead of rethrowing.
     */
    private void stall(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public void testDisplayNameChange() {
        if (!mainController.getUserMgMtUI().getCurrentUser().getDisplayName().equals(testSearchContactDisplayName)) {
            fail("Initial Display Name not set properly");
        }
        // The flag is raised before the update call so an event arriving immediately is not lost.
        awaitingDisplayNameUpdate = true;
        mainController.getUserMgMtUI().updateDisplayName("Robin");
        int count = 0;
        // At most 6 sleeps of 500 ms, so the wait ends after about 3000 ms; an interrupted sleep
        // does not increase count.
        while (awaitingDisplayNameUpdate && count<6) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingDisplayNameUpdate) fail("Server never responded");
        if (!mainController.getUserMgMtUI().getCurrentUser().getDisplayName().equals("Robin")) {
            fail("Display Name Not Changed");
        }
    }

    public void testRetentionTimeChange(){
        testRetentionTimeChange(NEW_RETENTION_TIME);
    }

    /**
     * JUnit 3 runs only parameterless test methods, so this overload runs only through
     * testRetentionTimeChange(), which passes 240.
     */
    public void testRetentionTimeChange(int newRetentionTime) {
        if(!mainController.getUserMgMtUI().getCurrentUser().getDisplayName().equals(testSearchContactDisplayName)){
            fail("Initial Display Name not set properly");
        }
        // Reuses the display name flag; any AccountUpdatedEvent clears it, whichever field
        // changed.
        awaitingDisplayNameUpdate = true;
        mainController.getUserMgMtUI().updateRetentionTime(newRetentionTime);
        int count = 0;
        while(awaitingDisplayNameUpdate && count<6){
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(awaitingDisplayNameUpdate) fail("Server never responded");
        if(mainController.getUserMgMtUI().getCurrentUser().getRetentionTime()!= newRetentionTime) fail("Retention Not Changed");
    }

    public void testSyncDisplayNameAndRetentionTime(){
        //set the display name and retention time to known dummy values
        testUser.setDisplayName(DUMMY_DISPLAY_NAME);
        testUser.setRetentionTime(DUMMY_RETENTION_TIME);
        // Persists the dummy values so the sync has to overwrite them for the assertions to pass.
        testUser.update();
        //sync the values stored on the server into the user
        mainController.getUserMgMtUI().syncDisplayNameAndRetentionTime();
        // No event is awaited here; a fixed 5000 ms pause is given for the sync to finish before
        // the user is reloaded.
        stall(5000);
        testUser.refresh();
        assertTrue("Display name should be updated", !DUMMY_DISPLAY_NAME.equals(testUser.getDisplayName()));
        // A null retention time also counts as updated.
        assertTrue("Retention time should be updated", (testUser.getRetentionTime()==null || testUser.getRetentionTime()!=DUMMY_RETENTION_TIME));
    }

    public void testContactDisplayNameChange() {
        //First we have to create a contact
        createTestContact();
        //Search for the contact by email and return the new contact
        Contact contact = mainController.getContactMgMtUI().newContact(testSearchContactEmail);
        if (!contact.getUserName().equals(testSearchContactEmail)) {
            fail("Contact not added properly");
        }
        //Change the display name
        mainController.getContactMgMtUI().changeContactDisplayName(contact.getId(), "Robin");

        // Reloads the contact by id through the controller rather than reusing the object returned
        // by newContact.
        Contact contact2 = Contact.getContactById(mainController, contact.getId());

        if (!contact2.getDisplayName().equals("Robin")) {
            fail("Display Name Not Changed");
        }
    }


    private void createTestContact() {
        // Only lowercased user name, display name and SYNCHED state are set before insertion.
        Contact c1 = new Contact();
        c1.setUserNameLowerCase(testSearchContactEmail);
        c1.setDisplayName("Jane Sample");
        c1.setSyncStateEnum(SyncState.SYNCHED);
        mDaoSession.getContactDao().insertInTx(c1);
    }

    private volatile User testUser;
    private UserDao uDAO;
    private volatile boolean awaitingDisplayNameUpdate;

    /**
     * Requires the flag to start false on the inserted user, and that setting it on one
     * getCurrentUser result is visible through the next call.
     */
    public void testDisplayNameSetFlag() {
        User user = mainController.getUserMgMtUI().getCurrentUser();
        if (user.isDisplayNameEnteredFlag()) fail("display set flag not initially false");
        user.setDisplayNameEnteredFlag(true);
        if (!mainController.getUserMgMtUI().getCurrentUser().isDisplayNameEnteredFlag())
            fail("display set flag wasnt changed to true");
    }

    /**
     * Otto invokes this for each AccountUpdatedEvent posted while this instance is registered,
     * i.e. between setUp and tearDown.
     */
    @Subscribe
    public void onAccountUpdate(AccountUpdatedEvent e){
        awaitingDisplayNameUpdate=false;
    }

}
