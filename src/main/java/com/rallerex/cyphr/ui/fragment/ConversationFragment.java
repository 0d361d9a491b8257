/*
 * Shows one conversation's messages in a RecyclerView fed by a loader, and sends text and image or
 * file attachments through the controller's conversation manager. onCreateView reads the
 * conversation id from the arguments, loads the conversation and wires the edit box, the send
 * button and the attachment dialog. onResume refreshes the conversation, restores the draft,
 * handles share extras, registers on the event bus and starts the loader, and onPause saves the
 * draft, clears the shown-conversation id and unregisters. Camera and gallery picks come back
 * through onActivityResult or handleSendAttachment into sendAttachmentMessage. Bus events, sends
 * and resend-dialog choices all restart the same loader, and onLoadFinished pushes each result to
 * the adapter and applies the scroll rules.
 */
package com.rallerex.cyphr.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AttachmentSavedLocallyEvent;
import com.rallerex.cyphr.bus.MessageUpdatedEvent;
import com.rallerex.cyphr.bus.SingleDeviceContactLoggedOutEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.manager.ConversationMgMt;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.ui.activity.ConversationProfileActivity;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.GalleryAttachmentFullScreenPreviewActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;
import com.rallerex.cyphr.ui.activity.ShareDialogActivity;
import com.rallerex.cyphr.ui.activity.TakePictureAttachmentActivity;
import com.rallerex.cyphr.ui.activity.ViewFullscreenImageActivity;
import com.rallerex.cyphr.ui.activity.ViewProfileActivity;
import com.rallerex.cyphr.ui.dialog.AttachmentTypeSelectDialogFragment;
import com.rallerex.cyphr.ui.dialog.SingleDeviceContactLoggedOutDialogFragment;
import com.rallerex.cyphr.ui.list.AttachmentThumbnailGrid;
import com.rallerex.cyphr.ui.list.ConversationActivityArrayAdapter;
import com.rallerex.cyphr.ui.list.ConversationRecyclerAdapter;
import com.rallerex.cyphr.ui.loader.MessagesUpdateLoader;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Fragment that displays a conversation's history, and
 * allows new messages to be sent and displayed.
 */
public class ConversationFragment extends MainActivityFragment implements AttachmentTypeSelectDialogFragment.AttachmentOptionClickListener, LoaderManager.LoaderCallbacks{
    /**
     * Messages update loader ID
     */
    public static final int LOADER_MESSAGES = 0x02;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The preview code is
     * started on the host activity rather than on this fragment, and its case here only breaks;
     * the key names that handleSendAttachment reads belong to that preview activity.
     */
    public static final int GALLERY_IMAGE_INTENT_ACTIVITY_REQUEST_CODE = 1;
    public static final int GALLERY_SOURCE_FULL_SCREEN_PREVIEW_ACTIVITY_REQUEST_CODE = 2;
    public static final int CAMERA_IMAGE_INTENT_ACTIVITY_REQUEST_CODE = 3;
    /**
     * Permission request codes are matched only in onRequestPermissionsResult, so they can reuse
     * the values of the activity request codes above without clashing.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2;
    /**
     * Static, so every instance of this fragment shares it; it is set to true after a thumbnail
     * tap and in onPause.
     */
    private static boolean scrollLock = false;
    /**
     * Counts onResume calls plus forced scrolls in onLoadFinished. While it is below 2, a load
     * result jumps to the last item. For example, the first onResume sets it to 1, the first load
     * scrolls and raises it to 2, and later loads no longer jump unless the notification flag is
     * set.
     */
    private int resumed = 0;

    // Runtime state declared here
    private long convId;
    private ConversationActivityArrayAdapter conversationAdapter;
    private ConversationRecyclerAdapter conversationRecyclerAdapter;
    private RecyclerView conversationRecyclerView;
    private ImageView newMessageSendIcon;
    private View newMesageSendClickArea;
    private EditText newMessageEditText;
    /**
     * Loaded in onCreateView and read from listeners, loader callbacks and lifecycle methods;
     * onResume and onPause dereference it without a null check, so a conversation id with no row
     * fails there.
     */
    private volatile Conversation mConversation;
    private MainControllerInterface mainController;
    private AttachmentTypeSelectDialogFragment attachmentSelectDialog;

