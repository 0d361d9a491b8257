/*
 * Binds each message of a lazily loaded list to one recycled conversation row. A row shows either
 * a text bubble or attachment thumbnails or a download prompt, styled as the current user's
 * (right, green) or a contact's (left, white). onCreateViewHolder records the width cap that
 * onBindViewHolder later reads, so the cap follows the parent's width at the most recent holder
 * creation. Binding also reads the neighbouring messages to place the day separator and the top
 * and bottom spacers, so row appearance depends on list order. Because holders are reused, binding
 * sets visibilities and listeners in both branches rather than relying on layout defaults.
 * updateMessages swaps in and closes lists, and updateViewByMessageID refreshes one row.
 */
package com.rallerex.cyphr.ui.list;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.dialog.MessageOptionsDialogFragment;
import com.rallerex.cyphr.ui.fragment.ConversationFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConversationRecyclerAdapter extends RecyclerView.Adapter<ConversationRecyclerAdapter.ViewHolder> {

    /**
     * Handed to every row's thumbnail grid, so thumbnail taps from any row reach this one shared
     * listener.
     */
    private AttachmentThumbnailGrid.Listener mThumbnailClickListener;
    /**
     * When true, contact bubbles show the sender's name and their time gets an " @ " prefix; it is
     * fixed for the adapter's lifetime.
     */
    private boolean mShowSender;
    /**
     * Used for resources, system services and the content resolver. It is also cast to Activity
     * for the long-press dialog, so long presses need an Activity context.
     */
    private Context mContext;
    /**
     * The adapter takes ownership of this list once it is passed in, and updateMessages closes it
     * when another list replaces it. Binding reads the rows at position minus one and plus one as
     * well as the row itself.
     */
    private LazyList<Message> mMessages;
    /**
     * Two thirds of the parent's width, recomputed on every onCreateViewHolder and read by every
     * later bind. A parent with no width yet gives 0.
     */
    private int maxWidth;
    /**
     * Read at tap time by failed text-message rows, so replacing it through
     * setMessageFailedClicker also affects rows already bound.
     */
    private ConversationFragment.MessageFailedClicker messageFailedClicker;

    public ConversationRecyclerAdapter(LazyList<Message> messages,
                                       AttachmentThumbnailGrid.Listener
                                               thumbClickListener,
                                       Context c,
                                       boolean showSender,
                                       ConversationFragment.MessageFailedClicker messageFailedClicker) {
        mMessages = messages;
        mThumbnailClickListener = thumbClickListener;
        mContext = c;
        mShowSender = showSender;
        this.messageFailedClicker = messageFailedClicker;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                .conversationactivity_listview_element_layout, viewGroup, false);
        // Integer arithmetic truncates: a 1080-pixel parent gives 1080 * 2 / 3 = 720, and a
        // 1000-pixel parent gives 666.
        maxWidth = viewGroup.getWidth() * 2 / 3;
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        long time = System.nanoTime();
        // LazyList.get may load the entity from the database on first access, which makes binding
        // slower for rows not yet loaded.
        final Message message = mMessages.get(position);

        // TODO Create builder pattern around this XML mess
        // hide things by default
        viewHolder.messageErrorIcon.setVisibility(View.GONE);
        //display message based on attachment or text
        List<Attachment> attachments = message.getAttachments();
        //if the message contains an attachment:
        if (attachments != null && attachments.size() > 0) {
            // A recycled grid still holds the previous message's id, listener and thumbnails, so
            // all three are replaced before this message's thumbnails are added.
            viewHolder.thumbnails.setVisibility(View.VISIBLE);
            viewHolder.thumbnails.setMessageId(message.getId());
            viewHolder.thumbnails.setListener(mThumbnailClickListener);
            viewHolder.thumbnails.removeAllViews();
            // Nor may it keep the previous message's retry, download or long-press handlers; a
            // download prompt below sets its own.
            viewHolder.messageLayout.setOnClickListener(null);
            viewHolder.conversationBubbleLayout.setOnClickListener(null);
            viewHolder.conversationBubbleLayout.setOnLongClickListener(null);
            // One pass per attachment; an attachment with neither a file URI nor a server id adds
            // nothing. With several attachments, the prompt visibility and the bubble's click
            // handler end as the last attachment that touched them left them.
            for (final Attachment attachment : attachments) {
                final ImageView pictureHolder = new ImageView(mContext);
                //if we have a local uri
                if (attachment.getFileUri() != null) {
                    //Show picture
                    viewHolder.touchToDownloadLayout.setVisibility(View.GONE);
                    viewHolder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);
                    // Only an attachment with a local copy gets a thumbnail, and the download
                    // prompt and spinner are hidden for it.
                    viewHolder.thumbnails.addThumbnailView(pictureHolder, attachment.getFileUri());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile read only the header, filling outWidth
                    // and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(Uri.parse(attachment.getFileUri()).getPath(),
                            options);

                    int rotation = 0;
                    try {
                        // If the orientation can't be read, the printed exception leaves rotation
                        // at 0 and the image is treated as upright.
                        rotation = decodedBitmapRotation(Uri.parse(attachment.getFileUri()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Thumbnails are capped at two thirds of maxWidth, which is four ninths of the
                    // parent width: a 1080 parent gives 720, then 480.
                    int maxViewWidth = maxWidth * 2 / 3;
                    int thumbWidth, thumbHeight;
                    // A quarter turn swaps the sides. Java's remainder keeps the sign, so -90 %
                    // 180 is -90 and swaps, while -180 % 180 is 0 and does not.
                    if (rotation % 180 == 0) {
                        thumbWidth = options.outWidth;
                        thumbHeight = options.outHeight;
                    } else {
                        thumbWidth = options.outHeight;
                        thumbHeight = options.outWidth;
                    }

                    int imageViewWidth;
                    int imageViewHeight;
                    // The longer side takes the cap and the shorter side is scaled to keep the
                    // ratio. With a cap of 480, 4000 x 3000 gives 480 x 360 and 3000 x 4000 gives
                    // 360 x 480. A square takes the else branch and becomes 480 x 480. Zero bounds
                    // fall back to a fixed 100 x 100 pixels.
                    if (thumbWidth != 0 && thumbHeight != 0) {
                        if (thumbWidth > thumbHeight) {
                            imageViewHeight = maxViewWidth * thumbHeight / thumbWidth;
                            imageViewWidth = maxViewWidth;
                        } else {
                            imageViewWidth = maxViewWidth * thumbWidth / thumbHeight;
                            imageViewHeight = maxViewWidth;
                        }
                    } else {
                        imageViewWidth = imageViewHeight = 100;
                    }

                    // Resizes in place the layout params the view holds once addThumbnailView has
                    // run above.
                    pictureHolder.getLayoutParams().height = imageViewHeight;
                    pictureHolder.getLayoutParams().width = imageViewWidth;

                    // GIFs are decoded into an animated drawable straight from the file, which
                    // needs an absolute file: URI for URI.create. Any failure is printed and
                    // leaves the view without a drawable. Other types go through the shared image
                    // loader, which loads asynchronously.
                    if ("image/gif".equals(attachment.getMimeType())) {
                        try {
                            File file = new File(URI.create(attachment.getFileUri()));
                            GifDrawable gifDrawable = new GifDrawable(file);
                            pictureHolder.setImageDrawable(gifDrawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ImageLoader.getInstance().displayImage(attachment.getFileUri(),
                                pictureHolder);
                    }
                } else if (attachment.getServerId() != null) {
                    //display "touch to download" button instead
                    TextView downloadText = (TextView) viewHolder.touchToDownloadLayout
                            .findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download_text);
                    //add underline to text
                    downloadText.setPaintFlags(downloadText.getPaintFlags() | Paint
                            .UNDERLINE_TEXT_FLAG);
                    //change colors depending on incoming vs outgoing message
                    if (message.getContact() == null || message.getContact().getAccountId().equals(User.getCurrentUser
                            (GFApplication.getInstance().getController()).getAccountId())) {
                        //outgoing message
                        downloadText.setTextColor(mContext.getResources().getColor(R.color.white));
                        viewHolder.touchToDownloadImage.setImageDrawable
                                (mContext.getResources().getDrawable(R.drawable
                                        .misc_image_download_white));
                    } else {
                        downloadText.setTextColor(mContext.getResources().getColor(R.color.cyphr_green));
                        viewHolder.touchToDownloadImage.setImageDrawable
                                (mContext.getResources().getDrawable(R.drawable
                                        .misc_image_download_green));
                    }

                    // Hides the whole grid, including thumbnails that earlier attachments of this
                    // message added.
                    viewHolder.thumbnails.setVisibility(View.GONE);
                    // Together with the check below, this always ends with the prompt visible and
                    // the spinner gone, whatever state the recycled holder was in.
                    if (viewHolder.touchToDownloadSpinnerLayout.getVisibility() != View.VISIBLE) {
                        viewHolder.touchToDownloadLayout.setVisibility(View.VISIBLE);
                    }
                    //if spinner is visible, hide it and show regular layout
                    if (viewHolder.touchToDownloadSpinnerLayout.getVisibility() == View.VISIBLE) {
                        viewHolder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);
                        viewHolder.touchToDownloadLayout.setVisibility(View.VISIBLE);
                    }
                    // The whole bubble is the tap target. The handler requests the download once,
                    // removes itself so repeat taps do nothing, and swaps the prompt for the
                    // spinner. v is the bubble, which contains both layouts, as the ViewHolder
                    // lookups show.
                    viewHolder.conversationBubbleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GFApplication.getInstance().getController().getConversationMgMtUI()
                                    .downloadMissingAttachment(attachment);
                            //set on-click listener to null so it can't be pressed again
                            v.setOnClickListener(null);
                            v.findViewById(R.id
                                    .conversationactivity_listview_element_conversation_bubble_touch_to_download)
                                    .setVisibility(View.GONE);
                            v.findViewById(R.id
                                    .conversationactivity_listview_element_conversation_bubble_touch_to_download_spinner_layout)
                                    .setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            // Attachment messages show no text.
            viewHolder.messageTextView.setVisibility(View.GONE);
        } else {
            //set URLs in text to clickable
            viewHolder.messageTextView.setClickable(true);
            // LinkMovementMethod lets the URL spans from detectURLsAndMakeClickable respond to
            // taps. The last argument is true when the message has no contact.
            viewHolder.messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.messageTextView.setText(GFApplication.getInstance().getController()
                    .getConversationMgMtUI().detectURLsAndMakeClickable(message.getText(),
                            mContext,
                            (message.getContact() == null)));
            // Long-pressing the bubble vibrates for 50 ms and opens the message options dialog for
            // the pressed view.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v){
                    //begin vibration
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate
                            (50);
                    //open dialog fragment
                    DialogFragment dialogFragment = MessageOptionsDialogFragment.newInstance(v,
                            mContext);
                    dialogFragment.show(((Activity) mContext).getFragmentManager(), null);
                    return true;
                }
            };
            // Retry path: hands the message to messageFailedClicker, and is attached only when the
            // message failed to sync.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageFailedClicker.onClick(message);
                }
            };
            //very kludgy fix but works in the meantime for preventing short click from firing
            SpecialOnLongClickListener specialLongClick = new SpecialOnLongClickListener();
            viewHolder.messageTextView.setOnLongClickListener(specialLongClick);
            // One instance serves both roles, so onTouch sees the flag that onLongClick sets and
            // can swallow the release that follows.
            viewHolder.messageTextView.setOnTouchListener(specialLongClick);
            viewHolder.conversationBubbleLayout.setOnLongClickListener(longClickListener);
            // Handlers are set or cleared on every bind so that a recycled holder does not keep a
            // retry handler from an earlier failed message.
            if (message.getSyncStateEnum() == SyncState.SYNC_FAILED) {
                viewHolder.messageLayout.setOnClickListener(clickListener);
                viewHolder.conversationBubbleLayout.setOnClickListener(clickListener);
            } else {
                viewHolder.messageLayout.setOnClickListener(null);
                viewHolder.conversationBubbleLayout.setOnClickListener(null);
            }
            // Restores views that the attachment branch may have hidden on this recycled holder.
            viewHolder.messageTextView.setVisibility(View.VISIBLE);
            viewHolder.messageTimestampTextView.setVisibility(View.VISIBLE);
            viewHolder.thumbnails.setVisibility(View.GONE);
            viewHolder.touchToDownloadLayout.setVisibility(View.GONE);
            viewHolder.touchToDownloadSpinnerLayout.setVisibility(View.GONE);
            // Text bubbles are capped at maxWidth, two thirds of the parent width.
            viewHolder.messageTextView.setMaxWidth(maxWidth);
        }
        Calendar messageTime = Calendar.getInstance();
        // Outgoing messages that have a sent time show it; all other messages use getTimeStamp.
        if (message.getContact() == null && message.getSentTimeStamp() != null) {
            messageTime.setTime(message.getSentTimeStamp());
        } else {
            messageTime.setTime(message.getTimeStamp());
        }
        // The SHORT time style follows the device locale.
        DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
        String timeText = dfTime.format(messageTime.getTime());
        //Show the date separator for the first message or when the day changes
        boolean showDate;
        if (position == 0) {
            showDate = true;
        } else {
            //grab previous message to check for new day
            Message prevMessage = mMessages.get(position - 1);
            Calendar prevMessageTime = Calendar.getInstance();
            // The previous row is always compared by its getTimeStamp, even when this row used its
            // sent time.
            prevMessageTime.setTime(prevMessage.getTimeStamp
                    ());
            // Matching year and day of year in the default time zone means the same calendar day.
            // 23:59 on 31 December and 00:01 on 1 January differ in year, so the separator shows.
            if (messageTime.get(Calendar.YEAR) == prevMessageTime.get(Calendar.YEAR) &&
                    messageTime.get(Calendar.DAY_OF_YEAR) == prevMessageTime.get(Calendar
                            .DAY_OF_YEAR)) {
                // same day, no separator
                showDate = false;
            } else {
                showDate = true;
            }
        }
        if (showDate) {
            // The label text comes from the controller's getAppropriateTimeStamp for this
            // message's time.
            viewHolder.dayText.setText(GFApplication.getInstance().getController
                    ().getConversationMgMtUI().getAppropriateTimeStamp(messageTime.getTime()));
            viewHolder.daySeparator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.daySeparator.setVisibility(View.GONE);
        }
        Resources mRes = mContext.getResources();
        //Now to get the Contact/User color
        if (message.getContact() == null || message.getContact().getAccountId().equals
                (User.getCurrentUser(GFApplication.getInstance().getController()).getAccountId())) {
            // The sync state is dereferenced here, so outgoing messages need a non-null sync
            // state.
            GFLog.log("sync states", message.getSyncStateEnum().name());
            //User colors:
            // Set background style and layout
            viewHolder.conversationBubbleLayout.setBackgroundResource(R.drawable.bubble_green);
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and up, the outline shapes the elevation shadow as a rectangle inset
                // from the bubble's edges, with a 3-pixel corner radius. At density 2 the insets
                // are 3 pixels left, top and bottom, and 7 pixels right.
                viewHolder.conversationBubbleLayout.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        float density = mContext.getResources().getDisplayMetrics().density;
                        int horizontalOffset = Math.round(1.5f * density);
                        int topOffset = Math.round(1.5f * density);
                        int rightOffset = view.getWidth() - Math.round(3.5f * density);
                        int bottomOffset = view.getHeight() - Math.round(1.5f * density);
                        outline.setRoundRect(horizontalOffset, topOffset, rightOffset,
                                bottomOffset, 3);
                    }
                });
            }
            viewHolder.messageTextView.setTextColor(mRes.getColor(R.color.user_message_text_white));
            LinearLayout.LayoutParams bubbleRlp = (LinearLayout.LayoutParams) viewHolder
                    .messageLayout.getLayoutParams();
            // The existing params object is changed and written back so that the new gravity takes
            // effect.
            bubbleRlp.gravity = Gravity.RIGHT;
            viewHolder.messageLayout.setLayoutParams(bubbleRlp);
            viewHolder.messageTimestampTextView.setTextColor(mRes.getColor(R.color
                    .user_timestamp_text_grey));
            viewHolder.messageTimestampTextView.setText(timeText);
            // Own messages never show a sender label.
            viewHolder.messageSenderTextView.setVisibility(View.GONE);
            // Failed messages show a round error icon and a failure text in place of the time.
            if (message.getSyncStateEnum() == SyncState.SYNC_FAILED) {
                viewHolder.messageErrorIcon.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 21) {
                    // The error icon's outline is an oval over its full bounds.
                    viewHolder.messageErrorIcon.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setOval(0, 0, view.getWidth(), view.getHeight());
                        }
                    });
                }
                viewHolder.messageTimestampTextView.setText(mContext.getString(R.string
                        .conversationactivity_message_send_fail));
            } else if (message.getSyncStateEnum() == SyncState.UNSYNCED) {
                viewHolder.messageTimestampTextView.setText(mContext.getString(R.string.conversationactivity_sending_text));
            }
        } else {
            //Contact colors:
            viewHolder.conversationBubbleLayout.setBackgroundResource(R.drawable.bubble_white);
            if (Build.VERSION.SDK_INT >= 21) {
                // Incoming bubbles are inset toward the other side: at density 2 that is 10 pixels
                // left, 3 top, 1 right and 3 bottom, with a corner radius of 3.
                viewHolder.conversationBubbleLayout.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        float density = mContext.getResources().getDisplayMetrics().density;
                        int horizontalOffset = Math.round(5.0f * density);
                        int topOffset = Math.round(1.5f * density);
                        int rightOffset = view.getWidth() - Math.round(0.5f * density);
                        int bottomOffset = view.getHeight() - Math.round(1.5f * density);
                        outline.setRoundRect(horizontalOffset, topOffset, rightOffset,
                                bottomOffset, 3);
                    }
                });
            }
            LinearLayout.LayoutParams bubbleRlp = (LinearLayout.LayoutParams) viewHolder
                    .messageLayout.getLayoutParams();
            bubbleRlp.gravity = Gravity.LEFT;
            viewHolder.messageLayout.setLayoutParams(bubbleRlp);
            // The contact is non-null here because the outgoing test failed. With senders shown,
            // the label is the name, suffixed for unverified senders. Without them, only
            // unverified senders get a label: the warning text plus a space.
            if (mShowSender) {
                if (message.isUnverified()) {
                    viewHolder.messageSenderTextView.setText(message.getContact()
                            .getDisplayNameOrUserName() + " - " + mRes.getString
                            (R.string.conversationactivity_unverified_user));
                } else {
                    viewHolder.messageSenderTextView.setText(message.getContact()
                            .getDisplayNameOrUserName());
                }
                viewHolder.messageSenderTextView.setVisibility(View.VISIBLE);
            } else {
                if (message.isUnverified()) {
                    viewHolder.messageSenderTextView.setText(mRes.getString(R.string
                            .conversationactivity_unverified_user) + " ");
                    viewHolder.messageSenderTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.messageSenderTextView.setVisibility(View.GONE);
                }
            }
            viewHolder.messageTextView.setTextColor(mRes.getColor(R.color
                    .contact_message_text_grey));
            viewHolder.messageTimestampTextView.setTextColor(mRes.getColor(R.color
                    .contact_timestamp_text_grey));
            // The time is prefixed with " @ " only when sender names are shown.
            viewHolder.messageTimestampTextView.setText(getTimeStampText(mShowSender, timeText));
        }
        // Top spacing marks a gap of more than one minute (60000 ms) after the previous row.
        // 10:00:00 then 10:01:30 is 90000 ms, so the spacer shows; a gap of exactly 60000 ms does
        // not.
        if (position > 0 && mMessages.get(position).getTimeStamp().getTime() - mMessages
                .get(position - 1).getTimeStamp().getTime() > 60000) {
            viewHolder.topSpacer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.topSpacer.setVisibility(View.GONE);
        }
        // Debug logging of the item count, the position, and whether a next row exists.
        GFLog.log("Conv", String.valueOf(getItemCount()));
        GFLog.log("Conv", String.valueOf(position));
        GFLog.log("Conv", String.valueOf(position < getItemCount()-1));
        // Bottom spacing marks a change of sender between this row and the next. Two rows with
        // null contacts never differ. The last row has no next row to compare with.
        if ((position < getItemCount() - 1) &&
                ((mMessages.get(position + 1).getContact() != null && !mMessages.get(position +
                        1).getContact().equals(mMessages
                        .get(position).getContact()))
                        || ((mMessages.get(position).getContact() != null && !mMessages.get(
                        position)
                        .getContact().equals(mMessages.get(position + 1).getContact()))))) {
            // Contacts A then B differ, so A's row gets the spacer. A contact row followed by a
            // null-contact row also differs, through the second test.
            viewHolder.bottomSpacer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bottomSpacer.setVisibility(View.GONE);
        }
        //TODO: Fix bottom bug
        if (getItemCount() - 1 == position) {
            // Whatever the test above chose, the final row always ends with bottom spacing.
            viewHolder.bottomSpacer.setVisibility(View.VISIBLE);
        }
        // Logs bind time in milliseconds: the nanoTime difference divided by 1,000,000.
        GFLog.log("ConversationTimeStamp", String.valueOf((System.nanoTime() - time) / 1000000));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public void updateMessages(LazyList<Message> messages) {
        // Passing the same list only refreshes. A different list replaces the old one, which is
        // closed and releases its cursor, so callers must stop using the old list. Every call
        // redraws all rows.
        if (mMessages != messages) {
            if (mMessages != null) {
                mMessages.close();
            }
            mMessages = messages;
        }
        notifyDataSetChanged();
    }

    public void setMessageFailedClicker(ConversationFragment.MessageFailedClicker messageFailedClicker) {
        this.messageFailedClicker = messageFailedClicker;
    }

    /**
     * The value passed in, not the mShowSender field, decides the prefix.
     */
    private String getTimeStampText(boolean showSender, String timeText) {
        return (showSender) ? " @ " + timeText : timeText;
    }

    /**
     * The caller uses only whether the result is a quarter turn. content: URIs read the media
     * store ORIENTATION column from the first row, or give 0 if there is none. file: URIs map EXIF
     * 90 to -90, 180 to -180 and 270 to 90, and anything else to 0. Other schemes give 0.
     * Unreadable EXIF throws IOException.
     */
    private int decodedBitmapRotation(Uri imageUri) throws IOException{
        int rotation = 0;
        if(imageUri.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = mContext.getContentResolver().query(imageUri, projection, null, null, null);
            if(c.moveToFirst()) {
                rotation = c.getInt(0);
            }
            c.close();
        }
        else if(imageUri.getScheme().equals("file")) {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int attrRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (attrRotation){
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = -90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = -180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 90; break;
                default: rotation = 0; break;
            }
        }
        return rotation;
    }

    /**
     * custom listener to catch both long click
     * and short click but only send short click
     */
    private class SpecialOnLongClickListener implements View.OnLongClickListener, View
            .OnTouchListener, View.OnClickListener {
        /**
         * Set by a long press; cleared by the next touch-down or by the release that ends the long
         * press.
         */
        private boolean isLongClick=false;
        public SpecialOnLongClickListener(){}

        public boolean onLongClick(View v){
            isLongClick=true;
            //begin vibration
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate
                    (50);
            //open dialog fragment
            DialogFragment dialogFragment = MessageOptionsDialogFragment.newInstance(v,
                    mContext);
            dialogFragment.show(((Activity) mContext).getFragmentManager(), null);
            return true;
        }

        public boolean onTouch(View v, MotionEvent ev) {
            // The release after a long press is consumed, so the text view doesn't also treat it
            // as a tap, such as opening a link under the finger.
            if (ev.getAction()==MotionEvent.ACTION_UP && isLongClick){
                GFLog.log("SpecialOnLongClickListener", "onTouch UP");
                isLongClick=false;
                return true;
            } else if (ev.getAction()==MotionEvent.ACTION_DOWN) {
                GFLog.log("SpecialOnLongClickListener", "onTouch DOWN");
                isLongClick=false;
            }
            // All other events go to the view's own touch handling, which keeps link taps and
            // long-press detection working.
            return v.onTouchEvent(ev);
        }

        public void onClick(View v) {
            GFLog.log("SpecialOnLongClickListener", "onClick");
        }
    }

    /**
     * ViewHolder caches the inflated layout so you aren't calling findViewById() constantly when
     * scrolling
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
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

        //TODO: Refactor contact/message recycler views
        public ViewHolder(View itemView){
            super(itemView);
            daySeparator = (LinearLayout) itemView.findViewById(R.id
                    .conversationactivity_listview_element_day_separator);
            dayText = (TextView) itemView.findViewById(R.id
                    .conversationactivity_listview_element_day_separator_text);
            conversationBubbleLayout = (LinearLayout) itemView.findViewById(R.id
                    .conversationactivity_listview_element_conversation_bubble);
            messageLayout = (RelativeLayout) itemView.findViewById(R.id
                    .conversationactivity_listview_element_message_layout);
            messageErrorIcon = (ImageView) itemView.findViewById(R.id
                    .conversationactivity_listview_element_message_error);
            messageTextView = (TextView) itemView.findViewById(R.id
                    .conversationactivity_listview_element_message_text);
            messageTimestampTextView = (TextView) itemView.findViewById(R.id
                    .conversationactivity_listview_element_message_timestamp);
            messageSenderTextView = (TextView) itemView.findViewById(R.id
                    .conversationactivity_listview_element_message_sender);
            thumbnails = (AttachmentThumbnailGrid) itemView.findViewById(R.id
                    .conversationactivity_listview_element_thumbnail_grid);
            // The download prompt, spinner and icon are looked up inside the bubble layout, the
            // same view that the download tap handler searches from.
            touchToDownloadLayout = (RelativeLayout) conversationBubbleLayout.findViewById(R.id
                    .conversationactivity_listview_element_conversation_bubble_touch_to_download);
            touchToDownloadSpinnerLayout = (RelativeLayout) conversationBubbleLayout.findViewById
                    (R.id
                            .conversationactivity_listview_element_conversation_bubble_touch_to_download_spinner_layout);
            touchToDownloadImage = (ImageView) conversationBubbleLayout.findViewById(R.id
                    .conversationactivity_listview_element_conversation_bubble_touch_to_download_image);
            topSpacer = (LinearLayout) itemView.findViewById(R.id.conversationactivity_listview_element_spacer_top);
            bottomSpacer = (LinearLayout) itemView.findViewById(R.id.conversationactivity_listview_element_spacer_bottom);
        }
    }

    /**
     * Searches linearly for the first row with this id, so the cost grows with its position; an id
     * not in the list changes nothing.
     */
    public void updateViewByMessageID(long messageID){
        int currentIndex=-1;
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId() == messageID) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex > -1){
            notifyItemChanged(currentIndex);
        }
    }
}
