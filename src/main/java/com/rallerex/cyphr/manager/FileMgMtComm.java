package com.rallerex.cyphr.manager;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * File helpers. Both copy overloads write the source contents into the destination and pass any
 * IOException to the caller. The path and extension lookups work from a Uri.
 */
public interface FileMgMtComm {
    /**
     * Copies contents of file with Uri source to destination File object
     *
     * @param source        the file with Uri to be copied
     * @param destination   the destination file for the copied data
     */
    void copyFile(Uri source, File destination) throws IOException;

    /**
     * Copies contents of source file to destination file
     *
     * @param source        the source file to be copied
     * @param destination   the destination file
     */
    void copyFile(File source, File destination) throws IOException;

    /**
     * Returns the real file system path of a given uri
     *
     * @param uri       the uri to be checked
     * @return          filepath of uri
     */
    String getRealPath(Uri uri);

    /**
     * Returns the file extension of a given uri
     *
     * @param uri       the uri to be checked
     * @return          file extension of uri
     */
    String getFileExtensionForUri(Uri uri);

}
