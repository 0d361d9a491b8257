package com.rallerex.cyphr.comm.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.FileMgMtComm;
import com.rallerex.cyphr.model.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Prepares the attachment for sending
 */
public class PrepareAttachmentForSendOperation extends GFOperation {

    /**
     * Images with more pixels than this (30,000,000) are downsampled before re-encoding.
     */
    private static final int MAX_PIXEL_COUNT = 30000000;

    private final String sourceUri;

    /* file provisioning helpers */
    private final String attachmentGuid;
    private String mimeType;
    private String resultFilePath;
    private boolean deleteTempFile;

    /**
     * Prepares the file if it exists.
     *
     * @param uri The URI of the file.
     * @param guid The GUID of the file.
     * @param type The type of file.
     * @param deleteTempFile Whether or not to delete the "temp" file.
     */
    public PrepareAttachmentForSendOperation(String uri, String guid, String type, boolean deleteTempFile) {
        this.sourceUri = uri;
        this.attachmentGuid = guid;
        this.mimeType = type;
        this.deleteTempFile = deleteTempFile;
    }

    @Override
    public void run() {
        GFLog.log("GooglePhotoIssue","sourceUri:"+sourceUri);
        Uri sourceUri = Uri.parse(this.sourceUri);

        FileMgMtComm fileMgtComm = GFApplication.getInstance().getController().getFileMgMt();
        Resources res = GFApplication.getInstance().getResources();
        String fileName = this.attachmentGuid;

        /* only PNG, JPEG and GIF images are accepted */
        String extension = fileMgtComm.getFileExtensionForUri(sourceUri);
        // Accepted when the type contains one of these substrings, and null is rejected. The exact
        // "image/gif" and "image/png" checks below pick the path, so any other accepted type is
        // re-encoded as JPEG.
        if (mimeType == null || (
                        !mimeType.contains("png") &&
                        !mimeType.contains("jpeg") &&
                        !mimeType.contains("jpg") &&
                        !mimeType.contains("gif") )) {
            setFailure(res.getString(R.string.conversationactivity_attachment_invalid_type));
            return;
        } else {
            GFLog.log("###########",mimeType);
        }

        // The output name is the GUID plus the extension of the source URI, or just the GUID when
        // there is none.
        if (extension != null) {
            fileName = fileName + "." + extension;
        }

        File tempData = GFApplication.getInstance().getDir("SentAttachments", Context.MODE_PRIVATE);
        File file = new File(tempData, fileName);
        try {
            // skip GIFs, just need to copy the GIF file and return it
            if ("image/gif".equals(mimeType)) {

                String realPath = null;

                // content URIs are resolved to a file path through the media store
                if ("file".equals(sourceUri.getScheme())) {
                    realPath = sourceUri.getPath();
                } else {
                    // Non-file URIs are resolved to a file path through the MediaStore DATA
                    // column.
                    realPath = getRealPathFromContentSchemeURI(sourceUri);
                }

                File sourceFile = new File(realPath);
                copyFile(sourceFile, file);
            } else {
                ContentResolver resolver = GFApplication.getInstance().getContentResolver();
                InputStream is = resolver.openInputStream(sourceUri);

                // first decode the bounds of the image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close(); // the stream is reopened below for the actual decode

                // downsample images that have more than MAX_PIXEL_COUNT pixels
                int pxCount = options.outHeight * options.outWidth;
                // The product is an int. For example, 6000x5000 is exactly 30,000,000, which is
                // not above the limit, so the image is decoded at full size.
                if (pxCount > MAX_PIXEL_COUNT) {
                    // number of times the bitmap is larger than our threshold
                    double factor = (double) pxCount / (double) MAX_PIXEL_COUNT;
                    // smallest power of two, at least 2, that is not below the per-side factor
                    int reducedFactor = (int)Math.ceil(Math.sqrt(factor));
                    // Example: 8000x6000 = 48,000,000 gives a factor of 1.6 and ceil(sqrt) = 2, so
                    // the sample size is 2 and the result is 4000x3000. 20000x15000 gives a factor
                    // of 10 and ceil(sqrt) = 4, so the sample size is 4.
                    int sampleSize = 2;
                    while (sampleSize < reducedFactor) {
                        sampleSize *= 2;
                    }
                    // This is always a power of two and at least 2 once the threshold is exceeded.
                    options.inSampleSize = sampleSize;
                }

                // now get the bitmap
                // need to reopen the inputData inputStream now that we've used it
                options.inJustDecodeBounds = false;
                is = resolver.openInputStream(sourceUri);
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();

                FileOutputStream fops = new FileOutputStream(file);
                // if PNG type, recompress the Bitmap into a PNG file.
                if ("image/png".equals(mimeType)) {
                    // The quality value of 70 only affects JPEG. Bitmap.compress ignores it for
                    // lossless PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, fops);
                } else {
                    /* in all other cases (except GIF) we want to transcode to JPEG */
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fops);
                }

                // save off Android known ExifTag information
                ExifInterface exifInterface = new ExifInterface(file.getPath());
                // Bitmap.compress writes no EXIF, so the source rotation is written back as an
                // orientation tag on the new file. Before Android 11 only JPEG can save EXIF.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifRotationFlagFromRotation(
                        Attachment.getImageRotationFromUri(sourceUri))));
                if (!"image/png".equals(mimeType) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    exifInterface.saveAttributes();
                }

                GFLog.log(">>>>> after compression " + file.length());

                bitmap.recycle();
                fops.flush();
                fops.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setFailure(res.getString(R.string.conversationactivity_attachment_dne));
            return;
        }

        /* we're done with the raw attachment file, let's delete it */
        if (deleteTempFile) {
            // Reached only after the copy or re-encode succeeded, because the catch returns
            // earlier. The URI path is used directly.
            File f = new File(sourceUri.getPath());
            f.delete();
        }

        // Set before the checks below, so getNewPath is non-null even when they fail.
        resultFilePath = Uri.fromFile(file).toString();

        /* final validity checks */
        if (!file.exists()) {
            setFailure(res.getString(R.string.conversationactivity_attachment_dne));
        } else if (file.length() > (10 * 1024 * 1024)) {
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. It is checked on the output file
            // after compression, not on the source.
            setFailure(res.getString(R.string.conversationactivity_attachment_too_large));
        } else if (!mimeType.contains("image")) {
            setFailure(res.getString(R.string.conversationactivity_attachment_invalid_type));
        } else{
            if (resultFilePath != null) {
                setSuccess();
            }
            GFLog.log("sendMessage", "att copied to: " + resultFilePath);
        }
        return;
    }

    //copy file from src to target, for gif
    private void copyFile(File src, File target) throws IOException {
        // A missing source copies nothing, and the file.exists check in run then reports the
        // failure.
        if (src.exists()) {
            FileInputStream fis = new FileInputStream(src);
            FileChannel source = fis.getChannel();
            FileOutputStream fos = new FileOutputStream(target);
            FileChannel destination = fos.getChannel();
            if (destination != null && source != null) {
                // Copies the whole source, from position 0 through source.size().
                destination.transferFrom(source, 0, source.size());
            }

            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    private String getRealPathFromContentSchemeURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = GFApplication.getInstance().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Returns the DATA column of the first matching row.
        cursor.moveToFirst();

        String realPath = cursor.getString(column_index);
        cursor.close();
        return realPath;
    }

    /**
     * Maps degrees to EXIF orientation values: 90 to 6, 180 to 3, 270 to 8. Any other angle is
     * ORIENTATION_NORMAL.
     */
    private int getExifRotationFlagFromRotation(int rotation) {
        if (rotation == 90) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        } else if (rotation == 180) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        } else if (rotation == 270) {
            return ExifInterface.ORIENTATION_ROTATE_270;
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Returns the result file path.
     */
    public String getNewPath() {
        return resultFilePath;
    }
}