    /**
     * Loads the tapped message from the DAO by id. A message in SYNC_FAILED state opens the resend
     * dialog instead of the viewer; any other message opens the fullscreen viewer with the image
     * key, the message id and the conversation id.
     */
    private AttachmentThumbnailGrid.Listener mThumbnailClickListener = new AttachmentThumbnailGrid.Listener() {
        @Override
        public void OnThumbnailClick(long messageId, String fullSizeImage) {
            Message m = GFApplication.getInstance().getController().getDaoContainer().modelSession.getMessageDao().load(messageId);

            // if failed to send state then ignore on click and ask for resend/delete
            if (m.getSyncStateEnum() == SyncState.SYNC_FAILED) {
                // The "resend all" menu is offered only when the conversation has more than one
                // failed message; a null list or a list of one gives the shorter menu.
                final List<Message> failedLs = mainController.getConversationMgMtUI().getFailedMessagesInConversation(mConversation);
                showResendDialog(m, failedLs != null && failedLs.size() > 1);
            } else {
                Intent intent = new Intent(getActivity(), ViewFullscreenImageActivity.class);
                intent.putExtra(ViewFullscreenImageActivity.IMAGE_ID, fullSizeImage);
                intent.putExtra(ViewFullscreenImageActivity.MESSAGE_ID, messageId);
                intent.putExtra(ViewFullscreenImageActivity.CONVERSATION_ID, convId);
                startActivity(intent);
            }
            // Set whether the tap opened the dialog or the viewer.
            scrollLock = true;
        }
    };

    /**
     * Callback given to the recycler adapter so that a tap on a failed message reaches this
     * fragment.
     */
    public interface MessageFailedClicker {
        void onClick(final Message message);
    }

    /**
     * Same check as the thumbnail path: a second failed message in the conversation adds the
     * "resend all" option.
     */
    private MessageFailedClicker messageFailedClicker = new MessageFailedClicker() {
        @Override
        public void onClick(Message message) {
            final List<Message> failedLs = mainController.getConversationMgMtUI().getFailedMessagesInConversation(mConversation);
            showResendDialog(message, failedLs != null && failedLs.size() > 1);
        }
    };
    
    // store share info received with the launching intent
    private List<String> shareData;

