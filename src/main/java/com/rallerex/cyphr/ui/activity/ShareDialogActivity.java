/*
 * Shows a conversation list in a dialog-sized window so shared content can be sent to one of the
 * conversations or to a new one. onCreate sizes the window, fills activeConversations from
 * getFilteredConversations and wires the list and the new-conversation button. handleShareIntent
 * then reads the incoming share intent into shareType and dataToShare. A click copies those two
 * fields into the intent that opens HistoryActivity or NewConversationActivity, but only when
 * shareType is set and the list holds at least one entry. onResume refills the same list object
 * that the adapter holds.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Invite;
import com.rallerex.cyphr.ui.list.ShareDialogArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class ShareDialogActivity extends GFActivity {

    public static final String SHARE_TYPE = "shareType";
    public static final String SHARE_DATA = "shareData";
    /**
     * Shared with convoListAdapter as one list object, so it is changed in place rather than
     * reassigned.
     */
    List<Conversation> activeConversations;
    private ShareDialogArrayAdapter convoListAdapter;
    private ShareType shareType;
    /**
     * Filled once by handleShareIntent; it holds either one text or stream URIs as strings.
     */
    private ArrayList<String> dataToShare = new ArrayList<>();

    /**
     * Keys are conversation ids, and any conversation whose id is a key is left out of the list;
     * while the map is null, getFilteredConversations leaves none out for this reason.
     */
    protected HashMap<Long, Runnable> deletingItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog_layout);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Set Dialog size and placement on screen
        getWindow().setGravity(Gravity.CENTER);
        // The window takes 90% of the visible display frame in each direction; a 1080 by 1920
        // frame gives a 972 by 1728 window, with the int cast truncating the float product.
        getWindow().setLayout((int) (displayRectangle.width() * .9f), (int) (displayRectangle.height() * .9f));

        activeConversations = getFilteredConversations();

        ListView convoListView = (ListView) findViewById(R.id.sharedialog_list_view);

        convoListAdapter = new ShareDialogArrayAdapter(this, R.layout.share_dialog_layout_item, activeConversations);

        convoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GFLog.log("ShareDialogFlow", "ShareDialogActivity.onItemClick()");
                view.setBackgroundColor(getResources().getColor(R.color.light_grey));
                Conversation conversation;

                // position indexes activeConversations directly, which matches the rows because
                // the adapter was built on this same list.
                conversation = activeConversations.get(position);
                long convId = conversation.getId();
                // is the contact single and unaccepted
                if (conversation.hasInviteOnly() ) {
                    GFLog.log("ShareDialogFlow", "contact not confirmed, only invited, sending user to invite screen");

                    Intent invitationDrillDown = new Intent(ShareDialogActivity.this, HistoryActivity.class);
                    Invite invite = conversation.getInvite();
                    Contact contact = conversation.getContacts().get(0);
                    String email = contact.getUserName();
                    invitationDrillDown.putExtra(NewConversationActivity.CONVERSATION_ID, convId);
                    invitationDrillDown.putExtra("email", email);
                    invitationDrillDown.putExtra("invitationDate", invite.getTimestamp());
                    invitationDrillDown.putExtra("MainScreen", HistoryActivity.MainActivityScreens.INVITE_SCREEN);
                    // NEW_TASK together with CLEAR_TASK starts HistoryActivity in a fresh task,
                    // clearing the task it would otherwise join.
                    invitationDrillDown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(invitationDrillDown);

                } else {
                    // open the conversation
                    Intent openConversationActivityIntent = new Intent(ShareDialogActivity.this, HistoryActivity.class);

                    openConversationActivityIntent.putExtra(NewConversationActivity.CONVERSATION_ID, convId);
                    openConversationActivityIntent.putExtra("MainScreen", HistoryActivity.MainActivityScreens.CONVERSATION_SCREEN);

                    // ADD THE SHARE DATA
                    if (shareType != null && !dataToShare.isEmpty()) {
                        // The share type travels as its ordinal, so reordering the ShareType
                        // constants changes what a receiver reading that int gets.
                        openConversationActivityIntent.putExtra(SHARE_TYPE, shareType.ordinal());
                        openConversationActivityIntent.putStringArrayListExtra(SHARE_DATA, dataToShare);
                    }

                    openConversationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(openConversationActivityIntent);
                }
            }
        });

        convoListView.setAdapter(convoListAdapter);

        TextView newConversationButton = (TextView) findViewById(R.id.shareddialog_new_conversation_button);
        newConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundColor(getResources().getColor(R.color.light_grey));

                Intent intent = new Intent(ShareDialogActivity.this, NewConversationActivity.class);
                if (shareType != null && !dataToShare.isEmpty()) {
                    intent.putExtra(SHARE_TYPE, shareType.ordinal());
                    intent.putStringArrayListExtra(SHARE_DATA, dataToShare);
                }
                // Unlike the list path, this path sets no task flags and finishes the dialog after
                // starting NewConversationActivity.
                startActivity(intent);
                finish();
            }
        });


        // With no conversations, the empty text replaces the list and the window height drops to
        // 45%; the 1920-high frame above gives 864.
        if (activeConversations.size() < 1) {
            // show the no active conservations text
            findViewById(R.id.shareddialog_no_conservations_text).setVisibility(View.VISIBLE);
            findViewById(R.id.sharedialog_list_view).setVisibility(View.GONE);

            // set the correct height of the window
            getWindow().setLayout((int) (displayRectangle.width() * .9f), (int) (displayRectangle.height() * .45f));
        }

        // handle share intents
        handleShareIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GFLog.log("TEST", "ShareDialog  onPause");
    }

    @Override
    protected void onResume() {
        // refresh the conversation list in place: the adapter holds this same list
        activeConversations.clear();
        activeConversations.addAll(getFilteredConversations());
        convoListAdapter.notifyDataSetChanged();
        // The refill runs before super.onResume; on first start it repeats the load that onCreate
        // just did.
        super.onResume();
    }

    /**
     * If the action or MIME type is missing, this returns early: shareType stays null and clicks
     * attach nothing. Only an exact "text/plain" counts as text and stores EXTRA_TEXT. Any other
     * type is FILE: ACTION_SEND adds one stream URI and ACTION_SEND_MULTIPLE adds each one. Any
     * other action, or a missing stream extra, leaves the list empty, so no data is attached.
     */
    private void handleShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (action == null || type == null) {
            return;  // something isn't right in the intent
        }

        if (type.equals("text/plain")) {
            GFLog.log("ShareDialogFlow", "ShareDialogActivity, sharing text");

            shareType = ShareType.TEXT;

            dataToShare.add(intent.getStringExtra(Intent.EXTRA_TEXT));

        } else {
            shareType = ShareType.FILE;

            if (action.equals(Intent.ACTION_SEND)) {
                // Handle the file coming in
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri != null) {
                    dataToShare.add(uri.toString());  // string url of the file
                }

            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {

                List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {

                        dataToShare.add(uri.toString());  // string url of the file
                    }
                }
            }
        }
    }

    /**
     * Builds a new list on each call from all conversations. A conversation is kept unless its id
     * is in deletingItems or it is empty, meaning it has no messages, is not invite-only and has
     * no unsent text, where both null and "" count as no text. A conversation holding only a draft
     * therefore still appears.
     */
    protected List<Conversation> getFilteredConversations() {
        List<Conversation> conversations = Conversation.getAllConversationList(GFApplication.getInstance().getController(), false);
        List<Conversation> filteredConversations = new ArrayList<>();
        for (ListIterator<Conversation> conversationIterator = conversations.listIterator(); conversationIterator.hasNext(); ) {
            //loop through each conversation and add back into filtered list if not under deletion and not empty
            boolean conversationUnderDeletion = false;
            Conversation conversation = conversationIterator.next();
            if (deletingItems != null) {
                conversationUnderDeletion = deletingItems.containsKey(conversation.getId());
            }
            boolean emptyConversation = conversation.getMessages().size() == 0 && !conversation.hasInviteOnly() && (conversation.getUnsentMessageText() == null || conversation.getUnsentMessageText().equals(""));
            if (!conversationUnderDeletion && !emptyConversation) {
                filteredConversations.add(conversation);
            }
        }
        return filteredConversations;
    }

    public enum ShareType {
        TEXT,
        FILE
    }
}
