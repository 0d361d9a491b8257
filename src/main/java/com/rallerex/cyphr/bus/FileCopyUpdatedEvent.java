/*
 * Holds one path string, set at construction and returned unchanged by getPath.
 */
package com.rallerex.cyphr.bus;

public class FileCopyUpdatedEvent {

    private final String mPath;

    public FileCopyUpdatedEvent(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

}
