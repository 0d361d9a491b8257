/*
 * Supplies the contact rows of a new-conversation list and sorts each ContactViewModel into one of
 * four view types by its contact type. getView reuses the ViewHolder tagged on a row and shows a
 * colored section header when the row starts a run of its type. It then fills the name, user name
 * and progress spinner as that type requires. The showProgress flag affects only new-contact rows
 * and is read at bind time.
 */
package com.rallerex.cyphr.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import java.util.List;

public class NewConversationActivityArrayAdapter extends ArrayAdapter<NewConversationActivity.ContactViewModel> {

    private LayoutInflater inflater;
    private boolean showProgress;
    private Context context;

    /**
     * View-type ids must stay between 0 and VIEWTYPE_TOTAL - 1, because getViewTypeCount reports
     * VIEWTYPE_TOTAL to the list and the list keeps one recycle pool per id.
     */
    private static final int VIEWTYPE_CYPHR_CONTACT = 0;
    private static final int VIEWTYPE_PHONE_CONTACT = 1;
    private static final int VIEWTYPE_NEW_CONTACT = 2;
    private static final int VIEWTYPE_INVITED_CONTACT = 3;
    private static final int VIEWTYPE_TOTAL = 4;

    public NewConversationActivityArrayAdapter(Context context,
                                    List<NewConversationActivity.ContactViewModel> viewModels) {
        super(context,R.layout.newconversation_activity_returned_contacts_listview_element,viewModels);
        this.context = context;
        inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public int getItemViewType(int position) {
        NewConversationActivity.ContactViewModel itemContact = getItem(position);
        int type;

        // CYPHR, LOCAL and INVITED each map to their own type; every other contact type is treated
        // as a new contact.
        switch(itemContact.getContactType()) {
            case CYPHR:
                type = VIEWTYPE_CYPHR_CONTACT;
                break;
            case LOCAL:
                type = VIEWTYPE_PHONE_CONTACT;
                break;
            case INVITED:
                type = VIEWTYPE_INVITED_CONTACT;
                break;
            default:
                type = VIEWTYPE_NEW_CONTACT;
            break;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return VIEWTYPE_TOTAL;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder as its tag; all four types share one
        // layout and one holder, and bindView sets the parts that each type uses.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater
                    .inflate(R.layout.newconversation_activity_returned_contacts_listview_element,
                            parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        bindHeaderViewIfNeeded(holder, position);
        bindView(holder, getItem(position), getItemViewType(position));

        return convertView;
    }

    /**
     * A header shows on the first row and wherever the type differs from the row above; otherwise
     * it is set GONE, so a recycled row never keeps a stale header. Example: types CYPHR, CYPHR,
     * LOCAL, NEW show headers on rows 0, 2 and 3. Headers mark whole sections only when the items
     * of each type are contiguous; an interleaved order repeats them.
     */
    private void bindHeaderViewIfNeeded(ViewHolder holder, int position) {

        if (position == 0 || getItemViewType(position -1) != getItemViewType(position)) {

            holder.header.setVisibility(View.VISIBLE);

            switch (getItemViewType(position)) {
                case VIEWTYPE_CYPHR_CONTACT:
                    holder.header.setTextColor(context.getResources().getColor(R.color.new_activity_message_cyphr_header_text_color));
                    holder.header.setText(R.string.new_conv_activity_message_cyphr_user_header_text);
                    holder.headerContainer.setBackgroundColor(context.getResources().getColor(R.color.new_activity_message_cyphr_header_background));
                    break;
                case VIEWTYPE_PHONE_CONTACT:
                    holder.header.setTextColor(context.getResources().getColor(R.color.new_conversation_activity_phone_contact_header_text_color));
                    holder.header.setText(R.string.new_conv_activity_invite_contact_header);
                    holder.headerContainer.setBackgroundColor(context.getResources().getColor(R.color.new_conversation_activity_phone_contact_header_background));
                    break;
                case VIEWTYPE_NEW_CONTACT:
                    holder.header.setTextColor(context.getResources().getColor(R.color.new_conversation_activity_username_text_color));
                    holder.header.setText(R.string.new_conv_activity_new_contact_header);
                    holder.headerContainer.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
                    break;
                case VIEWTYPE_INVITED_CONTACT:
                    holder.header.setTextColor(context.getResources().getColor(R.color.new_conversation_activity_username_text_color));
                    holder.header.setText(R.string.new_conv_activity_invited_contact_header);
                    holder.headerContainer.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
                    break;
            }
        } else {
            holder.header.setVisibility(View.GONE);
        }
    }




    /**
     * Cyphr and phone contacts show the display name with the user name beneath it, or only the
     * user name when the display name is empty. Cyphr names are green and phone names are dark
     * grey. New and invited contacts show only the user name, in the second field, and only new
     * contacts can show the progress spinner.
     */
    private void bindView(ViewHolder holder, NewConversationActivity.ContactViewModel contact, int itemViewType) {
        switch(itemViewType) {
            case VIEWTYPE_CYPHR_CONTACT:
                holder.progress.setVisibility(View.GONE);

                if(!TextUtils.isEmpty(contact.getDisplayName())) {
                    holder.name.setText(contact.getDisplayName());
                    holder.name.setVisibility(View.VISIBLE);
                    holder.email.setText(contact.getUserName());
                    holder.email.setVisibility(View.VISIBLE);
                } else {
                    holder.name.setText(contact.getUserName());
                    holder.name.setVisibility(View.VISIBLE);
                    holder.email.setVisibility(View.GONE);
                }

                holder.name.setTextColor(context.getResources().getColor(R.color.green));
                break;
            case VIEWTYPE_PHONE_CONTACT:
                holder.progress.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    holder.name.setText(contact.getDisplayName());
                    holder.name.setVisibility(View.VISIBLE);
                    holder.email.setText(contact.getUserName());
                    holder.email.setVisibility(View.VISIBLE);
                } else {
                    holder.name.setText(contact.getUserName());
                    holder.email.setVisibility(View.GONE);
                }

                holder.name.setTextColor(context.getResources().getColor(R.color.dark_grey));
                break;
            case VIEWTYPE_NEW_CONTACT:
                holder.email.setText(contact.getUserName());
                holder.email.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.GONE);

                // showProgress is read here at bind time, so a change made through setShowProgress
                // appears only when the row is drawn again.
                if (showProgress) {
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                }
                break;
            case VIEWTYPE_INVITED_CONTACT:
                holder.progress.setVisibility(View.GONE);
                holder.email.setText(contact.getUserName());
                holder.email.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.GONE);

                break;
            default:
                break;
        }

    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * This does not notify the adapter, so the caller must trigger a redraw, such as
     * notifyDataSetChanged, before visible rows reflect the new value.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Holds the row's views, found once when the row is inflated and stored as the row's tag.
     */
    static class ViewHolder {
        TextView name;
        TextView email;
        ProgressBar progress;
        TextView header;
        LinearLayout headerContainer;

        public ViewHolder(View v) {
            name = (TextView) v.findViewById(R.id.newconversation_listview_contactname);
            email = (TextView) v.findViewById(R.id.newconversation_listview_contactemail);
            progress = (ProgressBar) v.findViewById(R.id.newconversation_new_contact_progress);
            header = (TextView) v.findViewById(R.id.newconversation_listview_header);
            headerContainer = (LinearLayout) v.findViewById(R.id.newconversation_activity_returned_contacts_section_header);
        }
    }
}
