/*
 * Renders conversations as single-text rows in a share dialog and reuses recycled rows. Each row
 * shows the conversation's name, or its hint display name when the name is null, empty or the
 * literal "null".
 */
package com.rallerex.cyphr.ui.list;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.model.Conversation;

import java.util.List;

public class ShareDialogArrayAdapter extends ArrayAdapter<Conversation> {
    private Context ctx;
    private int layoutResourceId;
    private List<Conversation> conversationList;

    public ShareDialogArrayAdapter(Context context, int resource, List<Conversation> objects) {
        super(context, resource, objects);
        conversationList = objects;
        ctx = context;
        layoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            // The context passed to the constructor must be an Activity, since its layout inflater
            // is reached through a cast.
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // The text view is looked up on every call because no holder is stored on the row.
        TextView conversationNameTextView = (TextView) row.findViewById(R.id.sharedialog_list_item_text);
        conversationNameTextView.setEllipsize(TextUtils.TruncateAt.END);

        if ((conversationList.get(position).getConversationName() != null) && !(conversationList.get(position).getConversationName().equals(""))&& !(conversationList.get(position).getConversationName().equals("null"))) {
            conversationNameTextView.setText(conversationList.get(position).getConversationName());
        } else {
            conversationNameTextView.setText(conversationList.get(position).getHintConversationDisplayName());
        }

        return row;
    }
}
