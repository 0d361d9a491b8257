/*
 * Backs a RecyclerView of conversations in which each row shows the conversation name, a state
 * icon, a relative time and a preview of either the newest fully received message or a pending
 * invite. The constructor and reloadData fill mConversations and mMessageLists in the same order,
 * so index i of one list belongs with index i of the other, and delete removes from both lists to
 * keep that pairing. onBindViewHolder picks the message through findCorrectLastMessage and formats
 * its time through getAppropriateTimeStamp. It then closes that row's lazy list. reloadData swaps
 * in a new data set, closes the old lazy lists, and then notifies the view and the optional
 * callback.
 */
package com.rallerex.cyphr.ui.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.fragment.HistoryFragment;

import de.greenrobot.dao.query.LazyList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.ViewHolder>{
    // For thread safe
    private final Object mLock = new Object();

    private Context mContext;

    private List<Conversation> mConversations;
    /**
     * Entry i holds the messages of conversation i; they are loaded when the data set is built,
     * not on each bind.
     */
    private ArrayList<LazyList<Message>> mMessageLists;
    private HistoryFragment.AdapterLoadCallBackInterface callBack;

    /**
     * These hold the short date and time formats, built on first use by getDateFormat and
     * getTimeFormat and then reused.
     */
    private DateFormat df;
    private DateFormat timeFormat;

    public HistoryRecyclerAdapter(Context context, List<Conversation> conversations) {
        mContext = context;
        mConversations = conversations;

        // Holding onto a lazyList for each conversation.
        // Close the lazyList after updating the view
        mMessageLists = new ArrayList<LazyList<Message>>();

        for (Conversation c : mConversations) {
            mMessageLists.add(c.getMessages());
        }
    }

    public HistoryFragment.AdapterLoadCallBackInterface getCallBack() {
        return callBack;
    }

    public void setCallBack(HistoryFragment.AdapterLoadCallBackInterface callBack) {
        this.callBack = callBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.historyactivity_listview_element_layout, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Conversation c = mConversations.get(i);

        String contactNameViewString = c.getConversationName();

        // A name that is null, empty or the literal text "null" counts as missing, so the
        // conversation's hint display name is shown instead.
        if ((contactNameViewString == null) || (contactNameViewString.equals("")) || (contactNameViewString.equals("null"))) {
            contactNameViewString = c.getHintConversationDisplayName();
        }

        viewHolder.contactNameView.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.contactNameView.setText(contactNameViewString);

        LazyList<Message> messageList = mMessageLists.get(i);
        try {
            // Fetch last message;
            Message lastmessage = findCorrectLastMessage(messageList);

            if (lastmessage != null) {
                String currentUserId = User.getCurrentUser(GFApplication.getInstance().getController()).getAccountId();

                // The new-message icon shows only for an unread message whose sender's account id
                // differs from the current user's, so the user's own unread messages never light
                // it; a null read flag counts as read.
                if ((lastmessage != null) && (lastmessage.getRead() != null) && (lastmessage.getRead().booleanValue() == false)) {
                    if (!lastmessage.getContact().getAccountId().equals(currentUserId)) {
                        viewHolder.conversationStateIconView.setVisibility(View.VISIBLE);
                        viewHolder.conversationStateIconView.setImageResource(R.drawable.historylist_newmessageindicator);
                    } else {
                        viewHolder.conversationStateIconView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    viewHolder.conversationStateIconView.setVisibility(View.INVISIBLE);
                }

                viewHolder.lastMessageTimeView.setText(getAppropriateTimeStamp(lastmessage.getTimeStamp()));

                // This will cause the last line of the textview to have "..." we'll use "..."
                // instead of just cutting it off
                viewHolder.lastMessageTextView.setEllipsize(TextUtils.TruncateAt.END);

                // Any attachment replaces the preview with the attachment label and the photo type
                // string joined by ": ", whatever the message text is.
                if (lastmessage.getAttachments().size() > 0) {
                    viewHolder.lastMessageTextView.setText(mContext.getString(R.string.history_activity_attachment_label) + ": " + mContext.getString(R.string.history_activity_attachment_type_photo));
                } else {
                    viewHolder.lastMessageTextView.setText(lastmessage.getText());
                }
            } else if (c.hasInviteOnly()) {
                viewHolder.conversationStateIconView.setVisibility(View.VISIBLE);
                viewHolder.conversationStateIconView.setImageResource(R.drawable.historylist_invitesentindicator);

                viewHolder.lastMessageTimeView.setText(getAppropriateTimeStamp(c.getInvite().getTimestamp()));
                // User names are joined with ", " and no leading separator: contacts ann and bob
                // give "ann, bob", and no contacts give an empty string.
                String contactlist ="";
                int r = 0;
                for (Contact contact : c.getContacts() ) {
                    String username = contact.getUserName();

                    if (r != 0) {
                        contactlist += ", ";
                    }

                    contactlist += username;

                    r++;
                }

                viewHolder.lastMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
                viewHolder.lastMessageTextView.setText(String.format(mContext.getResources().getString(R.string.history_activity_invitation_text), contactlist));
            } else {
                // Nothing to show yet (a draft, or attachments still arriving): a reused row must
                // not keep another conversation's icon, time and text.
                viewHolder.conversationStateIconView.setVisibility(View.INVISIBLE);
                viewHolder.lastMessageTimeView.setText("");
                viewHolder.lastMessageTextView.setText("");
            }
        } finally {
            // This runs even when binding throws, so the lazy list for this position is closed
            // after every bind.
            messageList.close();
        }
    }

    @Override
    public int getItemCount() {
        return mConversations.size();
    }

    public Conversation getItem(int position) {
        return mConversations.get(position);
    }

    /**
     * Under mLock it closes every old lazy list before dropping it and opens one per new
     * conversation in the same order. It then notifies the view outside the lock and fires the
     * callback last.
     */
    public void reloadData(List<Conversation> objects) {

        synchronized (mLock) {
            mConversations = objects;

            for (LazyList<Message> messageLazyList : mMessageLists) {
                messageLazyList.close();
            }

            mMessageLists.clear();

            for (Conversation c : mConversations) {
                mMessageLists.add(c.getMessages());
            }
        }

        notifyDataSetChanged();

        if (callBack != null) {
            callBack.onReload();
        }
    }

    /**
     * Removes position i from both lists together, so conversation and message indices stay
     * aligned; an out-of-range i throws at the first remove, before anything is removed.
     */
    public void delete(int i) {
        synchronized (mLock) {
            mConversations.remove(i);
            mMessageLists.remove(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the SHORT date format in the default locale on the first call and caches it, so a
     * later change of the default locale does not affect it.
     */
    private DateFormat getDateFormat() {
        if (df == null) {
            df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        }
        return df;
    }

    private DateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        }
        return timeFormat;
    }

    /**
     * Walks backwards from the newest (last) index and returns the first message whose attachments
     * have all arrived, or null when the list is empty or no message qualifies. Example: for [A
     * complete, B still receiving] it returns A, so a half-received message never becomes the
     * preview.
     */
    private Message findCorrectLastMessage(LazyList<Message> messageList) {
        Message lastMessage = null;
        for (int indexer = messageList.size()-1; indexer >= 0; indexer--) {
            lastMessage = messageList.get(indexer);

            if (lastMessage.isAllAttachmentReceived()) {
                break;
            } else {
                lastMessage = null;
            }
        }

        return lastMessage;
    }

    /**
     * Picks the label by comparing the message time with local midnights. After today's midnight
     * it shows the short time; after yesterday's midnight, the yesterday string; after the
     * midnight seven days back, the weekday name; anything older gets the short date. Example: at
     * Wednesday 15:00, a Monday 10:00 message is before Tuesday 00:00 but after last Wednesday
     * 00:00, so it shows "Monday". Because after() is strict, a message exactly at a midnight
     * falls into the older bucket.
     */
    private String getAppropriateTimeStamp(Date messageTimestamp) {
        String timestampstring = "";

        // Construct some calendar instances
        Calendar messageTimeCalendar = Calendar.getInstance();
        Calendar rightnowCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();
        Calendar yesterdayCalendar = Calendar.getInstance();
        Calendar weekAgoCalendar = Calendar.getInstance();

        // Set the message time date
        messageTimeCalendar.setTime(messageTimestamp);

        // Set the beginning of today
        todayCalendar.clear();
        // Calling clear() and then setting only year, month and day leaves the hour, minute,
        // second and millisecond at zero, which gives the start of today.
        todayCalendar.set(rightnowCalendar.get(Calendar.YEAR), rightnowCalendar.get(Calendar.MONTH), rightnowCalendar.get(Calendar.DATE));

        // Adjust the rest of the dates to how we want to see time. Use todays date as pivot
        yesterdayCalendar.setTimeInMillis(todayCalendar.getTimeInMillis() - (24 * 60 * 60 * 1000));
        // The product 7 * 24 * 60 * 60 * 1000 is 604,800,000, which stays within int range before
        // it is subtracted from the long millis.
        weekAgoCalendar.setTimeInMillis(todayCalendar.getTimeInMillis() - (7 * 24 * 60 * 60 * 1000));

        if (messageTimeCalendar.after(todayCalendar)) {
            timestampstring = getTimeFormat().format(messageTimeCalendar.getTime());
        }else if (messageTimeCalendar.after(yesterdayCalendar)) {
            timestampstring = mContext.getString(R.string.conversationactivity_yesterday_text);
        } else if (messageTimeCalendar.after(weekAgoCalendar)) {
            timestampstring = messageTimeCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            timestampstring = getDateFormat().format(messageTimeCalendar.getTime());
        }

        return timestampstring;
    }

    /**
     * Keeps the four row views, each looked up once per inflated row, so binding avoids repeated
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View v;
        ImageView conversationStateIconView;
        TextView contactNameView;
        TextView lastMessageTimeView;
        TextView lastMessageTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            conversationStateIconView = (ImageView) itemView.findViewById(R.id.historyactivity_listview_element_conv_status_ic);
            contactNameView = (TextView) itemView.findViewById(R.id.historyactivity_listview_element_contact_name);
            lastMessageTimeView = (TextView) itemView.findViewById(R.id.historyactivity_listview_element_last_message_time);
            lastMessageTextView = (TextView) itemView.findViewById(R.id.historyactivity_listview_element_last_message);
        }
    }
}
