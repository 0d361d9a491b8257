/*
 * Holds one attachment row: its file URI, MIME type, hash, owning message id, sync state and
 * server id. AttachmentDao maps the row to the ATTACHMENT table and calls __setDaoSession when it
 * attaches the entity. Only after that call can delete, update and refresh run, because each of
 * them goes through the stored DAO. The sync state is stored as an integer ordinal and exposed as
 * a SyncState enum. A static helper reads how far an image at a URI is rotated, from MediaStore or
 * from EXIF.
 */
package com.rallerex.cyphr.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.rallerex.cyphr.comm.util.GFApplication;

import de.greenrobot.dao.DaoException;

import java.io.IOException;

public class Attachment {

    private Long id;
    private String guid;
    private String fileUri;
    private String mimeType;
    private String appAssignedHash;
    /**
     * This is a primitive, so it is never null, and the table column is NOT NULL to match.
     */
    private long messageId;
    /**
     * Holds a SyncState ordinal. getSyncStateEnum needs it set, because unboxing a null throws.
     */
    private Integer syncState;
    private String serverId;

    /**
     * Transient, so the session is left out when the entity is serialised.
     */
    private transient DaoSession daoSession;

    private transient AttachmentDao myDao;

    public Attachment() {
    }

    public Attachment(Long id, String guid, String fileUri, String mimeType, String appAssignedHash, long messageId, Integer syncState, String serverId) {
        this.id = id;
        this.guid = guid;
        this.fileUri = fileUri;
        this.mimeType = mimeType;
        this.appAssignedHash = appAssignedHash;
        this.messageId = messageId;
        this.syncState = syncState;
        this.serverId = serverId;
    }

    /**
     * A null session detaches the entity; after that, delete, update and refresh throw
     * DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getAppAssignedHash() {
        return appAssignedHash;
    }

    public void setAppAssignedHash(String appAssignedHash) {
        this.appAssignedHash = appAssignedHash;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public Integer getSyncState() {
        return syncState;
    }

    public void setSyncState(Integer syncState) {
        this.syncState = syncState;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public SyncState getSyncStateEnum() {
        // Maps the stored ordinal back by position; for example, 0 gives the first declared
        // constant. An out-of-range value throws ArrayIndexOutOfBoundsException.
        return SyncState.values()[getSyncState()];
    }

    public void setSyncStateEnum(SyncState state) {
        // Stores the constant's position, so the declaration order of SyncState is part of the
        // saved data.
        setSyncState(state.ordinal());
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) stored for the image: the MediaStore
     * orientation for "content" URIs, the EXIF orientation tag otherwise.
     */
    public static int getImageRotationFromUri(Uri imageUri) throws IOException {
        // For content URIs, the MediaStore orientation column is queried, and it already holds
        // degrees.
        if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
            int rotation = 0;
            Cursor c = GFApplication.getInstance().getContentResolver().query(imageUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            // A null cursor or a result with no rows leaves the rotation at 0.
            if (c != null) {
                if (c.moveToFirst()) {
                    rotation = c.getInt(0);
                }
                c.close();
            }
            return rotation;
        }
        // Other URIs are read as file paths, and their EXIF orientation tag is mapped to degrees.
        ExifInterface exif = new ExifInterface(imageUri.getPath());
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        // Any other tag value, including normal, the mirrored ones and a missing tag, gives 0.
        return 0;
    }
    // KEEP METHODS END

}
