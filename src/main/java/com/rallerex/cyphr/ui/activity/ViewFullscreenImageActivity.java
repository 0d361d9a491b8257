/*
 * Shows a conversation's synced image attachments full screen in a circular, swipeable pager,
 * opening on the message whose id arrives in the intent. buildAttachmentList fills messageIds and
 * the start position before the pager adapter is built from them. onPageSelected then moves
 * messageId to each message swiped into view. The save button reads messageId and hands that
 * message's first attachment to the conversation manager for saving to external storage. Saving, a
 * save with an unsupported type, and cancelling all leave through onBackPressed.
 */
package com.rallerex.cyphr.ui.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.ui.list.FullscreenImageCircularPagerAdapter;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;

import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;

public class ViewFullscreenImageActivity extends GFActivity {
    /**
     * Intent extra keys; onCreate reads CONVERSATION_ID and MESSAGE_ID.
     */
    public static final String CONVERSATION_ID = "ConversationId";
    public static final String MESSAGE_ID = "MessageId";
    public static final String IMAGE_ID = "ImageId";

    /**
     * Starts as the id from the intent; onPageSelected replaces it, and the save button uses
     * whatever value it holds at the time of the click.
     */
    private long messageId;
    private long convId;
    private LinearLayout cancelButtonLayout, saveButtonLayout;
    private MainControllerInterface mainController;
    /**
     * One entry per qualifying attachment, so a message with two image attachments appears twice
     * in a row.
     */
    private ArrayList<Long> messageIds = new ArrayList<Long>();
    /**
     * Stays 0 when the opened message is not in the list.
     */
    private int messageIdPosition;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewfullscreenimage);

        // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older versions hide the status bar
        // with the window flag instead.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        mainController = ((GFApplication) getApplication()).getController();

        cancelButtonLayout = (LinearLayout) findViewById(R.id.viewfullscreenactivity_linearlayout_cancel);
        saveButtonLayout = (LinearLayout) findViewById(R.id.viewfullscreenactivity_linearlayout_save);

        Bundle extras = getIntent().getExtras();
        // A missing extra makes getLong return 0.
        messageId = extras.getLong(MESSAGE_ID);
        convId = extras.getLong(CONVERSATION_ID);

        // Must run before the adapter and setCurrentItem below, since both use messageIds and
        // messageIdPosition.
        buildAttachmentList();

        pager = (ViewPager) findViewById(R.id.viewfullscreenimageactivity_pager);
        FullscreenImageCircularPagerAdapter fullscreenImageCircularPagerAdapter =
                new FullscreenImageCircularPagerAdapter(this, this
                        .getSupportFragmentManager(), messageIds);

        pager.setAdapter(fullscreenImageCircularPagerAdapter);
        pager.setOnPageChangeListener(new CircularViewPagerHandler(pager));
        // The handler set last is the pager's listener; it forwards page changes to
        // onPageChangeListener, which keeps messageId current.
        CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(pager);
        circularViewPagerHandler.setOnPageChangeListener(onPageChangeListener);
        pager.setOnPageChangeListener(circularViewPagerHandler); // library provides infinite swiping
        // Already includes the shift of one that buildAttachmentList adds when there is more than
        // one item.
        pager.setCurrentItem(messageIdPosition);

        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Message parentMessage = GFApplication.getInstance().getController().getDaoContainer().modelSession.getMessageDao().load(messageId);

                // Only the first attachment of the shown message is saved, even when the message
                // has several.
                Attachment attachmentToSave = parentMessage.getAttachments().get(0);

                String filePath = GFApplication.getInstance().getController().getFileMgMt()
                        .getRealPath(Uri.parse(attachmentToSave.getFileUri()));

                String mimeType = attachmentToSave.getMimeType();

                String extension = "";

                // Matches substrings of the MIME type, e.g. "image/jpeg" gives "jpg"; any type not
                // listed closes the viewer without saving.
                if (mimeType.contains("jpeg") || mimeType.contains("jpg")) {
                    extension = "jpg";
                } else if (mimeType.contains("gif")) {
                    extension = "gif";
                } else if (mimeType.contains("png")) {
                    extension = "png";
                } else if (mimeType.contains("bmp")) {
                    extension = "bmp";
                } else {
                    onBackPressed();
                    return;
                }

                GFLog.log("imagecarousel", "saving: messageId=" + messageId + " mime=" + attachmentToSave.getMimeType() + " path=" + filePath);
                mainController.getConversationMgMtUI().saveAttachmentToExternalStorage(filePath, extension);

                onBackPressed();
            }
        });

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    /**
     * Update messageId when user swipes a new item into view; instance field is used to lookup uri to save for a given id
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // A position outside messageIds is ignored and leaves messageId as it was.
            if (position >= 0 && position < messageIds.size()) {
                messageId = messageIds.get(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Collects the ids of messages in the conversation that have synced image attachments
     * and finds the pager position of the message that was opened
     */
    private void buildAttachmentList() {
        // Messages are visited in the order getMessagesToShow returns them, and that order becomes
        // the pager order.
        Conversation c = Conversation.getConversationByConversationId(GFApplication.getInstance().getController(), convId);
        LazyList<Message> messages = c.getMessagesToShow();
        for (Message message : messages) {
            List<Attachment> attachments = message.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                for (Attachment attachment : attachments) {
                    // Only attachments in the SYNCHED state are shown.
                    if (attachment.getSyncStateEnum() == SyncState.SYNCHED) {

                        // found message with synced attachment -- is it an image?
                        String attachmentMimeType = attachment.getMimeType();
                        // These are exact comparisons, whereas the save button matches substrings
                        // of the type.
                        if (attachmentMimeType.equals("image/gif")
                                || attachmentMimeType.equals("image/jpeg")
                                || attachmentMimeType.equals("image/png")
                                || attachmentMimeType.equals("image/bmp")) {

                            messageIds.add(message.getId());

                            if (message.getId() == messageId) {
                                // Worked example: qualifying ids 5, 7, 9 with message 7 opened
                                // gives 1 here; the shift below then makes it 2.
                                messageIdPosition = messageIds.size() - 1;
                            }
                        }
                    }
                }
            }
        }

        // the circular pager shifts positions by one when it holds more than one item
        if (messageIds.size() > 1) messageIdPosition += 1;
    }
}
