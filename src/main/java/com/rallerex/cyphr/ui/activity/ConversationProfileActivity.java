/*
 * Shows a conversation's participants and opens renaming or a participant's profile. The
 * conversation id comes from saved state first, then from the intent extra written by start, and
 * -1 means no id was found. updateConversationName runs at the end of onCreate and again on every
 * resume. It refreshes the models, rebuilds the adapter's list and sets the title, so a rename
 * made in ChangeConversationNameActivity shows on return.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversation profile page.
 * edit/change conversation name functionality
 * list out the participants in a conversation.
 */
public class ConversationProfileActivity extends GFActivity {

    public static final String CONVERSATION_ID = "conversationId";
    /**
     * The sentinel -1 means no id yet. The id is saved under CONVERSATION_ID so a recreated
     * activity shows the same conversation.
     */
    private long mConversationID = -1;

    private Conversation mConversation;
    private TextView mConversationNameView;
    private ListView mList;
    private List<Contact> mContactList;
    List<Map<String, Object>> mContactNameList;
    public static final String ATTRIBUTE_DISPLAY_NAME = "displayName";
    private SimpleAdapter mAdapter;


    public static void start(Context fromContext, long conversationId) {
        Intent intent = new Intent(fromContext, ConversationProfileActivity.class);
        intent.putExtra(CONVERSATION_ID, conversationId);
        fromContext.startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversationprofile);

        setGeneralActionBar();
        // may or may not have any intent data to begin with

        if (savedInstanceState != null) {
            mConversationID = savedInstanceState.getLong(CONVERSATION_ID);
        }

        // Saved state wins: a restored id of 42 is kept and the intent is not read. Because
        // Bundle.getLong returns 0 for an absent key, only missing extras leave -1 in place.
        if (mConversationID == -1 && getIntent().getExtras() != null) { // -1 is default
            mConversationID = getIntent().getExtras().getLong(CONVERSATION_ID);
        }

        if (mConversationID == -1) {
            finish();
        } else {
            mConversationNameView = (TextView) findViewById(R.id.conversation_name_text);
            mList = (ListView) findViewById(R.id.listView);
            mConversation = Conversation.getConversationByConversationId(GFApplication.getInstance().getController(),
                    mConversationID);
            // A deleted conversation is not found, so there is nothing to show.
            if (mConversation == null) {
                finish();
                return;
            }
            mContactList = mConversation.getContacts();
            // Starts empty; updateConversationName fills it at the end of onCreate.
            mContactNameList = new ArrayList<>(mContactList.size());

            String[] from = {ATTRIBUTE_DISPLAY_NAME};
            int[] to = {R.id.textView}; // text field

            // Each map's displayName value is bound to the row's textView in item_contact.
            mAdapter = new SimpleAdapter(this, mContactNameList, R.layout.item_contact, from, to);
            mList.setAdapter(mAdapter);
            // Row positions match mContactList indices, because updateContactNameList adds one map
            // per contact in the same order.
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is the index of the item clicked
                    ViewProfileActivity.start(ConversationProfileActivity.this, mContactList.get(position).getId());

                }
            });

            findViewById(R.id.conversation_name_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeConversationNameActivity.start(ConversationProfileActivity.this, mConversationID);
                }
            });
            updateConversationName();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateConversationName();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the resolved id so that recreation skips the intent lookup.
        outState.putLong(CONVERSATION_ID, mConversationID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home acts as back, and true is returned for every item.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }


    // update conversation name while reflecting any changes to a contacts name

    private void updateConversationName() {
        // Refreshing the conversation and each of its contacts picks up name changes made on other
        // screens before the list is rebuilt. The adapter is notified only after the rebuild, so
        // rows redraw with the new names. Without a stored name, the hint name is used for both
        // the header text and the action bar title.
        mConversation.refresh();
        for (Contact contact : mConversation.getContacts()) {
            contact.refresh();
        }
        updateContactNameList();
        mAdapter.notifyDataSetChanged();
        if (TextUtils.isEmpty(mConversation.getConversationName())) {
            mConversationNameView.setText(mConversation.getHintConversationDisplayName());
            setGFActionBar(mConversation.getHintConversationDisplayName());
        } else {
            mConversationNameView.setText(mConversation.getConversationName());
            setGFActionBar(mConversation.getConversationName());
        }
    }

    private void updateContactNameList() {
        // Clears and refills the same list instance that was passed to mAdapter, so the adapter
        // sees the new rows.
        mContactNameList.clear();
        Map<String, Object> m;
        for (int i = 0; i < mContactList.size(); i++) {
            m = new HashMap<String, Object>();
            m.put(ATTRIBUTE_DISPLAY_NAME, mContactList.get(i).getDisplayNameOrUserName());
            mContactNameList.add(m);
        }
    }

}
