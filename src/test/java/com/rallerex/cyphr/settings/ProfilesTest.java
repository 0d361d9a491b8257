/*
 * Robolectric tests of the profile screens: a conversation's participant list and renaming, a
 * contact's nickname and public-key screen, and the user's own display name. Each navigation
 * clicks a view, takes the intent the activity launched through
 * shadowOf(...).getNextStartedActivity(), and builds the next activity from it, so extras reach
 * the screen as the app set them. Contacts come from Accounts.contact, and server-side state is
 * changed or read through Accounts.request.
 */
package com.rallerex.cyphr.settings;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto.AccountResponse;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto.AccountKeyBlock;
import com.rallerex.cyphr.comm.models.gpb.KeyRequestProto.KeyRequest;
import com.rallerex.cyphr.comm.util.GFHash;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.ChangeContactDisplayNameActivity;
import com.rallerex.cyphr.ui.activity.ChangeConversationNameActivity;
import com.rallerex.cyphr.ui.activity.ChangeCurrentUserDisplayNameActivity;
import com.rallerex.cyphr.ui.activity.ConversationProfileActivity;
import com.rallerex.cyphr.ui.activity.ViewProfileActivity;
import com.rallerex.cyphr.ui.activity.ViewPublicKeyActivity;
import com.rallerex.cyphr.ui.dialog.UserAlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.rallerex.cyphr.TestSupport.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private static String text(android.app.Activity a, int id) {
        // The cast throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationProfileListsParticipantsAndRenamingShowsTheNewName() {
        TestSupport.signUp(TestSupport.newEmail());
        Contact one = Accounts.contact(TestSupport.newEmail());
        Contact two = Accounts.contact(TestSupport.newEmail());
        // The conversation holds two contacts, and the profile list is expected to show exactly
        // those two rows.
        long id = controller().getConversationMgMtUI().initConversationWithContacts(Arrays.asList(one, two)).getId();

        ActivityController<ConversationProfileActivity> profile = Robolectric.buildActivity(ConversationProfileActivity.class,
                new Intent().putExtra(ConversationProfileActivity.CONVERSATION_ID, id)).setup();
        ListView list = (ListView) profile.get().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        profile.get().findViewById(R.id.conversation_name_layout).performClick();
        Intent next = shadowOf(profile.get()).getNextStartedActivity();
        ChangeConversationNameActivity rename = Robolectric.buildActivity(ChangeConversationNameActivity.class, next).setup().get();
        ((EditText) rename.findViewById(R.id.changedisplaynameactivity_edittext)).setText("Crew ");
        rename.findViewById(R.id.changedisplaynameactivity_ok_button).performClick();
        assertTrue(rename.isFinishing());

        // The profile is paused and resumed, as it would be when coming back from the rename
        // screen, before its name text is read.
        profile.pause().resume();
        assertEquals("Crew", text(profile.get(), R.id.conversation_name_text));
        assertEquals("Crew", Conversation.getConversationByConversationId(controller(), id).getConversationName());
    }

    @Test
    public void conversationProfileOfAConversationNotFoundCloses() {
        // finish() in onCreate skips the rest of the lifecycle, so only create runs
        ConversationProfileActivity profile = Robolectric.buildActivity(ConversationProfileActivity.class,
                new Intent().putExtra(ConversationProfileActivity.CONVERSATION_ID, 4242L)).create().get();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void contactProfileShowsAddressAndNicknameAndNoKeyText() {
        TestSupport.signUp(TestSupport.newEmail());
        String email = TestSupport.newEmail();
        Contact contact = Accounts.contact(email);

        ActivityController<ViewProfileActivity> profile = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent().putExtra(ViewProfileActivity.CONTACT_ID, contact.getId().longValue())).setup();
        assertEquals(email, text(profile.get(), R.id.viewprofileactivity_user_email_address_text));
        // With no nickname set, the display-name field shows the email address.
        assertEquals(email, text(profile.get(), R.id.viewprofileactivity_display_name_text));

        profile.get().findViewById(R.id.viewprofileactivity_display_name_layout).performClick();
        ChangeContactDisplayNameActivity nick = Robolectric.buildActivity(ChangeContactDisplayNameActivity.class,
                shadowOf(profile.get()).getNextStartedActivity()).setup().get();
        ((EditText) nick.findViewById(R.id.changedisplaynameactivity_edittext)).setText("Buddy");
        nick.findViewById(R.id.changedisplaynameactivity_ok_button).performClick();
        profile.pause().resume();
        assertEquals("Buddy", text(profile.get(), R.id.viewprofileactivity_display_name_text));
        // After the nickname is saved, getDisplayNameOrUserName returns it in place of the email.
        assertEquals("Buddy", Contact.getContactById(controller(), contact.getId()).getDisplayNameOrUserName());

        profile.get().findViewById(R.id.viewprofileactivity_view_public_key_layout).performClick();
        ViewPublicKeyActivity key = Robolectric.buildActivity(ViewPublicKeyActivity.class,
                shadowOf(profile.get()).getNextStartedActivity()).setup().get();
        // The contact was created without a key, so the key screen shows the no-key text.
        assertEquals(key.getString(R.string.viewpublickey_activity_no_key), text(key, R.id.viewpublickeyactivity_public_key_text));
    }

    @Test
    public void keyScreenShowsTheFingerprintOfTheContactsKeyWhateverItsLineBreaks() {
        User me = TestSupport.signUp(TestSupport.newEmail());
        String email = TestSupport.newEmail();
        Contact contact = Accounts.contact(email);
        // The contact registers a key whose PEM text has Windows line breaks.
        String pem = me.getCurrentKey().getPublicKey().replace("\r", "").replace("\n", "\r\n");
        // The PEM text is wrapped as the encryption key of an AccountKeyBlock, whose bytes become
        // the KeyRequest's public-key block.
        KeyRequest key = KeyRequest.newBuilder().setPublicKeyBlock(AccountKeyBlock.newBuilder()
                .setEncryptionKey(ByteString.copyFromUtf8(pem)).build().toByteString()).build();
        assertEquals(200, Accounts.request("POST", "/accounts/" + contact.getAccountId() + "/keys", email, key.toByteArray()).status);
        controller().getContactMgMtUI().fetchContactWithEmail(email);
        // refresh() on each poll reloads the contact, so a newly stored key becomes visible.
        TestSupport.waitFor(() -> {
            Contact c = Contact.getContactById(controller(), contact.getId());
            c.refresh();
            return c.getCurrentKey() != null && c.getCurrentKey().getPublicKey() != null;
        });

        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent().putExtra(ViewProfileActivity.CONTACT_ID, contact.getId().longValue())).setup().get();
        profile.findViewById(R.id.viewprofileactivity_view_public_key_layout).performClick();
        ViewPublicKeyActivity screen = Robolectric.buildActivity(ViewPublicKeyActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // Splitting on "-----" puts the base64 body at index 2; for example, "-----BEGIN
        // X-----\r\nAB\r\nCD\r\n-----END X-----" splits into "", "BEGIN X", "\r\nAB\r\nCD\r\n",
        // and so on, and removing whitespace leaves "ABCD", so the expected SHA-1 does not depend
        // on the kind of line break.
        String body = pem.split("-----")[2].replaceAll("\\s", "");
        assertEquals(GFHash.sha1(body), text(screen, R.id.viewpublickeyactivity_public_key_text));
    }

    @Test
    public void ownDisplayNameIsSavedOnTheServerAndAnErrorShowsTheAlert() throws Exception {
        String email = TestSupport.newEmail();
        User me = TestSupport.signUp(email);
        ChangeCurrentUserDisplayNameActivity screen = Robolectric.buildActivity(ChangeCurrentUserDisplayNameActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.changecurrentuserdisplaynameactivity_edittext)).setText("Jo Tester");
        screen.findViewById(R.id.changecurrentuserdisplaynameactivity_ok_button).performClick();
        // The screen finishes only once the save has completed, so the GET that follows sees the
        // new name.
        TestSupport.waitFor(screen::isFinishing);
        AccountResponse onServer = AccountResponse.parseFrom(Accounts.request("GET", "/accounts/" + me.getAccountId(), email, null).body);
        assertEquals("Jo Tester", onServer.getDisplayName());

        // The locally stored password no longer matches the account, so the next save is expected
        // to end with the alert dialog.
        me.setPassword("not-the-password");
        me.update();
        ChangeCurrentUserDisplayNameActivity failing = Robolectric.buildActivity(ChangeCurrentUserDisplayNameActivity.class).setup().get();
        ((EditText) failing.findViewById(R.id.changecurrentuserdisplaynameactivity_edittext)).setText("Other");
        failing.findViewById(R.id.changecurrentuserdisplaynameactivity_ok_button).performClick();
        TestSupport.waitFor(() -> failing.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof UserAlertDialogFragment));
        // After the failure, the field shows "Jo Tester" again in place of "Other".
        assertEquals("Jo Tester", text(failing, R.id.changecurrentuserdisplaynameactivity_edittext));
    }
}