    /**
     * Swaps the icon and attaches or removes the click listener together, so an inactive button
     * ignores taps rather than sending an empty message.
     */
    private void toggleSendButtonActiveState(boolean shouldBeActive) {
        if (shouldBeActive) {
            newMessageSendIcon.setImageResource(R.drawable.conversationactivity_newmessage_sendactive);
            newMesageSendClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessageAndClearEditBox();
                }
            });
        } else {
            newMessageSendIcon.setImageResource(R.drawable.conversationactivity_newmessage_sendinactive);
            newMesageSendClickArea.setOnClickListener(null);
        }
    }

    /**
     * The button is disabled first, then the trimmed text is sent and the stored draft is cleared.
     * setText("") fires onTextChanged with empty text, which leaves the button inactive.
     */
    private void sendMessageAndClearEditBox() {
        toggleSendButtonActiveState(false);
        // Whitespace-only input trims to an empty string, which sendAttachmentMessage drops
        // without sending.
        sendTextMessage(newMessageEditText.getText().toString().trim());
        mainController.getConversationMgMtUI().setUnsentMessageText(mConversation, null);
        newMessageEditText.setText("");
    }

    /**
     * Creates a new instance for the given conversation.
     */
    public static Fragment newInstance(boolean isDualPane, long convId,final boolean newConversation) {
        // Arguments survive fragment re-creation, so onCreateView reads the pane flag, the
        // conversation id and the new-conversation flag from them rather than from fields.
        ConversationFragment sFragment = new ConversationFragment();

        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        args.putLong(NewConversationActivity.CONVERSATION_ID, convId);
        args.putBoolean(NewConversationActivity.NEW_CONVERSATION, newConversation);
        
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is the inherited field that holds the inflated layout.
        root = inflater.inflate(R.layout.activity_conversation, container, false);

        mIsDualPane = getArguments().getBoolean(DUAL_PANE_FLAG);
        convId = getArguments().getLong(NewConversationActivity.CONVERSATION_ID);

        // If we're coming from creating new conversation, then bring keyboard up
        if (getArguments().getBoolean(NewConversationActivity.NEW_CONVERSATION)) {
            // A freshly created conversation opens with the keyboard shown; an existing one opens
            // with it hidden, though onResume shows it again if a draft is restored.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Load related data here.
        mainController = GFApplication.getInstance().getController();
        // The conversation is fetched once here; onResume refreshes it from the database on each
        // return.
        mConversation = Conversation.getConversationByConversationId(mainController, convId);

        // The layout manager stacks from the end, so a short conversation sits against the input
        // box instead of at the top.
        conversationRecyclerView = (RecyclerView)root.findViewById(R.id.conversation_activity_listview);
        conversationRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((LinearLayoutManager)conversationRecyclerView.getLayoutManager()).setStackFromEnd(true);
        newMessageEditText = (EditText)root.findViewById(R.id.conversation_activity_newmessage_edittext);
        newMessageSendIcon = (ImageView) root.findViewById(R.id.conversation_activity_newmessage_send_icon);
        newMesageSendClickArea = root.findViewById(R.id.conversation_activity_newmessage_send_icon_frame);

        newMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so the send button tracks whether the box holds any text at
                // all, including spaces only.
                if (TextUtils.isEmpty(s)) {
                    toggleSendButtonActiveState(false);
                } else {
                    toggleSendButtonActiveState(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send action reuses the send-button path, but only when the box is not
                // empty.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!TextUtils.isEmpty(newMessageEditText.getText())) {
                        sendMessageAndClearEditBox();
                    }
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });

        // ****** attachment handler
        root.findViewById(R.id.conversation_activity_newmessage_attachment_icon_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog on each tap; it is kept in a field so that onAttachmentDialogClick
                // and onPause can dismiss it.
                attachmentSelectDialog = new AttachmentTypeSelectDialogFragment();
                attachmentSelectDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                attachmentSelectDialog.setListener(ConversationFragment.this);
                attachmentSelectDialog.show(getFragmentManager(),null);
            }
        });

        return root;
    }


    /**
     * Text-only send: no URI and no MIME type.
     */
    private void sendTextMessage(String textMessage) {
        sendAttachmentMessage(textMessage, null, null, false);
    }

    private void sendAttachmentMessage(String message,@Nullable String uriString,@Nullable String mimeType,boolean isFromCamera) {
        // Sends when either the text or the URI is non-empty. For example, an empty caption with
        // an image URI still sends the image, while empty text with a null URI sends nothing and
        // skips the refresh.
        if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(uriString)) {
            mainController.getConversationMgMtUI().sendMessage(message,mConversation, uriString, mimeType, isFromCamera);
            // Reloads the list so that the new outgoing message appears.
            conversationRefreshMessages();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // The gallery flag is set before the result code is checked, so a cancelled pick still
        // marks it for GFActivity.
        if(requestCode == GALLERY_IMAGE_INTENT_ACTIVITY_REQUEST_CODE) {
            // flag the gallery result for GFActivity
            GFLog.log("===AR", "ConvFragment  OnResult  TRUE");
            GFActivity.fromGalleryResult = true;
        }

        GFLog.log("===AR", "ConvFragment  OnResult");
        // Cancelled or failed results stop here, after the flag above.
        if (resultCode != Activity.RESULT_OK) return;
        Uri attachmentUri = null;

        // Becomes true only on the two API levels below when the pick also carries EXTRA_STREAM;
        // it is passed on to the preview screen.
        boolean copyInAdvance = false;
        switch (requestCode) {
            case GALLERY_IMAGE_INTENT_ACTIVITY_REQUEST_CODE:
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                GFLog.log("GooglePhotoIssue", "uri from data.getData(): " + uri.toString());
                // Only on API 17 and 18 does an EXTRA_STREAM URI, when present, replace the URI
                // from getData.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Uri extraUri = null;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        extraUri = (Uri)extras.get(Intent.EXTRA_STREAM);
                    }
                    if (extraUri != null) {
                        GFLog.log("ConversationActivity", "extra uri: " + extraUri);
                        uri = extraUri;
                        copyInAdvance = true;
                    }
                }
                // detectMime returns null for any scheme other than content or file, so such URIs
                // are rejected with the invalid-type toast, as is any type lacking "image/".
                String type = detectMime(uri);
                if (type == null || !type.contains("image/")) {
                    GFToastUtil.displayToastLongTop(getResources().getString(R.string.conversationactivity_attachment_invalid_type));


                } else {
                    // go to gallery attachment activity
                    Intent intent = new Intent(getActivity(), GalleryAttachmentFullScreenPreviewActivity.class);
                    intent.putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_IMAGE_URI, uri.toString());
                    intent.putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE, copyInAdvance);
                    intent.putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_IMAGE_MIME_TYPE,type);
                    // The preview is started through the activity, and the return skips the send
                    // below; the image is sent later from the preview's result.
                    getActivity().startActivityForResult(intent, GALLERY_SOURCE_FULL_SCREEN_PREVIEW_ACTIVITY_REQUEST_CODE);
                    return;
                }
                // Reached only after the invalid-type toast, with attachmentUri still null, so
                // nothing is sent.
                break;
            case GALLERY_SOURCE_FULL_SCREEN_PREVIEW_ACTIVITY_REQUEST_CODE:
                break;
            case CAMERA_IMAGE_INTENT_ACTIVITY_REQUEST_CODE:
                // The camera screen returns the captured image as a URI string in its extras.
                String stringUri = data.getExtras().getString(TakePictureAttachmentActivity.IMAGE_RETURN_INTENT_KEY);
                attachmentUri = Uri.parse(stringUri);
                break;
        }

        // Only the camera branch sets attachmentUri, so only it sends from here, flagged as coming
        // from the camera.
        if (attachmentUri != null) sendImage(attachmentUri,true);
    }

    /**
     * Uses whatever is in the edit box as the caption and leaves the box unchanged.
     */
    private void sendImage(@Nullable Uri imageUri, boolean isFromCamera) {
        if (imageUri != null) {

            String filesToSend = imageUri.toString();
            // The MIME type is derived from the URI's scheme and extension or from the content
            // resolver, and may be null.
            String mimeType = detectMime(imageUri);

            sendAttachmentMessage(newMessageEditText.getText().toString().trim(), filesToSend, mimeType, isFromCamera);
        }
    }


    /**
     * Reads the preview activity's result. The copy-in-advance flag is passed in the isFromCamera
     * position of sendImage.
     */
    public void handleSendAttachment(Intent data) {

        String imagePath = data.getExtras().getString(GalleryAttachmentFullScreenPreviewActivity.IMAGE_RETURN_INTENT_KEY);
        boolean isCopyInAdvance = data.getExtras().getBoolean(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE);
        Uri finalImageUri = Uri.parse(imagePath);
        GFLog.log("ConversationActivity", "final image uri: " + finalImageUri);
        sendImage(finalImageUri, isCopyInAdvance);
    }

    /**
     * Public entry that restarts the message loader.
     */
    public void conversationRefreshMessages() {
        startMessageUpdateLoader();
    }

    /**
     * Otto subscriber; it receives events only between register in onResume and unregister in
     * onPause.
     */
    @Subscribe
    public void onMessageUpdated(MessageUpdatedEvent ev) {
        GFLog.log("ConversationActivity","message update broadcast received");
        // Updates for other conversations are logged and ignored, so the list reloads only for
        // this convId.
        if(ev.getConversationId()!=convId)
           GFLog.log("ConversationActivity","message update broadcast for other conversation");
        else
           startMessageUpdateLoader();
    }

    @Subscribe
    public void onAttachmentSavedLocally(AttachmentSavedLocallyEvent ev) {
        GFLog.log("ConversationActivity","attachmentSaveToLocalResultReceiver ");
        String attachmentSaveResult = getResources().getString(R.string.conversationactivity_attachment_saved_successfully_locally);
        GFToastUtil.displayToastLongTop(attachmentSaveResult);
    }

    /**
     * Compares the event's conversation id with the argument id (the same value as convId); on a
     * match the list reloads and a dialog about the logged-out contact is shown.
     */
    @Subscribe
    public void onMessageSendToLoggedOutSingleDeviceUser(SingleDeviceContactLoggedOutEvent ev) {
        if (ev.getConversation().getId().equals(getArguments().getLong(NewConversationActivity.CONVERSATION_ID))) {
            startMessageUpdateLoader();
            SingleDeviceContactLoggedOutDialogFragment dialog = new SingleDeviceContactLoggedOutDialogFragment();
            Bundle bundle = new Bundle();
            // The dialog reads the conversation id under this bundle key.
            bundle.putLong("conversationDAOId", ev.getConversation().getId());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), null);
        }
    }

    private String detectMime(Uri uri) {
        String mime = null;
        if (uri == null) {
            return mime;
        }
        ContentResolver cr = getActivity().getContentResolver();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            GFLog.log("GooglePhotoIssue", "detectMime: scheme is content");
            mime = cr.getType(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            GFLog.log("GooglePhotoIssue", "detectMime: scheme is file");
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mime = mimeTypeMap.getMimeTypeFromExtension(extension);
        }
        GFLog.log("ShareDialogFlow","mimeIs:"+mime);
    return mime;
    }
  
    @Override
    public void onResume() {
        super.onResume();

        GFLog.log("ConversationActivity", "onResume ");

        // One of the two increments that feed the scroll-to-bottom rule in onLoadFinished.
        resumed++;
        // Reload conversation and related data fetched from database.
        mConversation.refresh();
        // Contacts are refreshed one by one so that renamed or changed participants show in the
        // title and the profile menu.
        for (Contact c : mConversation.getContacts()) {
            c.refresh();
        }
        // Clear out list of viewed messages, if any.
        mainController.getConversationMgMtUI().refreshMessageList();
        // Reloads messages every time the fragment becomes visible.
        startMessageUpdateLoader();

        // In single pane the action bar shows an up arrow and the conversation name, falling back
        // to the hint name when no name is set.
        if (!mIsDualPane) {
            ((GFActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                                                                                 ActionBar.DISPLAY_SHOW_TITLE);
            ((GFActivity) getActivity()).setGFActionBar(TextUtils.isEmpty(mConversation.getConversationName()) ?
                                                        mConversation.getHintConversationDisplayName() :
                                                        mConversation.getConversationName());
        }

        // Set draft text.
        if (mConversation.getUnsentMessageText() != null) {
            // Restores the draft saved in onPause; this triggers the text watcher, so the send
            // button is enabled again.
            newMessageEditText.setText(mConversation.getUnsentMessageText());
        }

        //if this activity was started from ShareDialogActivity, check to see if it has data to share
        if (getActivity().getIntent()!=null &&  getActivity().getIntent().getIntExtra(ShareDialogActivity.SHARE_TYPE,-1) != -1) {
            // The share type arrives as an enum ordinal and is turned back into the enum with
            // values(); -1 means the intent carries no share.
            Intent historyActivityIntent = getActivity().getIntent();
            int shareTypeInt = historyActivityIntent.getIntExtra(ShareDialogActivity.SHARE_TYPE, -1);
            ShareDialogActivity.ShareType shareType = ShareDialogActivity.ShareType.values()[shareTypeInt];
            List<String> shareData = historyActivityIntent.getStringArrayListExtra(ShareDialogActivity.SHARE_DATA);
            //handle text case
            if (ShareDialogActivity.ShareType.TEXT.equals(shareType)){
                GFLog.log("ShareDialogFlow", "ShareDialogActivity, sharing text:" + shareData.get(0));
                // Shared text only fills the edit box; the user still sends it.
                newMessageEditText.setText(shareData.get(0));
            }
            //handle file case
            else if(ShareDialogActivity.ShareType.FILE.equals(shareType)) {
                // keep the data so it can still be sent once the permission is granted
                this.shareData = shareData;
                // The list is stored in a field first because, when the permission has to be
                // requested, sending resumes later from onRequestPermissionsResult.
                if (checkStoragePermission())  {
                    sendAttachment();
                }
            }
            //clear this activity's intent so we do not process the extra data again
            historyActivityIntent.removeExtra(ShareDialogActivity.SHARE_DATA);
            // Removing the extras stops a later onResume of the same intent from sharing the same
            // data again.
            historyActivityIntent.removeExtra(ShareDialogActivity.SHARE_TYPE);
        }

        // First, clear any pending notifications
        mainController.getConversationMgMtUI().clearAllCyphrNotifications(getActivity().getBaseContext());

        // Force the keyboard to come up when there is text in the edit box
        if (newMessageEditText.getText().toString().length() > 0) {
            // A restored draft or shared text brings the keyboard up even when onCreateView asked
            // for it hidden.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Puts the cursor after any restored text.
        newMessageEditText.setSelection(newMessageEditText.getText().length());
        newMessageEditText.requestFocus();

        // Set conversation as read, and this as the shown conversation.
        mainController.getConversationMgMtUI().markMessageRead(mConversation);
        // Marks the conversation read and records it as the one shown; onPause sets the shown id
        // back to null.
        mainController.getConversationMgMtUI().setConversationIdShown(mConversation.getId());
        // Registered last, so bus events reach the fragment only after its state has been
        // refreshed.
        GFApplication.getInstance().getController().getBus().register(this);

    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted; otherwise it starts the
     * request and returns false, and the outcome arrives in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean shouldSendAttachment = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            shouldSendAttachment = true;
        }
        return shouldSendAttachment;
    }

    /**
     * Sends each shared URI as its own message, each captioned with the current edit-box text, and
     * skips any that resolve into the app's private data directory.
     */
    private void sendAttachment() {
        for (String uriString : shareData) {
            Uri attachmentUri = Uri.parse(uriString);
            //check to see if we have a Google Photos style URI
            attachmentUri = extractBuriedUriIfNecessary(attachmentUri);
            if (isInAppDataDir(attachmentUri)) {
                GFLog.log("ShareDialogFlow", "ShareDialogActivity, skipping file inside app data directory");
                continue;
            }
            String type = detectMime(attachmentUri);
            GFLog.log("ShareDialogFlow","ShareDialogActivity, sending file with path:"+attachmentUri.toString()+"\n and mimeType:"+type);
            sendAttachmentMessage(newMessageEditText.getText().toString().trim(), attachmentUri.toString(), type, false);
        }
    }

    /**
     * Only file-scheme or scheme-less URIs can match; content and other schemes return false. Both
     * paths are canonicalised, which resolves ".." and symlinks. For example, with a dataDir of
     * /data/user/0/app, the path /data/user/0/app/../app/files/db becomes
     * /data/user/0/app/files/db and matches, while /data/user/0/appx/f fails the prefix
     * /data/user/0/app/. An IOException returns true, so that file is skipped.
     */
    private boolean isInAppDataDir(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            // The separator suffix keeps sibling directories that share the name prefix from
            // matching.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void onPause() {
        // Clear out conversation-level stuff
        super.onPause();
        GFLog.log("ConversationActivity", "onPause() called");
        // The conversation is marked read again on leaving, so messages that arrived while it was
        // open do not show as unread.
        mainController.getConversationMgMtUI().markMessageRead(mConversation);
        mainController.getConversationMgMtUI().setConversationIdShown(null);
        // The edit-box text is stored as the draft, including an empty string, and update() writes
        // the conversation back to the database.
        mainController.getConversationMgMtUI().setUnsentMessageText(
                mConversation, newMessageEditText.getText().toString());
        mConversation.update();

        // Unregistering here pairs with the register in onResume; bus events are not delivered
        // while the fragment is paused.
        GFApplication.getInstance().getController().getBus().unregister(this);

        scrollLock = true;

        // An open attachment dialog is dismissed so it does not outlive the pause.
        if (attachmentSelectDialog != null) {
            attachmentSelectDialog.dismiss();
            attachmentSelectDialog = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In single pane the fragment owns the whole menu, so existing items are cleared; in dual
        // pane its items are added to the host's menu.
        if (!mIsDualPane) {
            menu.clear();
        }
        inflater.inflate(R.menu.conversation_action_bar, menu);
        MenuItem newConversationActionBarButton =
                menu.findItem(R.id.conversation_activity_action_bar_view_profile);
        newConversationActionBarButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A group conversation opens the conversation profile, and a one-contact
                // conversation opens that contact's profile; an empty contact list would fail at
                // get(0).
                if (mConversation.getContacts().size() > 1) {
                    ConversationProfileActivity.start(getActivity(), mConversation.getId());
                } else {
                    Intent intent = new Intent(getActivity(), ViewProfileActivity.class);
                    long contactId = mConversation.getContacts().get(0).getId();
                    intent.putExtra(ViewProfileActivity.CONTACT_ID, contactId);
                    startActivity(intent);
                }
                // Returning false lets the menu item's normal selection handling run as well.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                // Flag to prevent any conversation activity for this conversation to stay on the backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Every item is reported as handled, including unhandled ids in the default case.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // After a camera grant, the capture screen is started, which the attachment dialog did
            // not do while the permission was missing.
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), TakePictureAttachmentActivity.class);
                    startActivityForResult(intent, CAMERA_IMAGE_INTENT_ACTIVITY_REQUEST_CODE);
                }
                break;
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a storage grant, the shared files stored in onResume are sent.
                    sendAttachment();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttachmentDialogClick(int type) {
        // Hides the keyboard before leaving for the camera or the gallery.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent;
        switch (type) {
            // Without the camera permission, a request is issued in both branches and the dialog
            // stays open; the capture starts from onRequestPermissionsResult after a grant.
            case AttachmentTypeSelectDialogFragment.ATTACHMENT_TYPE_SELECT_DIALOG_TAKE_PICTURE_OPTION:
                // camera
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                           PERMISSION_REQUEST_CAMERA);
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                           PERMISSION_REQUEST_CAMERA);
                    }
                } else {
                    intent = new Intent(getActivity(), TakePictureAttachmentActivity.class);
                    // The dialog is dismissed and its field cleared before leaving, so onPause
                    // does not dismiss it a second time.
                    attachmentSelectDialog.dismiss();
                    attachmentSelectDialog = null;
                    startActivityForResult(intent, CAMERA_IMAGE_INTENT_ACTIVITY_REQUEST_CODE);
                }
                break;

            case AttachmentTypeSelectDialogFragment.ATTACHMENT_TYPE_SELECT_DIALOG_ATTACH_PICTURE_OPTION:
                // gallery
                attachmentSelectDialog.dismiss();
                attachmentSelectDialog = null;
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // raised before leaving, so GFActivity's onStart on the way back already sees it
                GFActivity.fromGalleryResult = true;
                startActivityForResult(intent, GALLERY_IMAGE_INTENT_ACTIVITY_REQUEST_CODE);
                break;

            default:
                break;
        }
    }

    /**
     * Start the message-update loader to update the UI
     */
    private void startMessageUpdateLoader() {
        // We must ensure we are attached to the activity, otherwise, we won't be able to use
        // getLoaderManager()
        if (isAdded()) {
            // The conversation id goes into the loader arguments so that a newly created loader
            // knows which messages to query.
            Bundle args = new Bundle();
            args.putLong(MessagesUpdateLoader.CONV_ID, convId);

            // A loader already in the reset state is restarted with fresh arguments. Otherwise
            // initLoader creates the loader or returns the existing one, and its conversation id
            // is set directly. Both paths call forceLoad, so each call triggers a new query.
            Loader mLoader = getLoaderManager().getLoader(LOADER_MESSAGES);
            if (mLoader != null && getLoaderManager().getLoader(LOADER_MESSAGES).isReset()) {
                mLoader = getLoaderManager().restartLoader(LOADER_MESSAGES, args, this);
                mLoader.forceLoad();
            } else {
                mLoader = getLoaderManager().initLoader(LOADER_MESSAGES, args, this);
                ((MessagesUpdateLoader) mLoader).setConversationId(convId);
                mLoader.forceLoad();
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Only the messages loader id is recognised; any other id gets null.
        if (id==LOADER_MESSAGES) {
            return new MessagesUpdateLoader(getActivity(), bundle);
        }

        return null;
    }

    /**
     * True when the last visible position equals the last adapter position. On an empty list both
     * are -1, so an empty list also counts as at the bottom.
     */
    private boolean atBottom() {

        // if list less than full screen should not lock scroll
        boolean screenFull = false;

        // first get visible item index of last item
        LinearLayoutManager lmanger = ((LinearLayoutManager)conversationRecyclerView.getLayoutManager());
        int lastVisiblePosition = lmanger.findLastVisibleItemPosition();
        int lastPosition = lmanger.getItemCount() - 1;
        if (lastVisiblePosition == lastPosition) {
            screenFull = true;
        }
        return screenFull;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results for other loaders, and null data, are ignored.
        if(loader.getId()== LOADER_MESSAGES&&data!=null){
            LazyList<Message> lmessages = (LazyList<Message>) data;

            // if scrolled to bottom before then scroll to bottom when notified of new messages
            boolean wasScrolledToBottom = atBottom();

            // set list adapter if null
            if (conversationRecyclerAdapter == null) {
                // The adapter is created on the first result. The boolean passed to it is true for
                // a conversation with more than one contact, and the same message-failed callback
                // is shared with it.
                conversationRecyclerAdapter = new ConversationRecyclerAdapter(lmessages,
                                                                              mThumbnailClickListener,
                                                                              getActivity(),
                                                                              mConversation.getContacts().size() > 1,
                                                                              messageFailedClicker);
                conversationRecyclerView.setAdapter(conversationRecyclerAdapter);
            } else {
                // update adapter with data that happens to be same as before nothing happens
                conversationRecyclerAdapter.updateMessages(lmessages);
            }

            // scroll to bottom on first 2
            if(resumed<2 || getArguments().getBoolean(ConversationMgMt.FROM_NOTIFICATION_FLAG, false)) {
                // Jumps without animation to the last item for the first loads after creation, and
                // on every load when the fragment was opened from a notification.
                conversationRecyclerView.scrollToPosition(conversationRecyclerAdapter.getItemCount() - 1);
                // The increment means the jump stops once the count reaches 2, the threshold
                // checked above.
                resumed++;
            }

            // if wasScrolledToBottom then do a smooth scroll to bottom
            if (wasScrolledToBottom && conversationRecyclerAdapter.getItemCount() > 0) {
                // atBottom is measured before the new data is applied, so a reader who was at the
                // bottom is smoothly followed to the newest message, while one scrolled up stays
                // in place.
                conversationRecyclerView.smoothScrollToPosition(conversationRecyclerAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Unused
    }

    /**
     * Builds one of two item lists. With several failed messages the positions are resend this
     * one, resend all, and delete; otherwise they are resend this one and delete. The switch cases
     * depend on the order of those string arrays.
     */
    private void showResendDialog(final Message message,final boolean showAllItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.conversationactivity_message_options_title));

        if(showAllItem) {
            builder.setItems(R.array.conversationactivity_message_resend_options,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch(which) {
                    case 0:
                        // Resend this message only
                        mainController.getConversationMgMtUI().resendFailedMessage(message);
                        break;
                    case 1:
                        // Resend all failed messages
                        mainController.getConversationMgMtUI().resendAllFailedMessage(mConversation);
                        break;
                    case 2:
                        // Delete this message from database
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainController.getConversationMgMtUI().deleteMessage(message);
                            }
                        }).start();
                        break;
                    default:
                        break;

                }
                // Every choice, including an unmatched position, reloads the list and closes the
                // dialog.
                conversationRefreshMessages();
                dialog.dismiss();
            }
        });
        } else {
            builder.setItems(R.array.conversationactivity_message_resend_options2,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch(which) {
                    case 0:
                        // Resend this message only
                        mainController.getConversationMgMtUI().resendFailedMessage(message);
                        break;
                    case 1:
                        // Delete this message from database
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainController.getConversationMgMtUI().deleteMessage(message);
                            }
                        }).start();
                        break;
                    default:
                        break;

                }
                conversationRefreshMessages();
                dialog.dismiss();
            }
        });
        }
        Dialog d = builder.create();
        // A tap outside the dialog cancels it without any action or reload.
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * When sharing from google photos, the returned content may wrap another URI.  This method checks for and extracts, if possible, the buried URI
     * from the existing uri string.
     *
     * @param fullPath the full path of a file
     * @return the same path if not from google photos, and the extracted, non-web path if from google photos
     */
    private Uri extractBuriedUriIfNecessary(Uri fullPath) {
        if(fullPath.toString().contains("com.google.android.apps.photos.contentprovider")) {
            GFLog.log("GooglePhotosIssue", "returned URI from Photos: " + fullPath.toString());
            String pathToUse = fullPath.getPath();
            int start;
            // The embedded URI starts at "/file" when present and otherwise at "/content".
            if(pathToUse.contains("/file")) {
                start = pathToUse.indexOf("/file");
            } else {
                start = pathToUse.indexOf("/content");
            }
            int end = pathToUse.indexOf("/ACTUAL");
            //we have to check where "/ACTUAL" or any of its variants occurs
            if(end < start) {
                end = pathToUse.indexOf("/ORIGINAL");
            }
            if(end < start) {
                end = pathToUse.indexOf("/REQUIRE_ORIGINAL");
            }
            // start + 1 drops the leading slash, so the result begins with the scheme.
            String substring = pathToUse.substring(start + 1, end);
            GFLog.log("GooglePhotosIssue","extracted URI: "+substring);
            //check to see if the extracted URI is pointing at a web location.  If not, return extracted string, if so, go with original path
            if(!substring.toLowerCase().contains("http")) {
                fullPath = Uri.parse(substring);
            }
        }
        return fullPath;
    }
}
