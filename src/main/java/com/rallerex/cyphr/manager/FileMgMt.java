/*
 * Copies files and resolves Android URIs through the controller's Context. Both copy methods open
 * an input stream and pass it to one shared loop. That loop writes the stream into the destination
 * file and closes both streams even on failure. Two lookups turn a URI into a file-system path or
 * a file extension. The path comes from the MediaStore DATA column for content URIs. The extension
 * comes from the content resolver's MIME type for content URIs and from the URL text otherwise.
 */
package com.rallerex.cyphr.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.rallerex.cyphr.comm.util.MainControllerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMgMt implements FileMgMtComm {
    MainControllerInterface mController;

    public FileMgMt(MainControllerInterface controller) {
        this.mController = controller;
    }

    @Override
    public void copyFile(Uri source, File destination) throws IOException {
        // file: URIs are read straight from their path; every other scheme, such as content:, goes
        // through the content resolver.
        InputStream in = ContentResolver.SCHEME_FILE.equals(source.getScheme())
                ? new FileInputStream(source.getPath())
                : mController.getContext().getContentResolver().openInputStream(source);
        // A null stream from the resolver becomes an IOException that names the URI, so copyStream
        // never gets a null.
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        copyStream(in, destination);
    }

    @Override
    public void copyFile(File source, File destination) throws IOException {
        copyStream(new FileInputStream(source), destination);
    }

    /**
     * Copies in 8 KB chunks and overwrites any existing destination. The nested finally blocks
     * close the output before the input, and they close the input even when the output file cannot
     * be opened.
     */
    private void copyStream(InputStream in, File destination) throws IOException {
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public String getRealPath(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = mController.getContext().getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // If the query returns no rows, the result is null.
                return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            } finally {
                cursor.close();
            }
        }
        // Any non-content URI, such as file:, returns its path part unchanged.
        return uri.getPath();
    }

    @Override
    public String getFileExtensionForUri(Uri uri) {
        String extension;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mController.getContext().getContentResolver().getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        // An empty extension, such as one from a URL with no dot, is reported as null, so callers
        // only need to check for null.
        return extension == null || extension.isEmpty() ? null : extension;
    }
}
