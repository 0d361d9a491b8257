/*
 * Instrumented tests that drive the app's operation coordinator and its user, contact and
 * conversation managers against a live server, then check what the app stored locally. Most tests
 * build a local user with a base-class helper and raise one of the inherited awaiting flags. They
 * start an asynchronous operation, then poll until that flag is cleared or a retry limit runs out,
 * and finally assert on the refreshed model objects. Several tests reuse others as setup (key
 * generation, encrypted key download) and some call tearDown and setUp mid-test to wipe local
 * state, so later steps depend on the order of those calls.
 */
package com.rallerex.cyphr.test;

import android.net.Uri;
import android.util.Log;

import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


/**
 * Each public test method starts its own fixture, but helpers such as testKeyGeneration and
 * testDownloadEncryptedPrivateKey are also called from other tests. Their asserts therefore fail
 * the calling test too.
 */
public class OpCoordinatorTests extends OpCoordinatorBaseTests {

    /**
     * test key generation and registration
     */
    public void testKeyGeneration() {
        // A fresh user must exist before key registration, because the coordinator registers the
        // key for whatever user is current.
        createTestUser();
        doKeyGeneration();
    }

    /**
     * Private helper method for
     * {@link OpCoordinatorTests#testKeyGeneration()}
     */
    private void doKeyGeneration() {
        // The flag is raised before the operation starts, so a completion that arrives quickly
        // still finds it set and can clear it.
        awaitingKeyRegistration = true;
        assertTrue("IOCRefOps.getInstance().ops", mainController.getOpCoordinator() != null);
        mainController.getOpCoordinator().createAndRegisterKeyPair();
        int count = 0;
        // Polls every 500 ms for at most 50 rounds, about 25 seconds. When sleep is interrupted,
        // count is not incremented, so an interrupt does not use up a round.
        while (awaitingKeyRegistration && count < 50) { // need a better value here for timeout
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The loop exits either when the flag is cleared or when the limit is reached, so this
        // assert tells the two apart.
        assertTrue("broadcast wasn't receved", !awaitingKeyRegistration);

        // The flag only shows that the operation finished. This check confirms that a key actually
        // ended up on the test user.
        if (testUser.getCurrentKey() == null) {
            fail("current key still null");
        }
    }

    /**
     * test user authentication that is expected to succeed
     */
    public void testAuthenticationSuccess() {
        // The third argument is the account id that the later assert expects authentication to
        // produce.
        createTestUser("qa.account.b@mail.example", "placeholder-password", "7a356eb484764732e823033bb7de7377");//this user has messages from another test account
        Log.v("test log", "on Authentication succes the password is set: " + (testUser.getPassword() != null));
        // The account id is blanked and saved, so the equality check below proves that
        // authenticate wrote the id back instead of it being left over from createTestUser.
        testUser.setAccountId("");
        uDAO.update(testUser);
        awaitingAuthentication = true;
        mainController.getOpCoordinator().authenticate();
        int count = 0;
        // Up to 60 rounds of 500 ms, about 30 seconds.
        while (awaitingAuthentication && count < 60) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        assertTrue("broadcast wasn't receved", !awaitingAuthentication);
        // The expected id is the same literal that was passed to createTestUser above.
        assertTrue("account was set to: " + testUser.getAccountId(), testUser.getAccountId().equals("7a356eb484764732e823033bb7de7377"));
        assertTrue("user is not SYNCHED", testUser.getSyncState() == SyncState.SYNCHED.ordinal());
    }

    /**
     * test user authentication that is expected to fail
     */
    public void testAuthenticationFail() {

        createTestUser();
        testUser.setAccountId("");
        // An empty password together with an empty account id is the input that is expected to
        // make authentication fail.
        testUser.setPassword("");
        uDAO.update(testUser);
        awaitingAuthentication = true;

        mainController.getOpCoordinator().authenticate();
        int count = 0;
        // Only 10 rounds, about 5 seconds, and the flag is not asserted afterwards. The test
        // judges failure purely from the stored user state.
        while (awaitingAuthentication && count < 10) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Re-reads the user so the sync state and account id reflect what the failed attempt
        // persisted, not the in-memory copy.
        testUser.refresh();
        assertTrue("user shouldn't have SYNCHED", testUser.getSyncState() == SyncState.SYNC_FAILED.ordinal());
        // The account id must still be the empty string set above, so a failed attempt must not
        // assign one.
        assertTrue("user shouldn't have account id", testUser.getAccountId().equals(""));
    }

    /**
     * test account id/email retrieval that is expected to succeed
     */
    public void testVerifyAccountWithEmail() {
        createTestUser();
        // The contact is stored with only an email, a blank account id and UNSYNCED state, so the
        // account id checked below can only come from the server lookup.
        testContact = new Contact();
        testContact.setUserNameLowerCase("qa.account.a@mail.example");
        testContact.setAccountId("");
        testContact.setSyncStateEnum(SyncState.UNSYNCED);
        cd.insert(testContact);
        awaitingVerifyAccountWithEmail = true;
        mainController.getOpCoordinator().verifyAccountWithEmail(testContact);
        int count = 0;
        // Up to 30 rounds of 500 ms, about 15 seconds.
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        assertTrue("broadcast wasn't receved", !awaitingVerifyAccountWithEmail);
        testContact.update();
        // The contact must now carry the account id that the server maps to the email given above.
        if (!testContact.getAccountId().equals("8f473cdc8ae511e4991256fa9c83d793")) {

            fail("contact didnt sync correctly");
        }
    }

    /**
     * test account id/email retrieval that is expected to succeed
     */
    public void testVerifyAccountWithAccountId() {
        createTestUser();
        String accountId = "8f473cdc8ae511e4991256fa9c83d793";
        testContact = new Contact();
        // This is the reverse of the email test: only the account id is known and the user name is
        // blank, so the name must be filled in by the lookup.
        testContact.setUserNameLowerCase("");
        testContact.setAccountId(accountId);
        testContact.setSyncStateEnum(SyncState.UNSYNCED);
        cd.insert(testContact);
        awaitingVerifyAccountWithAccId = true;
        mainController.getOpCoordinator().verifyAccountWithAccountId(testContact);
        int count = 0;
        // Up to 20 rounds, about 10 seconds.
        while (awaitingVerifyAccountWithAccId && count < 20) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Logs how many polling rounds passed before the flag cleared or the limit hit.
        Log.v("count", "count=" + count);
        assertTrue("broadcast wasn't receved", !awaitingVerifyAccountWithAccId);
        // Reads the user name straight from the in-memory contact passed to the coordinator.
        if (!testContact.getUserName().equals("qa.account.a@mail.example")) {
            fail("contact didnt sync correctly");
        }
    }

    /**
     * test public key sending/retrieval to/from server that is expected to succeed
     */
    public void testRetrievePublicKeyForContact() {
        //create testuser
        createTestUser();
        testContact = new Contact();
        // The contact is identified by account id only, which is enough for the public key
        // request.
        testContact.setUserNameLowerCase("");
        testContact.setAccountId("8f473cdc8ae511e4991256fa9c83d793");
        testContact.setSyncStateEnum(SyncState.UNSYNCED);
        cd.insert(testContact);
        awaitingPublicKeyRetrieval = true;
        // The second argument is passed as an empty string.
        mainController.getOpCoordinator().retrievePublicKeyForContact(testContact, "");
        int count = 0;
        while (awaitingPublicKeyRetrieval && count < 20) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        assertTrue("broadcast wasn't received", !awaitingPublicKeyRetrieval);
        // resetKeys is called before getKeys, so the size check works on a re-read key list.
        testContact.resetKeys();
        // At least one key must now be attached to the contact.
        assertTrue("a key should be added", testContact.getKeys().size() > 0);
    }

    /**
     * message send test
     */
    public void testSendMessageToContact() {
        // Delegates to the reusable send routine with a fixed recipient and text.
        testSendMessageToContact("dev.one@corp.example", "This is a final send test");
    }

    /**
     * generic message send test
     */
    protected void testSendMessageToContact(String email, final String textToSend) {
        //create testuser and account
        testKeyGeneration();
        // testKeyGeneration creates a new user and registers a key pair, so the outgoing message
        // can be signed and encrypted with a fresh private key.
        Log.v("test log", "after test key gen, my private key is set: " + (testUser.getCurrentKey().getPrivateKey() != null));

        // Both flags are raised before fetchContactWithEmail, because fetching a contact by email
        // is expected to trigger both the account lookup and the public key retrieval.
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        //get public key for contact
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail(email);

        // Waits while either operation is still pending. The limit of 30 is handed to
        // stallWhileTrue.
        stallWhileTrue(new Condition() {
            @Override
            public boolean check() {
                return (awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail);
            }
        }, 30);

        // stallWhileTrue returns whether or not the condition cleared, so the flags are checked
        // again to fail when the limit ran out.
        if (awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail) {
            fail("didnt get broadcasts");
        }

        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // A one-element list makes a conversation with just the test contact.
        contacts.add(testContact);

        awaitingMessageSend = true;
        //send message
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        // Passing null for the attachment URI and MIME type sends a plain text message, and false
        // is the last flag of sendMessage.
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        stallWhileTrue(new Condition() {
            @Override
            public boolean check() {
                // The limit here is 20, shorter than the lookup wait above.
                return (awaitingMessageSend);
            }
        }, 20);

        if (awaitingMessageSend) {
            fail("didnt get message send broadcasts");
        }
        // The first message of the conversation is the one just sent. get(0) throws if the
        // conversation holds no messages.
        List<Message> m_list = testConversation.getMessages();
        // Both the SYNCHED state and the exact text must match. A message that was stored but
        // never uploaded fails here.
        if ((m_list.get(0).getSyncStateEnum() != SyncState.SYNCHED) || (!m_list.get(0).getText().equals(textToSend))) {
            fail("message didnt sync");
        }
    } 
    
    /**
     * generic message receive test
     */

    public void testReceiveMessageFromKnownContact() {
        // Drains any messages already waiting on the server, so the fetch below only sees replies
        // to this run's message.
        clearServerInbox();
        // The recipient account is expected to send a reply, which the later fetch must pick up.
        testSendMessageToContact("echo.bot@mail.example", "Reciept Testing");
        // The long stall gives the reply time to reach the server before fetching.
        stall(80000);
        // The flag is raised before fetchAllMessages, so a quick broadcast still finds it set.
        awaitingMessageReceive = true;
        mainController.getOpCoordinator().fetchAllMessages();
        // After this fixed stall the flag is checked once, with no polling.
        stall(60000);
        if (awaitingMessageReceive)
            fail("didnt get message fetch broadcast");
    }

    /**
     * Registers a key so the user can fetch, pulls every pending message and then resets the
     * fixture. Callers start from an empty local store while the server inbox has already been
     * read.
     */
    private void clearServerInbox() {
        testKeyGeneration();
        mainController.getOpCoordinator().fetchAllMessages();
        stall(5000);
        // tearDown followed by setUp discards the user and key created here. Callers must set up
        // their own user afterwards.
        tearDown();
        setUp();
    }

    /**
     * generic message receive test
     */
    public void testReceiveMessageFromUnknownContact() {
        clearServerInbox();
        String messageToSend = "Reciept Testing SDFSFSDF";
        // Sends the message and waits for it to sync, which leaves a registered key pair on the
        // current user.
        testSendMessageToContact("echo.bot@mail.example", messageToSend);
        // The current key pair is captured before the database is cleared, because the reply is
        // expected to be encrypted for this key.
        Keypair keyPair = User.getCurrentUser(mainController).getCurrentKey();
        String userGuid = keyPair.getGuid();
        // Wiping the database and local fields removes the recipient contact, so on the fetch the
        // sender must be treated as unknown.
        clearDB();
        flushLocalVars();
        createTestUser();
        // Restores the captured public key, private key and guid on the recreated user, so
        // messages addressed to the old key can still be decrypted.
        mainController.getUserMgMtComm().createKeyPairObject(keyPair.getPublicKey(), keyPair.getPrivateKey(), keyPair.getGuid(), testUser);
        // Only logs on a guid match and asserts nothing, so a mismatch is visible only in the log.
        if (userGuid.equals(User.getCurrentUser(mainController).getCurrentKey().getGuid())) {
            Log.v("Keypair NPE", "Finished setting up guid");
        }
        stall(8000);
        awaitingMessageReceive = true;
        // The flag is raised before the fetch, so a quick completion can clear it.
        mainController.getOpCoordinator().fetchAllMessages();
        stall(10000);
        if (awaitingMessageReceive) {
            fail("didnt get message fetch broadcast");
        }

        // The contact is looked up by the same email the message was sent to. It must have been
        // recreated from the incoming message.
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail("echo.bot@mail.example");
        // The three checks run in order: a key must exist, it must hold a public key, and it must
        // be SYNCHED. The last message includes the actual state name.
        if (testContact.getCurrentKey() == null) {
            fail("testContact has no current key");
        } else if (testContact.getCurrentKey().getPublicKey() == null) {
            fail("test Contact's current key has no public key");
        } else if (testContact.getCurrentKey().getSyncState() != SyncState.SYNCHED.ordinal()) {
            fail("test contact's current key's sync state isnt sync-ed: " + SyncState.fromInteger(testContact.getCurrentKey().getSyncState()).toString());
        }
        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(testContact);
        Conversation conversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        // Exactly one message is expected, because the store was wiped after sending and only the
        // reply was fetched.
        if (conversation.getMessages().size() != 1) {
            fail("we dont have the right number of messages with this Contact");
        }
        // The reply must carry back the same text that was sent.
        if (!conversation.getMessages().get(0).getText().equals(messageToSend)) {
            fail("we didnt get the right message back");
        }
    }


    /**
     * test public key sending to server that is expected to succeed
     */
    public void testRetrievePublicKeyForContactAndGuid() {
        //create testuser
        createTestUser();
        // Same setup as testRetrievePublicKeyForContact: the contact is known only by account id.
        testContact = new Contact();
        testContact.setUserNameLowerCase("");
        testContact.setAccountId("8f473cdc8ae511e4991256fa9c83d793");
        testContact.setSyncStateEnum(SyncState.UNSYNCED);
        cd.insert(testContact);
        awaitingPublicKeyRetrieval = true;
        mainController.getOpCoordinator().retrievePublicKeyForContact(testContact, "");
        int count = 0;
        // Allows up to 100 rounds of 500 ms, about 50 seconds.
        while (awaitingPublicKeyRetrieval && count < 100) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        assertTrue("broadcast wasn't received", !awaitingPublicKeyRetrieval);
        testContact.resetKeys();
        // The check passes if any key was attached to the contact.
        assertTrue("a key should be added", testContact.getKeys().size() > 0);
    }

    /**
     * test sending gcm registration id to server that is expected to succeed
     */
    public void testDeleteGCMRegistrationId() {
        createTestUser();
        // Passes false to registerDevicePushToken and waits for the push-success flag.
        mainController.getOpCoordinator().registerDevicePushToken(false);
        awaitingPushSuccessReceive = true;
        int count = 0;
        // Up to 10 rounds, about 5 seconds.
        while (awaitingPushSuccessReceive && count < 10) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        assertFalse("broadcast wasn't received", awaitingPushSuccessReceive);

        // The stored push id is only logged, with no assert on its value.
        String registrationId = User.getCurrentUser(mainController).getPushId();
        Log.v("test", "Registration ID: " + registrationId);
    }

    /**
     * message send test
     */
    public void testSendMessageToContactWithAttach() {
        // Same flow as the plain send test, but with an attachment.
        testSendMessageWithAttachment("dev.one@corp.example", "This is test");
    }

    /**
     * generic message send test
     *
     * @param email      recipient (test contact) email
     * @param textToSend message text
     */
    private void testSendMessageWithAttachment(String email, final String textToSend) {
        //create testuser and account
        testKeyGeneration();
        // Logs whether key generation left a private key on the user.
        Log.v("test log", "after test key gen, my private key is set: " + (testUser.getCurrentKey().getPrivateKey() != null));

        //get public key for contact
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail(email);
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        int count = 0;
        // Up to 50 rounds, about 25 seconds, until both the account lookup and the key retrieval
        // have finished.
        while ((awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail) && count < 50) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail) {
            fail("didnt get broadcasts");
        }
        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(testContact);

        awaitingMessageSend = true;
        //send message
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        String mimeType = null;
        String uriString = null;
        // Points at the app's own launcher drawable, so the attachment source is always present in
        // the installed package.
        Uri testUri = Uri.parse("android.resource://com.rallerex.cyphr/drawable/ic_launcher");

        if (testUri != null) {
            getContext().getContentResolver();
            // The MIME type is set by hand to match the PNG resource, not looked up from the URI.
            mimeType = "image/png";
            uriString = testUri.toString();
        }

        // Unlike the plain send, this passes the resource URI string and MIME type so the message
        // carries an attachment.
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, uriString, mimeType, false);
        count = 0;
        // Up to 40 rounds, about 20 seconds, which allows for the larger upload.
        while (awaitingMessageSend && count < 40) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingMessageSend) {
            fail("didnt get message send broadcasts");
        }
        List<Message> m_list = testConversation.getMessages();
        // Only the text and sync state are checked. The attachment is not inspected.
        if ((m_list.get(0).getSyncStateEnum() != SyncState.SYNCHED) || (!m_list.get(0).getText().equals(textToSend))) {
            fail("message didnt sync");
        }
    }
    /**
     * Wraps the base-class key download so other tests can reuse it as setup for an existing
     * account.
     */
    public void testDownloadEncryptedPrivateKey(){
        downloadEncryptedPrivateKey();
    }

    /**
     * test for retrieving unread messages sent from this users other device
     */
    public void testGetOwnMessages() {
        String textToSend = "Reciept Testing";

        // Uses the downloaded existing account instead of a fresh one, so messages sent here also
        // belong to that account's other devices.
        testDownloadEncryptedPrivateKey();
        Log.v("test log", "after test key gen, my private key is set: " + (testUser.getCurrentKey().getPrivateKey() != null));

        //get public key for contact
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail("qa.account.b@mail.example");
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        int count = 0;
        // Only the account lookup flag is waited on, even though the public key flag is also
        // raised.
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingVerifyAccountWithEmail) {
            fail("didnt get broadcasts");
        }
        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(testContact);

        awaitingMessageSend = true;
        //send message
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        count = 0;
        while (awaitingMessageSend && count < 40) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingMessageSend) {
            fail("didnt get message send broadcasts");
        }
        List<Message> m_list = testConversation.getMessages();
        if ((m_list.get(0).getSyncStateEnum() != SyncState.SYNCHED) || (!m_list.get(0).getText().equals(textToSend))) {
            fail("message didnt sync");
        }
        stall(80000);
        // Deleting all local messages means anything found after the fetch must have come from the
        // server, not from the local send.
        md.deleteAll();
        mainController.getOpCoordinator().fetchAllMessages();
        awaitingMessageReceive = true;
        stall(120000);
        if (awaitingMessageReceive)
            fail("didnt get message fetch broadcast");
    }

    /**
     * test user name update
     */
    public void testUpdateUserName() {
        String newDisplayName = "NewDisplayName";
        createTestUser();
        mainController.getUserMgMtUI().updateDisplayName(newDisplayName);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        testUser.refresh();
        if (!testUser.getDisplayName().equals(newDisplayName)) {
            fail("DisplayName was not updated");
        }
    }

    /**
     * test user name update
     */
    public void testUpdateUserNameOnServerSide() {
        // A random UUID makes the name differ from anything stored by an earlier run, so a match
        // below can only come from this update.
        String newDisplayName = UUID.randomUUID().toString();
        createTestUser("qa.account.b@mail.example", "placeholder-password", "7a356eb484764732e823033bb7de7377");
        mainController.getUserMgMtUI().updateDisplayName(newDisplayName);
        stall(2000);
        // tearDown and setUp wipe local state, so the name can only come back through the server.
        tearDown();

        setUp();
        createTestUser("qa.account.b@mail.example", "placeholder-password", "7a356eb484764732e823033bb7de7377");

        // Confirms the local copy really was reset before syncing. Otherwise the final check could
        // pass on stale data.
        assertTrue("user display name should be null here", testUser.getDisplayName() == null);
        //download display name and retantion time
        mainController.getUserMgMtUI().syncDisplayNameAndRetentionTime();
        stall(2000);
        // refresh picks up the values the sync persisted.
        testUser.refresh();
        if (!newDisplayName.equals(testUser.getDisplayName())) {
            fail("DisplayName was not updated");
        }

    }

    /**
     * test user retention time update
     */
    public void testUpdateUserRetention() {
        createTestUser();
        // 1024 is an arbitrary marker value. The test only checks it is stored back unchanged.
        mainController.getUserMgMtUI().updateRetentionTime(1024);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        testUser.refresh();
        // getRetentionTime returns an object. intValue is called on it, so a null retention fails
        // the test with an exception.
        if (testUser.getRetentionTime().intValue() != 1024) {
            fail("Retention was not updated");
        }
    }

    public void testUpdateUserRetentionServerSide() {
        createTestUser("qa.account.b@mail.example", "placeholder-password", "7a356eb484764732e823033bb7de7377");
        mainController.getUserMgMtUI().updateRetentionTime(1024);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The local state is wiped after the update, so the value has to return from the server.
        tearDown();
        setUp();
        // The key download rebuilds the account and is expected to bring back the retention time
        // saved above.
        testDownloadEncryptedPrivateKey();
        testUser.refresh();
        Log.d("================", "User updated === " );

        if (testUser.getRetentionTime().intValue() != 1024) {
            fail("Retention was not updated and current retention time is " + testUser.getRetentionTime());
        }
    }

    public void testRetentionWorking(){
        String textToSend = "Reciept Testing";

        testDownloadEncryptedPrivateKey();

        // Sets the retention time to 1 before sending, so the later fetch checks how a message
        // with this retention is handled.
        mainController.getUserMgMtUI().updateRetentionTime(1);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.v("test log", "after test key gen, my private key is set: " + (testUser.getCurrentKey().getPrivateKey() != null));

        //get public key for contact
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail("qa.account.c@mail.example");
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        int count = 0;
        // Up to 30 rounds, about 15 seconds, waiting only on the account lookup.
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingVerifyAccountWithEmail) {
            fail("didnt get broadcasts");
        }
        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(testContact);

        awaitingMessageSend = true;
        //send message
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        count = 0;
        while (awaitingMessageSend && count < 40) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingMessageSend) {
            fail("didnt get message send broadcasts");
        }
        List<Message> m_list = testConversation.getMessages();
        // The sent message must have reached SYNCHED before waiting for retention to take effect.
        if ((m_list.get(0).getSyncStateEnum() != SyncState.SYNCHED) || (!m_list.get(0).getText().equals(textToSend))) {
            fail("message didnt sync");
        }
        // A long stall between sending and fetching lets the retention period pass.
        stall(80000);
        mainController.getOpCoordinator().fetchAllMessages();
        awaitingMessageReceive = true;
        stall(60000);
        // The test fails with "Retention error" if no receive completion cleared the flag during
        // the stall.
        if (awaitingMessageReceive)
            fail("Retention error");

    }

    public void testRetentionSingleDevice(){
        String textToSend = "Reciept Testing";

        testDownloadEncryptedPrivateKey();
        // Same retention setting of 1 as testRetentionWorking, but the message goes to the account
        // used by testGetOwnMessages.
        mainController.getUserMgMtUI().updateRetentionTime(1);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.v("test log", "after test key gen, my private key is set: " + (testUser.getCurrentKey().getPrivateKey() != null));

        //get public key for contact
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail("qa.account.b@mail.example");
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        int count = 0;
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingVerifyAccountWithEmail) {
            fail("didnt get broadcasts");
        }
        //convert Contact object to Conversation object
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(testContact);

        awaitingMessageSend = true;
        //send message
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(contacts);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        count = 0;
        while (awaitingMessageSend && count < 40) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (awaitingMessageSend) {
            fail("didnt get message send broadcasts");
        }
        List<Message> m_list = testConversation.getMessages();
        if ((m_list.get(0).getSyncStateEnum() != SyncState.SYNCHED) || (!m_list.get(0).getText().equals(textToSend))) {
            fail("message didnt sync");
        }
        stall(80000);
        // Clears local messages so the fetch result reflects only what the server still returns
        // after retention.
        md.deleteAll();
        mainController.getOpCoordinator().fetchAllMessages();
        awaitingMessageReceive = true;
        // Unlike the fixed stalls elsewhere, this returns as soon as the receive flag clears, with
        // a limit of 240.
        stallWhileTrue(new Condition() {
            @Override
            public boolean check() {
                return (awaitingMessageReceive);
            }
        }, 240);

        // If the flag is still set after the wait, the test fails with "Retention error".
        if (awaitingMessageReceive)
            fail("Retention error");

    }

}
