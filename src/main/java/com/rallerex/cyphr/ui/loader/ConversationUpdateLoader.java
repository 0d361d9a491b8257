package com.rallerex.cyphr.ui.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * This data loader is reading the database to get the newest conversations.
 * The results are filtered with regards the deleteItem HashMap, which is passed in the Bundle under DELETED_ITEMS.
 */

public class ConversationUpdateLoader extends AsyncTaskLoader<List<Conversation>> {
    public final static String DELETED_ITEMS = "DelItems";

    HashMap<Long, Runnable> mDeletingItems;


    public ConversationUpdateLoader(Context context, Bundle b) {
        super(context);
        // DELETED_ITEMS maps conversation ids to runnables, but only the keys are read here. If
        // the entry is absent, the map stays null and no conversation is filtered as being
        // deleted.
        mDeletingItems = (HashMap<Long, Runnable>)b.getSerializable(DELETED_ITEMS);
    }

    /**
     * Implement the abstract method of the AsyncTaskLoader class. We read the database and filter conversations that
     * are under deleting or have no content yet.
     * @return The list of conversation
     */
    @Override
    public List<Conversation> loadInBackground() {
        List<Conversation> rv;
        List<Conversation> conversationlistContent = Conversation.getAllConversationList(GFApplication.getInstance().getController(), false);
        // Results go into a new list, so the list returned by the database query is never
        // modified.
        rv = new ArrayList<Conversation>();
        for (ListIterator<Conversation> i = conversationlistContent.listIterator(); i.hasNext();) {
            Conversation c = i.next();
            boolean conversationUnderDeletion = false;
            if (mDeletingItems != null) {
                // Ids match against map keys only. The Runnable values are never run by this
                // loader.
                conversationUnderDeletion = mDeletingItems.containsKey(c.getId());
            }
            // A conversation with no messages, not invite-only, and no draft text (null or empty)
            // counts as just created and is hidden.
            boolean conversationRecentlyCreated = (c.getMessages().size() == 0) && c.hasInviteOnly() == false
                    && (c.getUnsentMessageText() == null || c.getUnsentMessageText().equals(""));

            if (!conversationUnderDeletion && !conversationRecentlyCreated) {
                rv.add(c);
            }
        }
        return rv;
    }
}
