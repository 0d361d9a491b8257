/*
 * Loads, in the background, the messages to show for one conversation; the conversation id comes
 * from the Bundle under CONV_ID, or from setConversationId before a later load, and -1 means no
 * conversation is chosen.
 */
package com.rallerex.cyphr.ui.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;

import de.greenrobot.dao.query.LazyList;

import java.util.List;

public class MessagesUpdateLoader extends AsyncTaskLoader<List<Message>> {
    public static final String CONV_ID = "ConversatioId";
    private long conversationId;
    private Context mContext;

    public MessagesUpdateLoader(Context context, Bundle b) {
        super(context);
        mContext = context;
        // A Bundle without CONV_ID yields -1, which makes loadInBackground return null instead of
        // querying.
        conversationId = b.getLong(CONV_ID, -1);
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public List<Message> loadInBackground() {
        LazyList<Message> rv = null;
        if (conversationId == -1) {
            rv = null;
        } else {
            Conversation c = Conversation.getConversationByConversationId(GFApplication.getInstance().getController(), conversationId);
            // Returns the conversation's LazyList of messages to show, as loaded through the
            // application controller.
            rv = c.getMessagesToShow();
        }
        return rv;
    }

}
