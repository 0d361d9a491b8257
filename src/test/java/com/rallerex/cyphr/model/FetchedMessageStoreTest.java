package com.rallerex.cyphr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Test
    public void fetchedMessageFromNewSenderMakesConversationWithOneUnreadMessage() {
        MainControllerInterface mc = GFApplication.getInstance().getController();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("CyphrDB").exists());
        User me = User.createEmptyUser("me@app.example", "secret", RuntimeEnvironment.getApplication());
        me.setAccountId("acc-me");
        mc.getDaoContainer().modelSession.getUserDao().insert(me);

        // as OpsCoordinator.MessageLoader does for a fetched message
        Contact sender = mc.getContactMgMtComm().fetchContactwithAccId("acc-sender");
        MessagePOJO pojo = new MessagePOJO("hello", new Date(1500000000000L), sender, null,
                SyncState.SYNCHED, "srv-1", false, "hash-1");
        Message message = mc.getConversationMgMtComm().insertFetchedMessage(pojo,
                Collections.singletonList("acc-me"));

        Conversation conversation = message.getConversation();
        assertEquals(Collections.singletonList(sender), conversation.getContacts());
        LazyList<Message> messages = conversation.getMessages();
        assertEquals(1, messages.size());
        messages.close();
        LazyList<Message> shown = conversation.getMessagesToShow();
        assertEquals(1, shown.size());
        shown.close();
        assertEquals(1, conversation.hasUnreadmessages());
        assertFalse(message.isUnverified());
        assertTrue(message.isAllAttachmentReceived());
        assertEquals(1, Conversation.getAllConversationList(mc, true).size());
    }
}
