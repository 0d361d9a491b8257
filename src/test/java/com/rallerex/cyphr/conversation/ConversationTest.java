/*
 * Drives the conversation screens end to end under Robolectric. Each test sets up accounts through
 * Users, opens HistoryActivity, acts on its views or dialogs, then polls with TestSupport.waitFor
 * until the stored messages and the RecyclerView rows reach the expected state. The tests cover
 * delivery and decryption for a second account, blank rebinding of a reused list row, resending
 * and deleting failed messages, undoing a conversation delete, and copying a bubble's text. Checks
 * that depend on a send, sync or rebind finishing go through waitFor instead of asserting right
 * after the action. sendsSettled reads the op coordinator's private executor so a test can wait
 * until no send is queued or running.
 */
package com.rallerex.cyphr.conversation;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.fragment.ConversationFragment;
import com.rallerex.cyphr.ui.list.HistoryRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.rallerex.cyphr.TestSupport.controller;
import static com.rallerex.cyphr.conversation.Users.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Casts the view with this id to RecyclerView; findViewById returns null when the current
     * screen has no such view, so a lookup made before a fragment swap may be null or stale.
     */
    private static RecyclerView list(HistoryActivity history, int id) {
        return (RecyclerView) history.findViewById(id);
    }

    /**
     * Reads the TextView with the given id inside the row-th child that is currently laid out. It
     * throws if fewer rows are attached, so callers check getChildCount first in the same &&
     * condition, which short-circuits before this runs.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void textSentByOneAccountArrivesDecryptedForTheOther() {
        // Passing true makes the other account upload its key under Users.PASSPHRASE before
        // logging out, which is what lets logIn(other) below unlock its key again.
        String other = Users.meAndOther(true);
        long convId = Users.conversationWith(other).getId();
        ActivityController<HistoryActivity> mine = Users.openConversation(convId);
        Users.type(mine.get(), "hello there");
        // Waits until the single message is stored and SYNCHED, so it has reached the server
        // before this account logs out.
        TestSupport.waitFor(() -> messages(convId).size() == 1
                && messages(convId).get(0).getSyncStateEnum() == SyncState.SYNCHED);
        mine.pause().stop().destroy();
        Users.logOut();

        Users.logIn(other);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView conversations = list(history, R.id.history_recycler_view);
        // The row's last-message text equals the plain text, which shows the receiving account
        // decrypted what the sender encrypted.
        TestSupport.waitFor(() -> conversations.getChildCount() == 1
                && rowText(conversations, 0, R.id.historyactivity_listview_element_last_message).equals("hello there"));
        assertEquals(View.VISIBLE, conversations.getChildAt(0)
                .findViewById(R.id.historyactivity_listview_element_conv_status_ic).getVisibility());
        NotificationManager notifications = (NotificationManager) GFApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for the single incoming message, and its content
        // text carries the decrypted message.
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("hello there"));

        conversations.getChildAt(0).performClick();
        // Commits the fragment transaction started by the click synchronously, so the container
        // check below sees the ConversationFragment and not the list.
        history.getSupportFragmentManager().executePendingTransactions();
        assertTrue(history.getSupportFragmentManager().findFragmentById(R.id.history_fragment_container)
                instanceof ConversationFragment);
        RecyclerView bubbles = list(history, R.id.conversation_activity_listview);
        TestSupport.waitFor(() -> bubbles.getChildCount() == 1);
        assertEquals("hello there", rowText(bubbles, 0, R.id.conversationactivity_listview_element_message_text));
        // the sender's single-device log-out deleted its key, so the message can't be verified
        TextView label = bubbles.getChildAt(0).findViewById(R.id.conversationactivity_listview_element_message_sender);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The sender label is the unverified-user string followed by exactly one space.
        assertEquals(history.getString(R.string.conversationactivity_unverified_user) + " ", label.getText().toString());

        // Back: the list that comes back shows the row again
        history.onBackPressed();
        // The earlier conversations reference belonged to the fragment that was replaced, so the
        // list is looked up again.
        RecyclerView again = list(history, R.id.history_recycler_view);
        TestSupport.waitFor(() -> again.getChildCount() == 1
                && rowText(again, 0, R.id.historyactivity_listview_element_last_message).equals("hello there"));
    }

    @Test
    public void reusedRowOfADraftOnlyConversationIsBlank() {
        // Passing false resets the other account locally without uploading its key, because this
        // test never logs in as it.
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        String stranger = TestSupport.newEmail();
        // Inviting an address with no account adds a second list entry next to the conversation,
        // which is why two rows are awaited below.
        controller().getConversationMgMtUI().sendInviteToContact(controller().getContactMgMtUI().newContact(stranger));
        TestSupport.waitFor(() -> controller().getContactMgMtUI().isContactInvited(stranger));
        // the other conversation: text typed and left unsent, no message
        ActivityController<HistoryActivity> open = Users.openConversation(convId);
        ((EditText) open.get().findViewById(R.id.conversation_activity_newmessage_edittext)).setText("draft");
        // The screen is closed without pressing send, so the conversation holds a draft but no
        // message.
        open.pause().stop().destroy();

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView conversations = list(history, R.id.history_recycler_view);
        TestSupport.waitFor(() -> conversations.getChildCount() == 2);
        // one row bound to the invite, then reused for the draft-only conversation
        HistoryRecyclerAdapter adapter = (HistoryRecyclerAdapter) conversations.getAdapter();
        // Adapter order is not fixed here. If item 0 is the conversation, draft is 0 and the
        // invite is at 1; otherwise draft is 1 and the invite is at 0.
        int draft = adapter.getItem(0).getId() == convId ? 0 : 1;
        // A holder is created directly with view type 0, outside the RecyclerView's own recycling,
        // so the test controls which items it is bound to.
        HistoryRecyclerAdapter.ViewHolder row = adapter.createViewHolder(conversations, 0);
        adapter.bindViewHolder(row, 1 - draft);
        // The same holder is bound first to the invite and then to the draft-only conversation.
        // Any text or icon the first bind set has to be cleared by the second for the asserts
        // below to pass.
        adapter.bindViewHolder(row, draft);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.historyactivity_listview_element_last_message)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.historyactivity_listview_element_last_message_time)).getText().toString());
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.historyactivity_listview_element_conv_status_ic).getVisibility());
    }

    /** No send queued or running: a failed send may try once more a second later (ConversationMgMt.resendMessageAfterFail). */
    private static boolean sendsSettled() {
        try {
            // Reads the private mMessageExecutor field by reflection; if that field is renamed or
            // removed, the lookup throws and the test fails with an AssertionError.
            java.lang.reflect.Field field = controller().getOpCoordinator().getClass().getDeclaredField("mMessageExecutor");
            field.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor sends = (java.util.concurrent.ThreadPoolExecutor) field.get(controller().getOpCoordinator());
            // Both checks are needed: a running send shows only in getActiveCount, and a waiting
            // one shows only in the queue.
            return sends.getActiveCount() == 0 && sends.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedMessageCanBeResentAndDeleted() {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        Users.type(history, "warm up");
        // The warm-up message makes one successful send before the server address is changed, so
        // the later failures come from that change alone.
        TestSupport.waitFor(() -> messages(convId).size() == 1 && messages(convId).get(0).getSyncStateEnum() == SyncState.SYNCHED);

        SharedPreferences prefs = GFApplication.getInstance().getSharedPreferences(GFApplication.CYPHR_PREFS, 0);
        String server = prefs.getString(GFApplication.CYPHR_PREFS_BASE_URL, null);
        // Saves the current base URL and points it at a local address so the next sends fail.
        // commit() writes before returning, unlike apply().
        prefs.edit().putString(GFApplication.CYPHR_PREFS_BASE_URL, "https://127.0.0.1:1").commit();
        Users.type(history, "first");
        Users.type(history, "second");
        // Waits for both failures and also for sendsSettled, because a failed send may be retried
        // once; restoring the address while a retry is pending could let it succeed.
        TestSupport.waitFor(() -> messages(convId).size() == 3
                && messages(convId).get(1).getSyncStateEnum() == SyncState.SYNC_FAILED
                && messages(convId).get(2).getSyncStateEnum() == SyncState.SYNC_FAILED && sendsSettled());
        // Restores the saved base URL so the resend below can reach the server.
        prefs.edit().putString(GFApplication.CYPHR_PREFS_BASE_URL, server).commit();

        RecyclerView bubbles = list(history, R.id.conversation_activity_listview);
        String failed = history.getString(R.string.conversationactivity_message_send_fail);
        // A failed bubble shows the send-fail string in its timestamp field instead of a time.
        TestSupport.waitFor(() -> bubbles.getChildCount() == 3
                && rowText(bubbles, 1, R.id.conversationactivity_listview_element_message_timestamp).equals(failed)
                && rowText(bubbles, 2, R.id.conversationactivity_listview_element_message_timestamp).equals(failed));
        // two failed: resend this one / resend all / delete
        bubbles.getChildAt(1).findViewById(R.id.conversationactivity_listview_element_conversation_bubble).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // resent, "first" now sorts last
        TestSupport.waitFor(() -> messages(convId).get(2).getSyncStateEnum() == SyncState.SYNCHED
                && messages(convId).get(2).getText().equals("first"));

        // Order was warm up, first, second; after resending, it is warm up, second, first, so row
        // 1 now holds the still-failed "second".
        TestSupport.waitFor(() -> bubbles.getChildCount() == 3
                && rowText(bubbles, 1, R.id.conversationactivity_listview_element_message_text).equals("second"));
        // one failed left: resend / delete
        bubbles.getChildAt(1).findViewById(R.id.conversationactivity_listview_element_conversation_bubble).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deleting "second" leaves warm up and first, so two messages and two rows remain, with
        // "first" at row 1.
        TestSupport.waitFor(() -> messages(convId).size() == 2 && bubbles.getChildCount() == 2);
        assertEquals("first", rowText(bubbles, 1, R.id.conversationactivity_listview_element_message_text));
    }

    @Test
    public void deletedConversationComesBackWithUndo() {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        Users.type(history, "keep me");
        TestSupport.waitFor(() -> messages(convId).size() == 1 && messages(convId).get(0).getSyncStateEnum() == SyncState.SYNCHED);
        // Goes back from the conversation to the list of conversations.
        history.onBackPressed();
        RecyclerView conversations = list(history, R.id.history_recycler_view);
        TestSupport.waitFor(() -> conversations.getChildCount() == 1);

        conversations.getChildAt(0).performLongClick();
        // Item 0 of the long-press dialog removes the conversation, as the empty list awaited next
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> conversations.getChildCount() == 0);
        history.findViewById(R.id.history_undo_button).performClick();
        TestSupport.waitFor(() -> conversations.getChildCount() == 1);
        assertEquals("keep me", rowText(conversations, 0, R.id.historyactivity_listview_element_last_message));
        // The undo bar is hidden again once undo has restored the row.
        assertEquals(View.GONE, history.findViewById(R.id.history_undo_bar).getVisibility());
        // The conversation still holds its single message, so undo restored the messages along
        // with the row.
        assertEquals(1, messages(convId).size());
    }

    @Test
    public void longPressCopiesTheMessageText() {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        Users.type(history, "copy this");
        RecyclerView bubbles = list(history, R.id.conversation_activity_listview);
        TestSupport.waitFor(() -> bubbles.getChildCount() == 1);

        bubbles.getChildAt(0).findViewById(R.id.conversationactivity_listview_element_conversation_bubble).performLongClick();
        // Runs pending transactions of the platform FragmentManager, which is separate from the
        // support manager that holds the conversation fragment, so the options dialog exists
        // before it is looked up.
        history.getFragmentManager().executePendingTransactions();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(options);
        // Item 0 of the options dialog copies the bubble text to the clipboard.
        shadowOf(options).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Choosing an option also dismisses the dialog.
        assertFalse(options.isShowing());
    }
}
