/*
 * Three attachment-download choices, with a mapping from stored integers 0 to 2.
 */
package com.rallerex.cyphr.model;

public enum AttachmentDownloadSetting {
    ALWAYS_DOWNLOAD, ONLY_DOWNLOAD_ON_WIFI, NEVER_DOWNLOAD;

    public static AttachmentDownloadSetting fromInteger(int x) {
        switch (x) {
            case 0:
                return ALWAYS_DOWNLOAD;
            case 1:
                return ONLY_DOWNLOAD_ON_WIFI;
            case 2:
                return NEVER_DOWNLOAD;
        }
        // Any other integer, such as 3 or -1, yields null.
        return null;
    }
}
