/*
 * Shows a picked image full screen and lets the user send or discard it, returning the choice as
 * the activity result. Intent extras supply the image URI, MIME type and a copy-in-advance flag.
 * Each resume either starts PrepareBitmapTask at once or, when the flag is set, hands the URI to
 * the controller and waits for a FileCopyUpdatedEvent on the bus, whose path replaces the URI
 * before decoding. The task decodes GIFs into a GifDrawable and other images into a bitmap
 * downsampled to the screen and rotated as needed. The prepareBitmapTask and paused fields
 * coordinate it with onPause, so bitmaps are recycled only when no decode holds them.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.FileCopyUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

public class GalleryAttachmentFullScreenPreviewActivity extends GFActivity {

    /**
     * Result extra holding the URI string to send; after a file copy this is the copied path from
     * the event, not the original URI.
     */
    public static final String IMAGE_RETURN_INTENT_KEY        = "ChosenImageFilename";
    /**
     * Used both to read the MIME type from the starting intent and to return it with a send
     * result; the same holds for the URI and copy-in-advance keys below.
     */
    public static final String GALLERY_ATTACHMENT_ACTIVITY_IMAGE_MIME_TYPE =
            "GalleryAttachmentFullScreenPreviewActivityImageMimeType";
    private static      String TAG                            =
            "GalleryAttachmentFullScreenPreviewActivity";
    public static String GALLERY_ATTACHMENT_ACTIVITY_IMAGE_URI =
            "GalleryAttachmentFullScreenPreviewActivityImageUri";
    public static String GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE =
            "GalleryAttachmentFullScreenPreviewActivityCopyInAdvance";
    /**
      * Full-screen image preview.
      */
    private ImageView previewImageView;
    /**
      * Layout of the discard button.
      */
    private LinearLayout discardLinLayout;
    /**
      * Layout of the send button.
      */
    private LinearLayout sendLinLayout;
    /**
      * Image bitmap.
      */
    private Bitmap previewBitmap;
    /**
     * Set instead of previewBitmap when the MIME type is exactly image/gif; recyclePreviewBitmap
     * never releases it.
     */
    private GifDrawable previewGif;
    /**
     * Unrotated decode, kept only when a rotation is applied, so that recyclePreviewBitmap can
     * free it along with the rotated copy.
     */
    private Bitmap intermediate;
    /**
      * Uri of the preview image.
      */
    private Uri previewImageUri;

    /**
     * Only an exact image/gif match selects the GIF path; the value is returned unchanged on send.
     */
    private String mimeType;
    /**
     * When true, decoding waits for a FileCopyUpdatedEvent and the rotation lookup is skipped.
     */
    private boolean copyFileInAdvance;
    /**
     * Screen size in pixels from onCreate, passed as the requested size for downsampling.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * The decode task still running, or null. Its bitmaps are left to it until onPostExecute.
     */
    private PrepareBitmapTask prepareBitmapTask;
    /**
     * Set in onPause and cleared in onResume; a finishing task checks it to discard its result
     * rather than show it.
     */
    private boolean paused;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate layout and set appropriate variables.
        setContentView(R.layout.activity_galleryfullscreenpreview);
        setGeneralActionBar();
        setGFActionBar(getString(R.string.galleryattachment_title));
        Point displayDim = new Point();
        getWindowManager().getDefaultDisplay().getSize(displayDim);
        displayWidth = displayDim.x;
        displayHeight = displayDim.y;
        GFLog.log(TAG, "displayWidth, displayHeight=" + String.valueOf(displayWidth) + ","
                       + String.valueOf(displayHeight));

        // Read the intent extras.
        previewImageUri = Uri.parse(getIntent().getExtras().getString
                (GALLERY_ATTACHMENT_ACTIVITY_IMAGE_URI));
        // A missing MIME extra leaves mimeType null, which takes the bitmap path.
        mimeType = getIntent().getExtras().getString
                (GALLERY_ATTACHMENT_ACTIVITY_IMAGE_MIME_TYPE);
        copyFileInAdvance = getIntent().getExtras().getBoolean
                (GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE, false);

        previewImageView = (ImageView) findViewById(R.id.galleryfullscreenpreview_imageview);
        discardLinLayout = (LinearLayout) findViewById(
                R.id.gallerypreview_activity_linearlayout_cancel);
        discardLinLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discard returns a cancel result with no data; bitmaps are freed before
                    // finishing unless a decode is still running.
                    setResult(RESULT_CANCELED);
                    recyclePreviewBitmap();
                    GFApplication.getInstance().setBackground(false);
                    finish();
                }
            });

        sendLinLayout = (LinearLayout) findViewById(R.id.gallerypreview_activity_linearlayout_send);
        sendLinLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // previewImageUri may by now be the copied path set by onFileCopyUpdate.
                    intent.putExtra(IMAGE_RETURN_INTENT_KEY, previewImageUri.toString());
                    intent.putExtra(GALLERY_ATTACHMENT_ACTIVITY_COPY_IN_ADVANCE, copyFileInAdvance);
                    intent.putExtra(GALLERY_ATTACHMENT_ACTIVITY_IMAGE_MIME_TYPE, mimeType);
                    setResult(RESULT_OK, intent);
                    recyclePreviewBitmap();
                    GFApplication.getInstance().setBackground(false);
                    finish();
                }
            });

    }

    /**
     * onPause recycles the bitmap, so every resume must decode it again, either straight away or
     * after the file copy finishes, unless a decode is still running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        GFApplication.getInstance().getController().getBus().register(this);
        // With copy-in-advance, each resume asks the controller to save the file again and starts
        // no task here; decoding begins in onFileCopyUpdate.
        if (copyFileInAdvance) {
            GFLog.log("GoogleD","copying file started");
            // The resolved type is only logged; mimeType is left unchanged.
            String mime = getContentResolver().getType(previewImageUri);
            GFLog.log("GoogleD","mime: " + mime);
            getController().getConversationMgMtUI()
                           .saveGoogleDriveFileForPreviewInJellyBeanWorkaround(previewImageUri.toString());
        } else if (prepareBitmapTask == null) {
            prepareBitmapTask = (PrepareBitmapTask) new PrepareBitmapTask().execute();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering means copy events posted while paused are not handled here.
        GFApplication.getInstance().getController().getBus().unregister(this);
        paused = true;
        // Frees the bitmaps unless a task is running; that task sees paused and frees them itself
        // in onPostExecute.
        recyclePreviewBitmap();
    }

    @Subscribe
    public void onFileCopyUpdate(FileCopyUpdatedEvent event) {
        GFLog.log("GoogleD","broadcast received");
        GFLog.log("GoogleD","new file uri: " + event.getPath());

        // Events without a path are ignored, and the preview stays empty.
        if (event.getPath() != null) {
            // The new URI is used both for decoding and for the send result.
            previewImageUri = Uri.parse(event.getPath());
            if (prepareBitmapTask == null) {
                prepareBitmapTask = (PrepareBitmapTask) new PrepareBitmapTask().execute();
            }
        }
    }

    private class PrepareBitmapTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs off the UI thread and writes its result into previewGif or previewBitmap instead of
         * returning it. On a FileNotFoundException or IOException the stack trace is printed, the
         * field keeps whatever it held, and onPostExecute still runs.
         */
        protected Void doInBackground(Void... voids) {
            try {
                GFLog.log("GoogleD", "PrepareBitmapTask started");
                // GIFs skip downsampling and rotation; the whole stream is handed to GifDrawable.
                if ("image/gif".equals(mimeType)) {
                    InputStream sourceIs = getContentResolver().openInputStream(previewImageUri);
                    BufferedInputStream bis = new BufferedInputStream(sourceIs);
                    previewGif = new GifDrawable(bis);
                } else {
                    previewBitmap = decodeSampledBitmapUri(previewImageUri,
                        displayWidth, displayHeight);
                    if (previewBitmap != null) GFLog.log(TAG, "previewBitmap width, height: " +
                        String.valueOf(previewBitmap.getWidth()) + "," +
                        String.valueOf(previewBitmap.getHeight()));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            GFLog.log("GoogleD", "PrepareBitmapTask onPostExecute");
            super.onPostExecute(result);
            // Cleared first, because recyclePreviewBitmap returns early while a task is set and
            // would otherwise free nothing.
            prepareBitmapTask = null;
            // paused before the decode was shown: its bitmaps are recycled now, not shown
            if (paused) {
                recyclePreviewBitmap();
                return;
            }
            // Uses the same MIME test as doInBackground, so the field written there is the one
            // shown.
            if ("image/gif".equals(mimeType)) {
                previewImageView.setImageDrawable(previewGif);
            } else {
                previewImageView.setImageBitmap(previewBitmap);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels like the discard button, freeing bitmaps unless a decode is running.
        setResult(RESULT_CANCELED);
        recyclePreviewBitmap();
        super.onBackPressed();
    }

    /**
     * Only the bitmaps are recycled, not the GIF drawable, and not while a decode still uses them.
     */
    private void recyclePreviewBitmap() {
        if (prepareBitmapTask != null) return;
        // The view is cleared before recycling so that it never draws a recycled bitmap.
        previewImageView.setImageBitmap(null);
        if (previewBitmap != null) previewBitmap.recycle();
        if (intermediate != null) intermediate.recycle();
    }

    /**
     * Set up full screen bitmap decoding.
     *
     * @param uri          Uri of the bitmap.
     * @param reqWidth     Width to display.
     * @param reqHeight    Height to display.
     * @return Bitmap of specified image.
     * @throws IOException
     */
    public Bitmap decodeSampledBitmapUri(final Uri uri, final int reqWidth, final int reqHeight) throws IOException {
        // The stream is opened twice, first for dimensions only and then for pixels, because the
        // first read consumes it.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
        // outHeight.
        InputStream stream = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();

        // Calculate inSampleSize.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set.
        options.inJustDecodeBounds = false;

        // Rotation is read from previewImageUri, not the uri parameter; the two match in the call
        // from doInBackground. Copied files are never rotated.
        int rotationAngle = copyFileInAdvance ?
                0 : Attachment.getImageRotationFromUri(previewImageUri);

        Bitmap retBmp;
        if (rotationAngle != 0) {
            // need to rotate
            stream = getContentResolver().openInputStream(uri);
            // Stored in the field rather than a local so it can be recycled later.
            intermediate = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // A failed decode yields null. Otherwise a filtered, rotated copy is made; for
            // example, a 90-degree turn of a 2000x1500 decode gives 1500x2000.
            retBmp = intermediate == null ? null : Bitmap.createBitmap(intermediate, 0, 0, intermediate.getWidth(),
                    intermediate.getHeight(), matrix, true);
        } else {
            stream = getContentResolver().openInputStream(uri);
            retBmp = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        }
        // May be null when decoding fails.
        return retBmp;
    }

    /**
     * Calculate inSampleSize if necessary.
     *
     * @param options      BitmapFactory decoding option.
     * @param reqWidth     Width to display.
     * @param reqHeight    Height to display.
     * @return inSampleSize.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image.
        final int height = options.outHeight;
        final int width  = options.outWidth;
        // Stays 1 when the image already fits, including when the bounds pass reported no positive
        // size.
        int inSampleSize = 1;
        final int largerDimension  = Math.max(height, width);
        // Comparing the image's larger side with the screen's smaller side gives the same result
        // in either screen orientation.
        final int smallerDimension = Math.min(reqWidth, reqHeight);

        // Example: a 4000x3000 image on a 1080x1920 screen compares 4000 with 1080. Dividing by 1
        // and 2 gives 4000 and 2000, both above 1080; dividing by 4 gives 1000, which fits, so the
        // result is 4.
        if (largerDimension > smallerDimension) {
            // Double inSampleSize until the larger image dimension fits within
            // the smaller screen dimension.
            while ((largerDimension / inSampleSize) > smallerDimension) {
                inSampleSize *= 2;
            }
        }
        GFLog.log(TAG, String.valueOf(inSampleSize));
        return inSampleSize;
    }

}
