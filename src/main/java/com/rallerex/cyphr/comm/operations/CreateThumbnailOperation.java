/*
 * Makes a small PNG copy of an image. run opens the image URI through the content resolver,
 * decodes it, scales it to the thumbnail width and height from resources, and writes it to the
 * app-private Attachments directory. After that, getThumbnailPath returns the new file's URI. Each
 * failure sets its own message and returns early, leaving the path null.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreateThumbnailOperation extends GFOperation {
    private final String bigImageUri;
    private String thumbnailPath;

    public CreateThumbnailOperation(String bigImageUri) {
        this.bigImageUri = bigImageUri;
    }

    @Override
    public void run() {
        // create thumbnail
        Context context = GFApplication.getInstance();
        Resources r = context.getResources();

        int thumbnailWidth = r.getDimensionPixelSize(R.dimen.thumbnail_width);
        int thumbnailHeight = r.getDimensionPixelSize(R.dimen.thumbnail_height);

        // get a bitmap of the big image
        Uri fullSizeUri = Uri.parse(bigImageUri);
        Bitmap fullSizeBitmap, thumbnaildBitmap;

        try {
            InputStream imageStream = context.getContentResolver().openInputStream(fullSizeUri);
            fullSizeBitmap = BitmapFactory.decodeStream(imageStream);
            // decodeStream returns null for data it cannot decode, and that case is reported as a
            // missing attachment.
            if (fullSizeBitmap == null) {
                setFailure(GFApplication.getInstance().getString(R.string.conversationactivity_attachment_dne));
                return;
            }
            // Scaled to the fixed dimensions without keeping the aspect ratio, so images of
            // another shape are stretched; filtering is off.
            thumbnaildBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, thumbnailWidth, thumbnailHeight, false /* scale filter */);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            setFailure(GFApplication.getInstance().getString(R.string.error_big_image_nf));
            return;
        }

        // save the thumbnail in the attachments directory
        String fileName = fullSizeUri.getLastPathSegment();
        File attachmentDir = context.getDir("Attachments", Context.MODE_PRIVATE);


        File imageFile = new File(attachmentDir, fileName + "_thumb");
        try {
            FileOutputStream bos = new FileOutputStream(imageFile);
            thumbnaildBitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for png */, bos);
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            setFailure(GFApplication.getInstance().getString(R.string.error_cant_save_tb));
            // The scaled bitmap is recycled on both the failure and the success path once it has
            // been written or given up.
            thumbnaildBitmap.recycle();
            return;
        }

        thumbnailPath = Uri.fromFile(imageFile).toString();
        thumbnaildBitmap.recycle();

        setSuccess();
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
