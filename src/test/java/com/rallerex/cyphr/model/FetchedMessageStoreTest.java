/*
 * Robolectric tests that drive the controller's contact and conversation managers directly, with
 * no screens, and check what ends up in the model database. signedIn() stores a user with account
 * id acc-me before any message is inserted, because the second test expects a message whose sender
 * is that account to be stored as already read. Each message is built as a MessagePOJO and passed
 * to insertFetchedMessage with a list of recipient account ids, and the returned Message leads to
 * its conversation, message lists and unread count.
 */
package com.rallerex.cyphr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.pojo.MessagePOJO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import de.greenrobot.dao.query.LazyList;

@RunWith(RobolectricTestRunner.class)
public class FetchedMessageStoreTest {

    /** A current user with account id acc-me, stored as sign-in leaves it. */
    private static MainControllerInterface signedIn() {
        MainControllerInterface mc = GFApplication.getInstance().getController();
        User me = User.createEmptyUser("me@app.example", "secret", RuntimeEnvironment.getApplication());
        // The account id is set before the insert so that a contact fetched later with acc-me is
        // the user's own account.
        me.setAccountId("acc-me");
        mc.getDaoContainer().modelSession.getUserDao().insert(me);
        return mc;
    }

    @Test
    public void fetchedMessageFromNewSenderMakesConversationWithOneUnreadMessage() {
        // The database file already exists before the test writes anything, so it is created when
        // the application starts under Robolectric.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("CyphrDB").exists());
        MainControllerInterface mc = signedIn();

        // as OpsCoordinator.MessageLoader does for a fetched message
        Contact sender = mc.getContactMgMtComm().fetchContactwithAccId("acc-sender");
        MessagePOJO pojo = new MessagePOJO("hello", new Date(1500000000000L), sender, null,
                SyncState.SYNCHED, "srv-1", false, "hash-1");
        // The only recipient is the user's own account, so the asserted conversation holds the
        // sender alone.
        Message message = mc.getConversationMgMtComm().insertFetchedMessage(pojo,
                Collections.singletonList("acc-me"));

        Conversation conversation = message.getConversation();
        assertEquals(Collections.singletonList(sender), conversation.getContacts());
        // Both lazy lists are closed after they are counted, since a LazyList keeps its query open
        // until then.
        LazyList<Message> messages = conversation.getMessages();
        assertEquals(1, messages.size());
        messages.close();
        LazyList<Message> shown = conversation.getMessagesToShow();
        assertEquals(1, shown.size());
        shown.close();
        // hasUnreadmessages returns a count, so 1 means exactly this message is unread.
        assertEquals(1, conversation.hasUnreadmessages());
        assertFalse(message.isUnverified());
        assertTrue(message.isAllAttachmentReceived());
        // Exactly one conversation exists afterwards, so the insert did not also create a second
        // one for the same sender.
        assertEquals(1, Conversation.getAllConversationList(mc, true).size());
    }

    @Test
    public void fetchedMessageSentFromOwnAccountIsStoredRead() {
        MainControllerInterface mc = signedIn();
        Contact self = mc.getContactMgMtComm().fetchContactwithAccId("acc-me");
        // The recipient contact is created first so the recipient list names an account the store
        // already knows.
        mc.getContactMgMtComm().fetchContactwithAccId("acc-other");
        MessagePOJO pojo = new MessagePOJO("from my other device", new Date(1500000000000L), self, null,
                SyncState.SYNCHED, "srv-2", false, "hash-2");
        Message message = mc.getConversationMgMtComm().insertFetchedMessage(pojo,
                Collections.singletonList("acc-other"));
        // Because the sender is the user's own account, the message is stored read and the
        // conversation's unread count stays at 0.
        assertTrue(message.getRead());
        assertEquals(0, message.getConversation().hasUnreadmessages());
    }

    @Test
    public void publicKeyForAnUnknownContactIsNotStored() {
        // No user is signed in and neither the email nor the account id matches a contact, so both
        // calls return null and no keypair row is written.
        MainControllerInterface mc = GFApplication.getInstance().getController();
        assertNull(mc.getContactMgMtComm().contactPKRetrievedWithUsername("nobody@app.example", "key", "guid-1"));
        assertNull(mc.getContactMgMtComm().contactPKRetrievedWithAccountId("acc-nobody", "key", "guid-1"));
        assertEquals(0, mc.getDaoContainer().modelSession.getKeypairDao().count());
    }
}
