/*
 * Saves the body of a received attachment block as a file in the app-private "Attachments"
 * directory, named by the block's app-assigned GUID. run reads the header first, then saves, and
 * sets success or failure. The getters expose the header's type, the GUID and the saved file's
 * URI. A null block fails without touching storage.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.net.Uri;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.util.GFApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Parses the inputted Attachment
 */

public class ParseAttachmentOperation extends GFOperation {
    /* Initializers */
    private final GenericBlockProto.AttachmentBlock attachmentBlock;

    /* data location stuff */
    private String attachmentPath;

    /**
     * Null until run reads it from a non-null block, so getMimeType depends on run having been
     * called.
     */
    private GenericBlockProto.ContentHeader contentHeader;

    public ParseAttachmentOperation(GenericBlockProto.AttachmentBlock attachmentBlock) {
        this.attachmentBlock = attachmentBlock;
    }


    @Override
    /**
     * Saves the attachment body to a file.
     */
    public void run() {
        if (attachmentBlock == null) {
            setFailure(R.string.wrong_envelope_type);
        } else {
            // Read before saving, so getMimeType also works when the save then fails.
            contentHeader = attachmentBlock.getHeader();

            if ( !saveDataToFile() ) {
                // Something went wrong when saving to file, failure
                setFailure(R.string.attachment_wasnt_saved);
            } else {
                // Successfully saved the File
                this.setSuccess();
            }
        }
    }

    private boolean saveDataToFile() {
        boolean result = false;

        // getDir creates the directory when it is absent.
        File tempData = GFApplication.getInstance().getDir("Attachments", Context.MODE_PRIVATE);
        String fileName = attachmentBlock.getAppAssignedGuid();

        File file = new File(tempData, fileName);

        try {
            String basePath = tempData.getCanonicalPath() + File.separator;
            // Keeps the file inside the directory: a GUID such as "../x" resolves outside it, and
            // an empty GUID resolves to the directory itself, whose canonical path lacks the
            // trailing separator; both return false.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return result;
            }
            // An existing file with the same GUID is overwritten.
            FileOutputStream fos = new FileOutputStream(file);
            attachmentBlock.getBody().writeTo(fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        // Set only after the whole body was written, so a failed save leaves it null.
        attachmentPath = Uri.fromFile(file).toString();

        result = true;
        return result;
    }

    /**
     * Gets the type of Mime
     */
    public String getMimeType() {
        return contentHeader.getType();
    }

    /**
     * Gets the attachment GUID
     */
    public String getAppAssignedGuid() {
        return attachmentBlock.getAppAssignedGuid();
    }

    /**
     * Gets the path of the attachment
     */
    public String getAttachmentPath() {
        // Null unless saveDataToFile succeeded.
        return attachmentPath;
    }
}
