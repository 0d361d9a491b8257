package com.rallerex.cyphr.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.CameraPreview;
import com.rallerex.cyphr.ui.activity.GalleryAttachmentFullScreenPreviewActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.activity.TakePictureAttachmentActivity;
import com.rallerex.cyphr.ui.activity.ViewFullscreenImageActivity;
import com.rallerex.cyphr.ui.list.AttachmentThumbnailGrid;
import com.rallerex.cyphr.ui.list.ConversationRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rallerex.cyphr.TestSupport.controller;
import static com.rallerex.cyphr.conversation.Users.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Waits until the conversation holds exactly count messages and the last one, at index count -
     * 1, carries one attachment that has reached SYNCHED. For example, after a text and then an
     * image, waitSent(id, 2) checks the image at index 1. count must be at least 1, since index
     * count - 1 is read.
     */
    private static void waitSent(long convId, int count) {
        TestSupport.waitFor(() -> messages(convId).size() == count && messages(convId).get(count - 1).getAttachments().size() == 1
                && messages(convId).get(count - 1).getAttachments().get(0).getSyncStateEnum() == SyncState.SYNCHED);
    }

    /** Opens the attachment dialog and taps the option with the given view id. */
    private static void attach(HistoryActivity history, int option) {
        // The icon opens the option dialog as a fragment; running pending transactions at once
        // puts it into the fragment list searched below.
        history.findViewById(R.id.conversation_activity_newmessage_attachment_icon_frame).performClick();
        history.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            // The option is clicked inside each dialog fragment found, so the id must be a view of
            // the attachment dialog.
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).getDialog().findViewById(option).performClick();
            }
        }
    }

    /** Gallery pick → full-screen preview → Send, as a user does it. */
    private static void sendFromGallery(HistoryActivity history, File file) {
        attach(history, R.id.conversation_activity_attachment_dialog_attachphoto_linearlayout);
        // Robolectric records the gallery request instead of opening a picker; its intent is kept
        // so the result can be answered against it.
        Intent pick = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with the file's URI, as a gallery would; this makes the conversation
        // start the preview for a result.
        shadowOf(history).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent previewIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        GalleryAttachmentFullScreenPreviewActivity preview =
                Robolectric.buildActivity(GalleryAttachmentFullScreenPreviewActivity.class, previewIntent).setup().get();
        ImageView shown = (ImageView) preview.findViewById(R.id.galleryfullscreenpreview_imageview);
        // Send is tapped only after the preview has decoded and shown the image.
        TestSupport.waitFor(() -> shown.getDrawable() != null);
        preview.findViewById(R.id.gallerypreview_activity_linearlayout_send).performClick();
        // Hands the preview's own result code and intent back to the conversation, and this is
        // what sends the attachment.
        shadowOf(history).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    @Test
    public void comingBackFromTheGalleryDoesNotAskForThePasscode() {
        // A conversation screen stays open while the gallery is used, with the lock screen
        // switched on by a passcode below.
        ActivityController<HistoryActivity> screen = Users.openConversation(Users.conversationWith(Users.meAndOther(false)).getId());
        controller().getUserMgMtUI().setPasscode("1234");
        controller().getUserMgMtUI().setEnableLockScreen(true);
        controller().getUserMgMtUI().setEnableBriefExit(false);
        attach(screen.get(), R.id.conversation_activity_attachment_dialog_attachphoto_linearlayout);
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Leaving for the gallery stops the screen, and the wait confirms that stopping set the
        // user's lock state.
        screen.pause().stop();
        TestSupport.waitFor(() -> Boolean.TRUE.equals(User.getCurrentUser(controller()).getLockState()));
        screen.start();
        // The canceled pick result arrives between start and resume, as it does when coming back
        // from another activity.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        screen.resume();
        // no lock screen was opened, so the start cleared the lock
        assertFalse(User.getCurrentUser(controller()).getLockState());
    }

    /** Sends an image from "me" to the other account, then opens that account and its conversation. */
    private static HistoryActivity receivedBy(AttachmentDownloadSetting downloads, File file) {
        // other is the receiving account; the conversation with it is opened as the current user,
        // who sends the image.
        String other = Users.meAndOther(true);
        long convId = Users.conversationWith(other).getId();
        ActivityController<HistoryActivity> mine = Users.openConversation(convId);
        sendFromGallery(mine.get(), file);
        waitSent(convId, 1);
        // The sender's screen is ended before the account switch.
        mine.pause().stop().destroy();
        Users.logOut();
        // The receiving account logs in with the download setting under test, which decides
        // whether the image is fetched without a tap.
        Users.logIn(other, downloads);
        // Waits until the synced-down list holds one conversation with its one message before
        // opening it.
        TestSupport.waitFor(() -> Conversation.getAllConversationList(controller(), false).size() == 1
                && Conversation.getAllConversationList(controller(), false).get(0).getMessages().size() == 1);
        return Users.openConversation(Conversation.getAllConversationList(controller(), false).get(0).getId()).get();
    }

    private static View bubble(HistoryActivity history) {
        RecyclerView bubbles = (RecyclerView) history.findViewById(R.id.conversation_activity_listview);
        // Waits for exactly one row, which fits the single-message conversations these tests
        // build.
        TestSupport.waitFor(() -> bubbles.getChildCount() == 1);
        return bubbles.getChildAt(0);
    }

    private static void waitThumbnail(View bubble) {
        AttachmentThumbnailGrid grid = (AttachmentThumbnailGrid) bubble.findViewById(R.id.conversationactivity_listview_element_thumbnail_grid);
        // A thumbnail counts as shown once the grid is visible with exactly one child.
        TestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
    }

    /** The gallery preview as the conversation screen starts it for a picked PNG file. */
    private static ActivityController<GalleryAttachmentFullScreenPreviewActivity> preview(File file) {
        // COPY_IN_ADVANCE is false and the MIME type is fixed to PNG, so callers pass PNG files;
        // the activity is set up with no conversation behind it.
        Intent intent = new Intent()
                .putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_IMAGE_URI, Uri.fromFile(file).toString())
                .putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE, false)
                .putExtra(GalleryAttachmentFullScreenPreviewActivity.GALLERY_ATTACHMENT_ACTIVITY_IMAGE_MIME_TYPE, "image/png");
        return Robolectric.buildActivity(GalleryAttachmentFullScreenPreviewActivity.class, intent).setup();
    }

    private static Bitmap shownBitmap(ImageView view) {
        // Null when nothing is set; the cast assumes any drawable set here is a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The descriptors this process holds open on the file. */
    private static long openDescriptors(File file) throws IOException {
        // Symlinks are resolved first, since each /proc/self/fd entry links to the real path it
        // opened; this needs Linux's /proc.
        Path real = file.toPath().toRealPath();
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd.toPath()).equals(real);
            } catch (IOException gone) {
                return false;
            }
        }).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPreviewClosesTheImageFileAndShowsNothingForAnUndecodableOne() throws Exception {
        // decodes run on the test thread, so one that throws fails the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File photo = TestSupport.image("photo.png", Bitmap.CompressFormat.PNG);
        ImageView shown = (ImageView) preview(photo).get().findViewById(R.id.galleryfullscreenpreview_imageview);
        TestSupport.waitFor(() -> shownBitmap(shown) != null);
        // Once the image is on screen, the decode must have closed every descriptor it opened on
        // the file.
        assertEquals(0, openDescriptors(photo));

        File broken = new File(photo.getParentFile(), "broken.png");
        // Text bytes under a .png name, so decoding fails.
        Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        ImageView empty = (ImageView) preview(broken).get().findViewById(R.id.galleryfullscreenpreview_imageview);
        // With the inline executor the failed decode has already finished; idling delivers
        // whatever it posts, and no bitmap may be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownBitmap(empty));
    }

    @Test
    public void galleryPreviewPausedBeforeItsImageIsShownShowsNoRecycledBitmap() throws Exception {
        List<Runnable> decodes = new ArrayList<>();
        // Background decodes are collected instead of run, so the test decides when each one runs
        // relative to the lifecycle.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        ActivityController<GalleryAttachmentFullScreenPreviewActivity> preview = preview(TestSupport.image("photo.png", Bitmap.CompressFormat.PNG));
        ImageView shown = (ImageView) preview.get().findViewById(R.id.galleryfullscreenpreview_imageview);
        // the decode is done, its result not yet posted to the main thread
        decodes.remove(0).run();
        // The pause falls after the decode finished but before its result is posted to the main
        // thread, which is the window under test.
        preview.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Either no bitmap is set or the one set is still usable; a recycled bitmap on screen
        // fails.
        assertTrue(shownBitmap(shown) == null || !shownBitmap(shown).isRecycled());

        preview.resume();
        // Resuming is expected to queue a fresh decode; if none is queued, remove(0) throws.
        decodes.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // After the second decode's result is posted, a bitmap must be shown and not be recycled.
        assertFalse(shownBitmap(shown).isRecycled());
    }

    @Test
    public void galleryImageArrivesAsThumbnailForTheOtherAccount() throws Exception {
        // ALWAYS_DOWNLOAD fetches the JPEG without a tap, so the thumbnail alone proves delivery.
        HistoryActivity history = receivedBy(AttachmentDownloadSetting.ALWAYS_DOWNLOAD, TestSupport.image("photo.jpg", Bitmap.CompressFormat.JPEG));
        waitThumbnail(bubble(history));
    }

    @Test
    public void withDownloadsOffTouchToDownloadFetchesTheImage() throws Exception {
        HistoryActivity history = receivedBy(AttachmentDownloadSetting.NEVER_DOWNLOAD, TestSupport.image("photo.png", Bitmap.CompressFormat.PNG));
        View bubble = bubble(history);
        // With NEVER_DOWNLOAD the bubble first shows the touch-to-download hint instead of the
        // image.
        View touch = bubble.findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download);
        TestSupport.waitFor(() -> touch.getVisibility() == View.VISIBLE);
        // Tapping the bubble, not the hint, starts the download; the row is looked up again
        // afterwards, since it may be rebound.
        bubble.findViewById(R.id.conversationactivity_listview_element_conversation_bubble).performClick();
        waitThumbnail(bubble(history));
    }

    @Test
    public void messageWithAnImageNeverDownloadedIsDeleted() throws Exception {
        HistoryActivity history = receivedBy(AttachmentDownloadSetting.NEVER_DOWNLOAD, TestSupport.image("photo.png", Bitmap.CompressFormat.PNG));
        View touch = bubble(history).findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download);
        TestSupport.waitFor(() -> touch.getVisibility() == View.VISIBLE);
        // Deletes the only message while its image was never fetched; the wait needs both the
        // attachment rows in the database and the list row to be gone.
        controller().getConversationMgMtUI().deleteMessage(Conversation.getAllConversationList(controller(), false).get(0).getMessages().get(0));
        RecyclerView bubbles = (RecyclerView) history.findViewById(R.id.conversation_activity_listview);
        TestSupport.waitFor(() -> controller().getDaoContainer().modelSession.getAttachmentDao().loadAll().isEmpty() && bubbles.getChildCount() == 0);
    }

    @Test
    public void switchingToWifiFetchesMissingAttachments() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) GFApplication.getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Starts on a connected mobile network, so ONLY_DOWNLOAD_ON_WIFI holds the image back
        // until the touch hint shows.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        HistoryActivity history = receivedBy(AttachmentDownloadSetting.ONLY_DOWNLOAD_ON_WIFI, TestSupport.image("photo.png", Bitmap.CompressFormat.PNG));
        View touch = bubble(history).findViewById(R.id.conversationactivity_listview_element_conversation_bubble_touch_to_download);
        TestSupport.waitFor(() -> touch.getVisibility() == View.VISIBLE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadowed network alone notifies no one; the connectivity broadcast is what
        // lets the app react and fetch the missing image.
        GFApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitThumbnail(bubble(history));
        // the image is here: a tap on its bubble downloads nothing more
        assertFalse(bubble(history).findViewById(R.id.conversationactivity_listview_element_conversation_bubble).hasOnClickListeners());
    }

    @Test
    public void rowReusedForAnImageKeepsNoLongPressOfAText() throws Exception {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        // The text goes first, so position 0 is the text row and position 1 is the image row,
        // which waitSent(convId, 2) checks.
        Users.type(history, "hi");
        sendFromGallery(history, TestSupport.image("one.png", Bitmap.CompressFormat.PNG));
        waitSent(convId, 2);
        RecyclerView bubbles = (RecyclerView) history.findViewById(R.id.conversation_activity_listview);
        TestSupport.waitFor(() -> bubbles.getChildCount() == 2);

        // one row bound to the text, then reused for the image: no "copy" of the text on long press
        ConversationRecyclerAdapter adapter = (ConversationRecyclerAdapter) bubbles.getAdapter();
        // A holder made apart from the list's own rows, so both binds below land on the same
        // views; view type 0 is passed as it is.
        ConversationRecyclerAdapter.ViewHolder row = adapter.createViewHolder(bubbles, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertFalse(row.itemView.findViewById(R.id.conversationactivity_listview_element_conversation_bubble).hasOnLongClickListeners());
    }

    @Test
    public void pictureTakenWithTheCameraIsSent() {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        shadowOf(GFApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        attach(history, R.id.conversation_activity_attachment_dialog_takephoto_linearlayout);
        Intent cameraIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        // Registers one camera with Robolectric's shadow, so the camera screen has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        TakePictureAttachmentActivity camera = Robolectric.buildActivity(TakePictureAttachmentActivity.class, cameraIntent).setup().get();
        CameraPreview preview = (CameraPreview) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder();
        // Robolectric's fake holder creates no surface by itself, so each registered callback is
        // told the surface exists before a picture is taken.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A tap on the preview takes the picture; the screen then finishes at once with the file
        // URI as its result.
        preview.performClick();
        assertTrue(camera.isFinishing());
        String uri = shadowOf(camera).getResultIntent().getStringExtra(TakePictureAttachmentActivity.IMAGE_RETURN_INTENT_KEY);
        // The saved file is a JPEG named IMG_ followed by digits, given as a file: URI.
        assertTrue(uri, uri.matches("file:.*/IMG_\\d+\\.jpg"));
        // Returning that result to the conversation sends the photo as its first message.
        shadowOf(history).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitSent(convId, 1);
    }

    @Test
    public void fullscreenViewerPagesAroundAndSaves() throws Exception {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        HistoryActivity history = Users.openConversation(convId).get();
        sendFromGallery(history, TestSupport.image("one.png", Bitmap.CompressFormat.PNG));
        waitSent(convId, 1);
        sendFromGallery(history, TestSupport.image("two.jpg", Bitmap.CompressFormat.JPEG));
        waitSent(convId, 2);

        RecyclerView bubbles = (RecyclerView) history.findViewById(R.id.conversation_activity_listview);
        TestSupport.waitFor(() -> bubbles.getChildCount() == 2);
        // The first row's thumbnail grid; its one thumbnail opens the viewer.
        AttachmentThumbnailGrid first = (AttachmentThumbnailGrid) bubbles.getChildAt(0).findViewById(R.id.conversationactivity_listview_element_thumbnail_grid);
        TestSupport.waitFor(() -> first.getChildCount() == 1);
        first.getChildAt(0).performClick();
        Intent viewIntent = shadowOf(history).getNextStartedActivity();
        ViewFullscreenImageActivity viewer = Robolectric.buildActivity(ViewFullscreenImageActivity.class, viewIntent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewfullscreenimageactivity_pager);
        // Moves the pager forward twice from the opened image; ViewPager clamps any position past
        // its last page.
        int start = pager.getCurrentItem();
        pager.setCurrentItem(start + 1);
        pager.setCurrentItem(start + 2);
        // Waits until the pager has built page views, so the save has a shown image to write.
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        viewer.findViewById(R.id.viewfullscreenactivity_linearlayout_save).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "Cyphr");
        // Saving writes exactly one file into the Cyphr folder of external storage, and the viewer
        // then finishes.
        TestSupport.waitFor(() -> folder.list() != null && folder.list().length == 1);
        assertTrue(folder.list()[0], folder.list()[0].matches("IMG_[0-9_]+\\.(png|jpg)"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void gifAttachmentShows() throws Exception {
        long convId = Users.conversationWith(Users.meAndOther(false)).getId();
        // a one-frame GIF
        File gif = new File(Environment.getExternalStorageDirectory(), "anim.gif");
        // The external storage folder may not exist yet in the test environment.
        gif.getParentFile().mkdirs();
        byte[] bytes = android.util.Base64.decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=", 0);
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(bytes);
        }
        HistoryActivity history = Users.openConversation(convId).get();
        // Sent by the same gallery route as the still images.
        sendFromGallery(history, gif);
        waitSent(convId, 1);
        View bubble = bubble(history);
        waitThumbnail(bubble);
        AttachmentThumbnailGrid grid = (AttachmentThumbnailGrid) bubble.findViewById(R.id.conversationactivity_listview_element_thumbnail_grid);
        // The thumbnail must hold a drawable, so the GIF was decoded and shown.
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
    }
}
