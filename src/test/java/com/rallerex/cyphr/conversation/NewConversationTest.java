/*
 * Tests starting conversations from NewConversationActivity and from the share flow through
 * ShareDialogActivity. pick types an address into the chip search field, waits for a single result
 * row of the expected contact type and clicks it. newConversation grants contacts permission and
 * installs an empty address-book cursor before building the activity, so results come only from
 * the app's own lookup. The tests check that a registered address becomes a chip that opens its
 * conversation, that an address without an account is invited once, that lookup ignores letter
 * case, and that text, files and images can be shared. Activities a screen starts are read from
 * its shadow's next started intent and built explicitly, because Robolectric does not launch them
 * itself.
 */
package com.rallerex.cyphr.conversation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.ui.ChipEditText;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;
import com.rallerex.cyphr.ui.activity.ShareDialogActivity;
import com.rallerex.cyphr.ui.fragment.ConversationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static com.rallerex.cyphr.TestSupport.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {

    /** Types the address into the search field and picks the result row once it shows the given type. */
    private static ChipEditText pick(NewConversationActivity activity, String email, NewConversationActivity.ContactType type) {
        ChipEditText search = (ChipEditText) activity.findViewById(R.id.newconversation_activity_contacts_search_edittext);
        search.setText(email);
        ListView results = (ListView) activity.findViewById(R.id.newconversation_activity_returned_contacts_listview);
        // The lookup runs asynchronously, so both the count of one row and its contact type are
        // polled rather than asserted once.
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 1
                && ((NewConversationActivity.ContactViewModel) results.getAdapter().getItem(0)).getContactType() == type);
        // Clicks the first row with a null view and an id of 0, which runs the list's item-click
        // listener for position 0 and adds the chip.
        results.performItemClick(null, 0, 0);
        return search;
    }

    private static NewConversationActivity newConversation() {
        // Grants contacts access so the activity may query the address book below instead of
        // hitting a permission check.
        shadowOf(GFApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // the device's address book: empty
        shadowOf(GFApplication.getInstance().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new RoboCursor());
        // setup() runs create, start and resume; visible() also attaches the activity's window.
        return Robolectric.buildActivity(NewConversationActivity.class).setup().visible().get();
    }

    @Test
    public void registeredAddressBecomesAChipAndCreateOpensTheConversation() {
        String other = Users.meAndOther(false);
        NewConversationActivity activity = newConversation();
        ChipEditText search = pick(activity, other, NewConversationActivity.ContactType.CYPHR);
        assertEquals(NewConversationActivity.ContactType.CYPHR, search.getChips().get(0).getContactType());
        assertEquals(other, search.getChips().get(0).getUserName());

        // The create button may not exist right after the pick, so it is polled before being
        // clicked.
        TestSupport.waitFor(() -> activity.findViewById(R.id.createactionbar_create_button_layout) != null);
        activity.findViewById(R.id.createactionbar_create_button_layout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Builds HistoryActivity from the intent that create started; the shown fragment's
        // arguments carry the new conversation id under CONVERSATION_ID.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        ConversationFragment shown = (ConversationFragment) history.getSupportFragmentManager()
                .findFragmentById(R.id.history_fragment_container);
        long convId = shown.getArguments().getLong(NewConversationActivity.CONVERSATION_ID);
        // The created conversation's first contact is the picked account.
        assertEquals(other, Conversation.getConversationByConversationId(controller(), convId).getContacts().get(0).getUserName());
        assertTrue(shown.isResumed());
    }

    @Test
    public void addressWithoutAccountIsInvitedOnce() {
        // Leaves a fresh account signed in; the returned address is not needed here.
        Users.meAndOther(false);
        String stranger = TestSupport.newEmail();
        NewConversationActivity activity = newConversation();
        pick(activity, stranger, NewConversationActivity.ContactType.NEW);
        // For a NEW contact the pick alone brings up the invite dialog, which names the address.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) invite.findViewById(R.id.dialog_invite_text)).getText().toString().contains(stranger));
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sent invitation shows up as a file named after the address under the mail folder of
        // TestSupport.stubDir().
        File mailed = new File(new File(TestSupport.stubDir(), "mail"), stranger + ".invitation");
        TestSupport.waitFor(mailed::exists);
        TestSupport.waitFor(() -> controller().getContactMgMtUI().isContactInvited(stranger));

        // Clears Robolectric's record of shown dialogs, so the next getLatestAlertDialog can only
        // return the second dialog.
        ShadowAlertDialog.reset();
        NewConversationActivity again = newConversation();
        pick(again, stranger, NewConversationActivity.ContactType.NEW);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String text = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_invite_text)).getText().toString();
        // Passing text as the message prints the actual dialog text if the assertion fails.
        assertTrue(text, text.contains("already invited"));
    }

    @Test
    public void addressTypedInCapitalsFindsTheStoredContact() {
        String other = Users.meAndOther(false);
        Contact contact = controller().getContactMgMtUI().fetchContactWithEmail(other);
        // Lookup by the upper-cased address returns the same contact id.
        assertEquals(contact.getId(), controller().getContactMgMtUI().fetchContactWithEmail(other.toUpperCase()).getId());
        // newContact with the upper-cased address also reuses that contact instead of creating a
        // second one.
        assertEquals(contact.getId(), controller().getContactMgMtUI().newContact(other.toUpperCase()).getId());
    }

    /** A conversation with one sent message, so it is listed in the share dialog. */
    private static long listedConversation() {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        // Sends through the conversation manager directly without opening a screen, and does not
        // wait for the sync.
        controller().getConversationMgMtUI().sendMessage("first", Conversation.getConversationByConversationId(controller(), convId), null, null, false);
        return convId;
    }

    private static HistoryActivity shareInto(Intent share) {
        ShareDialogActivity dialog = Robolectric.buildActivity(ShareDialogActivity.class, share).setup().get();
        ListView list = (ListView) dialog.findViewById(R.id.sharedialog_list_view);
        // Exactly one conversation is listed, the one made by listedConversation, so position 0 is
        // that conversation.
        assertEquals(1, list.getAdapter().getCount());
        // Builds a row view for position 0 and passes it to performItemClick, so the click
        // listener gets a real row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(dialog).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
    }

    @Test
    public void sharedTextArrivesInTheMessageField() {
        listedConversation();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        HistoryActivity history = shareInto(share);
        // Shared text is placed into the new-message field and is not sent.
        assertEquals("look at this", ((EditText) history.findViewById(R.id.conversation_activity_newmessage_edittext)).getText().toString());
    }

    @Test
    public void fileShareWithoutAStreamAttachesNothing() {
        // An image share with no EXTRA_STREAM; starting a new conversation from it forwards an
        // intent without SHARE_DATA.
        ShareDialogActivity dialog = Robolectric.buildActivity(ShareDialogActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        dialog.findViewById(R.id.shareddialog_new_conversation_button).performClick();
        assertFalse(shadowOf(dialog).getNextStartedActivity().hasExtra(ShareDialogActivity.SHARE_DATA));
    }

    @Test
    public void sharedImageIsSent() throws Exception {
        long convId = listedConversation();
        File image = TestSupport.image("shared.png", Bitmap.CompressFormat.PNG);
        // Grants storage access so the file URI in the share can be read.
        shadowOf(GFApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        shareInto(share);
        // Expects two messages, "first" from listedConversation and the shared image, which must
        // carry one attachment and reach SYNCHED.
        TestSupport.waitFor(() -> {
            List<Message> messages = Users.messages(convId);
            return messages.size() == 2 && messages.get(1).getAttachments().size() == 1
                    && messages.get(1).getSyncStateEnum() == SyncState.SYNCHED;
        });
    }
}
