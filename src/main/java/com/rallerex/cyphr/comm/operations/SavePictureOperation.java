package com.rallerex.cyphr.comm.operations;

import android.net.Uri;
import android.os.Environment;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Operation for saving a picture to local storage
 */

public class SavePictureOperation extends GFOperation {

    /** The URI of the new file */
    private Uri contentUri;
    /** The extension of the file */
    private final String extension;
    /** The string path of the file.*/
    private String filePath;

    /**
     * @param fileString The path of the inputted image.
     * @param extension The image type.
     */
    public SavePictureOperation(String fileString, String extension) {
        this.filePath = fileString;
        this.extension = extension;
    }

    /**
     * Copies the picture into the Cyphr folder on external storage.
     */
    @Override
    public void run() {
        // The target is a "Cyphr" folder directly under the external storage root.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                "Cyphr" + File.separator);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            // mkdir creates only the final directory, so the external storage root must already
            // exist. Its result is not checked.
            mediaStorageDir.mkdir();
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name follows IMG_yyyyMMdd_HHmmss.extension with one-second resolution. Two saves in
        // the same second with the same extension get the same name.
        File mediaFile = new File(mediaStorageDir + File.separator + "IMG_" + timeStamp + "."
                + extension);

        File oldfile = new File(filePath);
        try {
            GFApplication.getInstance().getController().getFileMgMt().copyFile(oldfile, mediaFile);
            // contentUri is set only when the copy succeeds and otherwise stays null.
            contentUri = Uri.fromFile(mediaFile);
        } catch (IOException e) {
            this.setFailure(R.string.gfoperation_io_exception);
            e.printStackTrace();
            return;
        }
        this.setSuccess();
    }

    /**
     * @return The file URI of the image.
     */
    public Uri getNewFileUri() {
        return contentUri;
    }
}
