/*
 * Binds a lazily loaded list of messages from one conversation to list rows, drawing each row as a
 * chat bubble in getView. Each inflated row caches its child views in a ViewHolder stored as the
 * view's tag. Because rows are recycled, getView resets listeners and visibilities for every
 * message before it applies the new message's state. A message with attachments shows scaled local
 * thumbnails or a tap-to-download prompt, and a text message shows linkified text with long-press
 * options. Day separators, spacers and bubble side depend on the neighbouring messages at
 * position-1 and position+1.
 */
package com.rallerex.cyphr.ui.list;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.dialog.MessageOptionsDialogFragment;
import com.rallerex.cyphr.ui.fragment.ConversationFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.dao.query.LazyList;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class ConversationActivityArrayAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * Backing messages; getCount and getItem read it directly, so a row position is the list index
     * and the list must be set before the list view asks for rows.
     */
    private LazyList<Message> mOriginalValues;

    private LayoutInflater mInflater;

    /**
     * Layout inflated for each new row; it must contain every view id looked up in getView, or the
     * casts and later calls fail.
     */
    private int mResource;

    /**
     * Receives the message when a failed message's bubble or layout is clicked; it is set after
     * construction through setMessageFailedClicker.
     */
    private ConversationFragment.MessageFailedClicker messageFailedClicker;

    /**
     * Read only to tell a group chat (more than one contact) from a one-to-one chat, which decides
     * whether sender names are shown.
     */
    private Conversation mConversation;

    /**
     * Handed to every row's thumbnail grid so thumbnail taps reach the owner of this adapter.
     */
    private AttachmentThumbnailGrid.Listener mThumbnailClickListener;

    /**
     * Child views found once per inflated row and reused whenever the row is recycled, so
     * findViewById runs only on inflation.
     */
    private static class ViewHolder {
        LinearLayout daySeparator;

        TextView dayText;

        LinearLayout conversationBubbleLayout;

        RelativeLayout messageLayout;

        ImageView messageErrorIcon;

        TextView messageTextView;

        TextView messageTimestampTextView;

        TextView messageSenderTextView;

        AttachmentThumbnailGrid thumbnails;

        RelativeLayout touchToDownloadLayout;

        RelativeLayout touchToDownloadSpinnerLayout;

        ImageView touchToDownloadImage;

        LinearLayout topSpacer;

        LinearLayout bottomSpacer;
    }

    /**
     * Used for resources, the vibrator and, cast to Activity, the fragment manager of the options
     * dialog, so the context passed in must be an Activity.
     */
    private Context ctx;

    public ConversationActivityArrayAdapter(Context context, int resource, Conversation conversation,
            LazyList<Message> objects, AttachmentThumbnailGrid.Listener thumbnailClickListener) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOriginalValues = objects;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mConversation = conversation;
        mThumbnailClickListener = thumbnailClickListener;
        ctx = context;
    }

    /**
     * Replaces the list only when a different instance is passed, and closes the old LazyList to
     * release its data; passing the same instance does nothing, so the list in use is never
     * closed. The list view is not told of the change here.
     */
    public void updateConversation(final LazyList<Message> messages) {
        if (mOriginalValues != messages) {
            if (mOriginalValues != null) {
                mOriginalValues.close();
            }
            mOriginalValues = messages;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Three quarters of the parent width, e.g. 1080 px gives 810 px; it caps the text width
        // and sets the thumbnail size below.
        int maxWidth = parent.getWidth() * 3 / 4;

        // Start time, logged at the end of getView as elapsed milliseconds.
        long howLong = System.nanoTime();

        View view;

        // reuse a cached view if possible
        final ViewHolder holder;

        final Message message = getItem(position);

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            view = mInflater.inflate(mResource, parent, false);
            view.setTag(null);

            holder = new ViewHolder();
            holder.daySeparator = (LinearLayout) view
                    .findViewById(R.id.conversationactivity_listview_element_day_separator);
            holder.dayText = (TextView) view.findViewById(R.id.conversationactivity_listview_element_day_separator_text);

            holder.conversationBubbleLayout = (LinearLayout) view
                    .findViewById(R.id.conversationactivity_listview_element_conversation_bubble);
            holder.messageLayout = (RelativeLayout) view
                    .findViewById(R.id.conversationactivity_listview_element_message_layout);
            holder.messageErrorIcon = (ImageView) view
                    .findViewById(R.id.conversationactivity_listview_element_message_error);

            holder.messageTextView = (TextView) view.findViewById(R.id.conversationactivity_listview_element_message_text);
            holder.messageTimestampTextView = (TextView) view
                    .findViewById(R.id.conversationactivity_listview_element_message_timestamp);
            holder.messageSenderTextView = (TextView) view
                    .findViewById(R.id.conversationactivity_listview_element_message_sender);

            holder.thumbnails = (AttachmentThumbnailGrid) view
                    .findViewById(R.id.conversationactivity_listview_element_thumbnail_grid);

            // The download views are looked up inside the bubble layout, which is also the view
            // the download click listener later searches.
            holder.touchToDownloadLayout = (RelativeLayout) holder.conversationBubbleLayout
                    .findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download);
            holder.touchToDownloadSpinnerLayout = (RelativeLayout) holder.conversationBubbleLayout
                    .findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download_spinner_layout);
            holder.touchToDownloadImage = (ImageView) holder.conversationBubbleLayout
                    .findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download_image);

            holder.topSpacer = (LinearLayout) view.findViewById(R.id.conversationactivity_listview_element_spacer_top);
            holder.bottomSpacer = (LinearLayout) view.findViewById(R.id.conversationactivity_listview_element_spacer_bottom);

            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled view always carries a ViewHolder, because every inflated row gets one
            // before it is returned.
            holder = (ViewHolder) view.getTag();
        }

        // Hidden first so a recycled row does not keep a previous failed message's icon; only the
        // user-sent branch below shows it again.
        holder.messageErrorIcon.setVisibility(View.GONE);

        final List<Attachment> attachments = message.getAttachments();

        // put in thumbnail views, if appropriate
        if (attachments != null && attachments.size() > 0) {
            holder.thumbnails.setVisibility(View.VISIBLE);

            // Note: since this var is maintained in the thumbnail grid
            // if we are getting a new message in a recycled view, we need
            // to reset this
            holder.thumbnails.setMessageId(message.getId());
            holder.thumbnails.setListener(mThumbnailClickListener);

            // Drops the previous message's thumbnails before this message's are added.
            holder.thumbnails.removeAllViews();
            // The same goes for the previous message's retry, download and long-press handlers;
            // a download prompt below sets its own.
            holder.messageLayout.setOnClickListener(null);
            holder.conversationBubbleLayout.setOnClickListener(null);
            holder.conversationBubbleLayout.setOnLongClickListener(null);
            // Each attachment with a local file uri adds a thumbnail; otherwise one with a server
            // id shows the download prompt; one with neither adds nothing. The prompt and spinner
            // views are shared by the row, so the last attachment handled decides their state.
            for (final Attachment attachment : attachments) {

                // create an empty view to have a canvas to draw on
                final ImageView pictureHolder = new ImageView(getContext());
                if (attachment.getFileUri() != null) {

                    // get attachment dimensions
                    holder.touchToDownloadLayout.setVisibility(View.GONE);
                    holder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);
                    holder.thumbnails.addThumbnailView(pictureHolder, attachment.getFileUri());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds the decode reads only the image header and fills
                    // outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(Uri.parse(attachment.getFileUri()).getPath(), options);

                    int attachmentRotation = 0;
                    try {
                        // An IOException leaves the rotation at 0, so the image is sized as
                        // upright.
                        attachmentRotation = decodedBitmapRotation(Uri.parse(attachment.getFileUri()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Base box side of two thirds of maxWidth, e.g. 810 px gives 540 px.
                    int viewHeight = maxWidth * 2 / 3;
                    int viewWidth;

                    // sometimes the width and height could be 0...
                    boolean upright = (attachmentRotation % 180 == 0);

                    int h, w;

                    if (upright) {
                        w = options.outWidth;
                        h = options.outHeight;
                    } else {
                        w = options.outHeight;
                        h = options.outWidth;
                    }

                    // The longer side becomes viewHeight's base value and the other is scaled by
                    // integer division. With base 540: landscape 4000x3000 gives width 540, height
                    // 540*3000/4000 = 405; portrait 3000x4000 gives width 405, height 540; a
                    // square gives 540x540.
                    if (w != 0 && h != 0) {
                        if (w > h) {
                            viewWidth = viewHeight;
                            viewHeight = viewWidth * h / w;
                        } else {
                            viewWidth = viewHeight * w / h;
                        }
                    } else {
                        // A 100x100 box when either side is zero.
                        viewHeight = 100;
                        viewWidth = 100;
                    }

                    // resize view
                    pictureHolder.getLayoutParams().height = viewHeight;
                    pictureHolder.getLayoutParams().width = viewWidth;


                    // throw in picture attachment
                    ImageLoader.getInstance().displayImage(attachment.getFileUri(), pictureHolder);

                } else if (attachment.getServerId() != null) {
                    TextView downloadText = (TextView) holder.touchToDownloadLayout
                            .findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download_text);
                    // OR-ing adds the underline and keeps the paint flags already set.
                    downloadText.setPaintFlags(downloadText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    // Own messages sit on the green bubble, so the prompt is white; contact
                    // messages sit on the white bubble, so it is green.
                    if (message
                            .getContact()
                            .getAccountId()
                            .equals(
                                    User.getCurrentUser(GFApplication.getInstance().getController())
                                            .getAccountId())) {
                        downloadText.setTextColor(ctx.getResources().getColor(
                                R.color.white));
                        holder.touchToDownloadImage.setImageDrawable(ctx.getResources().getDrawable(
                                R.drawable.misc_image_download_white));
                    } else {
                        downloadText.setTextColor(ctx.getResources().getColor(
                                R.color.cyphr_green));
                        holder.touchToDownloadImage.setImageDrawable(ctx.getResources().getDrawable(
                                R.drawable.misc_image_download_green));
                    }

                    // The thumbnail grid is hidden as soon as any attachment without a local file
                    // is met.
                    holder.thumbnails.setVisibility(View.GONE);

                    // After these two checks the prompt is visible and the spinner hidden,
                    // whatever state the recycled row had.
                    if (holder.touchToDownloadSpinnerLayout.getVisibility() != View.VISIBLE) {
                        holder.touchToDownloadLayout.setVisibility(View.VISIBLE);
                    }

                    // a recycled view may still show the spinner; swap it back to "tap to download"
                    if (holder.touchToDownloadSpinnerLayout.getVisibility() == View.VISIBLE) {
                        holder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);
                        holder.touchToDownloadLayout.setVisibility(View.VISIBLE);
                    }

                    // attachment failed to download, need to show "tap to download"
                    // when this is clicked, display the spinner
                    holder.conversationBubbleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks the controller to fetch the attachment, then removes this
                            // listener so repeated taps do not request again, and swaps the prompt
                            // for the spinner; v is the bubble layout, so both lookups search
                            // inside it.
                            GFApplication.getInstance().getController().getConversationMgMtUI().downloadMissingAttachment(attachment);
                            v.setOnClickListener(null);
                            v.findViewById(
                                    R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download).setVisibility(
                                    View.GONE);
                            v.findViewById(
                                    R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download_spinner_layout)
                                    .setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            // Attachment messages show no text.
            holder.messageTextView.setVisibility(View.GONE);

        }
        // put in regular message
        else {
            holder.messageTextView.setClickable(true);
            holder.messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // The last argument is true when the message has no contact, which getView also treats
            // as a message the user sent.
            holder.messageTextView.setText(GFApplication.getInstance().getController().getConversationMgMtUI()
                    .detectURLsAndMakeClickable(message.getText(), ctx, (message.getContact() == null)));

            // for long click options
            OnLongClickListener longClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(50);
                    DialogFragment messageOptionsDialog = MessageOptionsDialogFragment.newInstance(
                            v, ctx);
                    messageOptionsDialog.show(((Activity) ctx).getFragmentManager(), null);
                    return true;
                }
            };

            // on click listener for failed messages
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageFailedClicker.onClick(message);
                }
            };

            // A new instance per bind, so its long-press flag belongs to this binding only. On the
            // text view it handles both touch and long-press, so releasing a long press does not
            // also activate a link, because LinkMovementMethod acts on the finger lifting.
            SpecialOnLongClickListener specListener = new SpecialOnLongClickListener();

            holder.messageTextView.setOnLongClickListener(specListener);
            holder.messageTextView.setOnTouchListener(specListener);
            holder.conversationBubbleLayout.setOnLongClickListener(longClickListener);

            // Clearing the listeners otherwise stops a recycled row from keeping a previous
            // message's retry handler.
            if (message.getSyncStateEnum() == SyncState.SYNC_FAILED) {
                holder.messageLayout.setOnClickListener(clickListener);
                holder.conversationBubbleLayout.setOnClickListener(clickListener);
            } else {
                holder.messageLayout.setOnClickListener(null);
                holder.conversationBubbleLayout.setOnClickListener(null);
            }

            // show the things we need to show
            holder.messageTextView.setVisibility(View.VISIBLE);
            holder.messageTimestampTextView.setVisibility(View.VISIBLE);

            // hide the things we need to hide
            holder.thumbnails.setVisibility(View.GONE);
            holder.touchToDownloadLayout.setVisibility(View.GONE);
            holder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);

            // display max width
            holder.messageTextView.setMaxWidth(maxWidth);

        }

        // init timestamps
        Calendar messageCalendar = Calendar.getInstance();
        // A user message with a sent time shows that time; all others show the stored timestamp,
        // which must not be null.
        if ((message.getContact() == null) && (message.getSentTimeStamp() != null)) {
            messageCalendar.setTime(message.getSentTimeStamp());
        } else {
            messageCalendar.setTime(message.getTimeStamp());
        }

        // generate pretty timestamp
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        String timeStamp = df.format(messageCalendar.getTime());

        // init day separators (for adjusting spacers and displaying date representation)
        boolean showDaySeparator = true;
        // The first row always shows a separator. Other rows compare year and day of year with the
        // previous message's stored timestamp, so 23:59 followed by 00:01 the next day gets a
        // separator, and the same day of year in two different years is not merged.
        if (position != 0) {
            Message prevMessage = getItem(position - 1);
            Calendar prevMessageCalendar = Calendar.getInstance();
            prevMessageCalendar.setTime(prevMessage.getTimeStamp());
            showDaySeparator = !(messageCalendar.get(Calendar.YEAR) == prevMessageCalendar
                    .get(Calendar.YEAR) && messageCalendar.get(Calendar.DAY_OF_YEAR) == prevMessageCalendar
                    .get(Calendar.DAY_OF_YEAR));
        }

        if (showDaySeparator) {
            holder.dayText.setText(GFApplication.getInstance().getController().getConversationMgMtUI()
                    .getAppropriateTimeStamp(messageCalendar.getTime()));
            holder.daySeparator.setVisibility(View.VISIBLE);
        } else {
            holder.daySeparator.setVisibility(View.GONE);
        }

        // Comparable message fields for drawing user vs. contact message
        Resources mRes = getContext().getResources();
        // Contact branch only when the message has a contact whose account differs from the
        // current user's; a null contact or the user's own account falls to the user branch.
        if ((message.getContact() != null)
                && !(message.getContact().getAccountId().equals(User
                        .getCurrentUser(GFApplication.getInstance().getController()).getAccountId()))) {
            // CONTACT sent this message

            // background color
            holder.conversationBubbleLayout.setBackgroundResource(R.drawable.bubble_white);

            // message alignment
            LinearLayout.LayoutParams convBubbleParams = (LinearLayout.LayoutParams) holder.messageLayout
                    .getLayoutParams();
            convBubbleParams.gravity = Gravity.LEFT;
            // Setting the params again makes the layout apply the new gravity.
            holder.messageLayout.setLayoutParams(convBubbleParams);

            // determine if this is a group message
            boolean showSender = (mConversation.getContacts().size() > 1);

            // if this is a group message
            if (showSender) {
                if (message.isUnverified()) {
                    holder.messageSenderTextView.setText(message.getContact().getDisplayNameOrUserName()
                            + " - " + mRes.getString(R.string.conversationactivity_unverified_user));
                } else {
                    holder.messageSenderTextView.setText(message.getContact().getDisplayNameOrUserName());
                }
                holder.messageSenderTextView.setVisibility(View.VISIBLE);
            }
            // else this is a 1 on 1
            else {
                // One-to-one chats show a sender line only to flag an unverified sender.
                if (message.isUnverified()) {
                    holder.messageSenderTextView.setText(mRes
                            .getString(R.string.conversationactivity_unverified_user)
                            + " ");
                    holder.messageSenderTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.messageSenderTextView.setVisibility(View.GONE);
                }
            }

            holder.messageTextView.setTextColor(mRes.getColor(R.color.contact_message_text_grey));
            holder.messageTimestampTextView.setTextColor(mRes
                    .getColor(R.color.contact_timestamp_text_grey));

            // add text, including the "@" in group chats
            holder.messageTimestampTextView.setText(getTimeStampText(showSender, timeStamp));

        } else {
            // USER sent this message

            GFLog.log("sync states", message.getSyncStateEnum().name());

            // background color
            holder.conversationBubbleLayout.setBackgroundResource(R.drawable.bubble_green);
            holder.messageTextView.setTextColor(mRes.getColor(R.color.user_message_text_white));

            // message alignment
            LinearLayout.LayoutParams convBubbleParams = (LinearLayout.LayoutParams) holder.messageLayout
                    .getLayoutParams();
            convBubbleParams.gravity = Gravity.RIGHT;
            holder.messageLayout.setLayoutParams(convBubbleParams);

            holder.messageTimestampTextView.setTextColor(mRes.getColor(R.color.user_timestamp_text_grey));
            holder.messageTimestampTextView.setText(timeStamp);
            holder.messageSenderTextView.setVisibility(View.GONE);

            // if failed show the error icon
            if (message.getSyncStateEnum() == SyncState.SYNC_FAILED) {
                holder.messageErrorIcon.setVisibility(View.VISIBLE);
                holder.messageTimestampTextView
                        .setText(ctx.getString(R.string.conversationactivity_message_send_fail));
            }
            // if sending show sending
            else if (message.getSyncStateEnum() == SyncState.UNSYNCED) {
                holder.messageTimestampTextView.setText(ctx.getString(R.string.conversationactivity_sending_text));
            }
        }

        // determine if there is a one minute time different between a message and the previous
        if (position > 0) {
            if ((getItem(position).getTimeStamp().getTime() - getItem(position - 1).getTimeStamp().getTime()) > 60000) {
                holder.topSpacer.setVisibility(View.VISIBLE);
            } else {
                holder.topSpacer.setVisibility(View.GONE);
            }
        } else {
            holder.topSpacer.setVisibility(View.GONE);
        }

        GFLog.log("Conv", String.valueOf(getCount()));
        GFLog.log("Conv", String.valueOf(position));
        GFLog.log("Conv", String.valueOf(position < getCount() - 1));

        // determine if this message is in a different sequence of senders
        if ((position < getCount() - 1)
                && ((getItem(position + 1).getContact() != null && !getItem(position + 1).getContact().equals(
                        getItem(position).getContact())) || (getItem(position).getContact() != null && !getItem(
                        position).getContact().equals(getItem(position + 1).getContact())))) {
            holder.bottomSpacer.setVisibility(View.VISIBLE);
        } else {
            holder.bottomSpacer.setVisibility(View.GONE);
        }

        // Ensures that the bottom message is displayed at the bottom of the view
        if ((getCount() - 1) == position) {
            holder.bottomSpacer.setVisibility(View.VISIBLE);
        }

        GFLog.log("ConversationTimeStamp", String.valueOf((System.nanoTime() - howLong) / 1000000));

        return view;
    }

    /**
     * The " @ " prefix is used only when sender names are shown.
     */
    private String getTimeStampText(boolean showSender, String timeStamp) {
        return showSender ? " @ " + timeStamp : timeStamp;
    }

    /**
     * A content uri reads the stored orientation column as degrees; a file uri maps the EXIF tag:
     * rotate 90 to -90, 180 to -180, 270 to 90. Other schemes and other EXIF values give 0.
     * getView tests only whether the result is a multiple of 180, so the sign does not change the
     * sizing.
     */
    private int decodedBitmapRotation(Uri imageUri) throws IOException {
        int attachmentRotation = 0;
        if (imageUri.getScheme().equals("content")) {
            String[] projection = {
                MediaStore.Images.ImageColumns.ORIENTATION
            };
            Cursor c = getContext().getContentResolver().query(imageUri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    attachmentRotation = c.getInt(0);
                }
                // The cursor is closed after reading the first row; an empty result leaves the
                // rotation at 0.
                c.close();
            }
        } else if (imageUri.getScheme().equals("file")) {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    attachmentRotation = -90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    attachmentRotation = -180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    attachmentRotation = 90;
                    break;
            }
        }
        return attachmentRotation;
    }

    public void setMessageFailedClicker(ConversationFragment.MessageFailedClicker clicker) {
        messageFailedClicker = clicker;
    }

    @Override
    public int getCount() {
        return mOriginalValues.size();
    }

    @Override
    public Message getItem(int position) {
        return mOriginalValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when messages are added before a row.
        return position;
    }

    public Context getContext() {
        return mContext;
    }

    // This special class uses a 'touch' event to detect long-presses that were cleared
    // on the textview
    private class SpecialOnLongClickListener implements OnLongClickListener, OnTouchListener, OnClickListener {
        /**
         * Set by a long press, and cleared by the next finger press or by the consumed lift.
         */
        private boolean isLongClick = false;

        @Override
        public boolean onLongClick(View v) {
            isLongClick = true;
            Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(50);
            DialogFragment messageOptionsDialog = MessageOptionsDialogFragment.newInstance(v, ctx);
            messageOptionsDialog.show(((Activity) ctx).getFragmentManager(), null);
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a lift after a long press is consumed; a press resets the flag and is still
            // passed on.
            if ((event.getAction() == MotionEvent.ACTION_UP) && isLongClick) {
                GFLog.log("SpecialOnLongClickListener", "onTouch UP");
                isLongClick = false;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GFLog.log("SpecialOnLongClickListener", "onTouch DOWN");
                isLongClick = false;
            }
            // Forwarding to the view's own onTouchEvent keeps normal touch handling, including
            // long-press detection and link clicks, since this listener replaces that step in
            // dispatch.
            return v.onTouchEvent(event);
        }

        @Override
        public void onClick(View v) {
            GFLog.log("SpecialOnLongClickListener", "onClick");
        }
    }
}
