/*
 * Lets the user rename a conversation whose id arrives as an intent extra from start. onCreate
 * wires both buttons first, then reads the id, looks the conversation up and closes if it is
 * missing. Otherwise it shows the current name, or the conversation's hint name when none is set.
 * OK passes the trimmed text to the conversation manager, even when that text is empty, and goes
 * back.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.ConversationMgMtUI;
import com.rallerex.cyphr.model.Conversation;

public class ChangeConversationNameActivity extends GFActivity {
    public static final String KEY_CONVERSATION_ID = "ConversationId";

    private Conversation conversation;
    private long conversationId;

    private ConversationMgMtUI conversationMgMtUI;
    private EditText changeConversationDisplayEditText;
    private View cancelButton;
    private View okButton;

    public static void start(Context from, long conversationId) {
        Intent intent = new Intent(from, ChangeConversationNameActivity.class);
        intent.putExtra(KEY_CONVERSATION_ID, conversationId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changedisplayname);
        setGeneralActionBar();

        Bundle bundle = getIntent().getExtras();

        cancelButton = findViewById(R.id.changedisplaynameactivity_cancel_button);
        okButton = findViewById(R.id.changedisplaynameactivity_ok_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The OK handler uses conversationId, conversationMgMtUI and the text field, all assigned
        // later in this method, and they hold values by the time a click arrives because onCreate
        // has completed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversationMgMtUI.changeConversationDisplayName(conversationId, changeConversationDisplayEditText
                        .getText().toString().trim());
                onBackPressed();
            }
        });
            // The extras bundle is read only after the listeners exist. For an absent key,
            // Bundle.getLong returns its default of 0.
            conversationId = bundle.getLong(KEY_CONVERSATION_ID);
            conversation = Conversation.getConversationByConversationId(GFApplication.getInstance()
                    .getController(), conversationId);

            if (conversation == null) {
                finish();
            } else {
                setGFActionBar(getString(R.string.conversationactivity_title));

                conversationMgMtUI = GFApplication.getInstance().getController().getConversationMgMtUI();

                changeConversationDisplayEditText = (EditText) findViewById(R.id.changedisplaynameactivity_edittext);
                // An empty name leaves the field blank and shows getHintConversationDisplayName as
                // the hint. The profile screen uses that same text as its title in this case.
                if (TextUtils.isEmpty(conversation.getConversationName())) {
                    changeConversationDisplayEditText.setText("");
                    changeConversationDisplayEditText.setHint(conversation.getHintConversationDisplayName());
                } else {
                    changeConversationDisplayEditText.setText(conversation.getConversationName());
                    // Places the cursor after the last character of the existing name.
                    changeConversationDisplayEditText.setSelection(changeConversationDisplayEditText.getText().length());
                }

                // Clears the hint once the field is focused, but only while the conversation has
                // no stored name.
                changeConversationDisplayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && TextUtils.isEmpty(conversation.getConversationName())) {
                            changeConversationDisplayEditText.setHint("");
                        }
                    }
                });

                // Focusing the outer layout keeps the text field from taking focus at start, so
                // the hint stays visible.
                findViewById(R.id.mainLayout).requestFocus();

            }

    }

    /**
     * The action-bar home button acts as back. Every other item is also reported as handled,
     * because the method returns true in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

}
