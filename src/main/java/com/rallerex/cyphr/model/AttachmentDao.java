/*
 * Maps Attachment objects to rows of the ATTACHMENT table through hooks that the greenDAO base
 * class calls. Properties fixes each field's column index and name. createTable, bindValues and
 * both readEntity methods must use that same order, from id at 0 to serverId at 7, because
 * statements bind by position and cursors are read by offset. Entities that the base class
 * attaches receive the session, so they can delete, update and refresh themselves. A lazily built,
 * shared query returns the attachments of one message id.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table ATTACHMENT.
 */
public class AttachmentDao extends AbstractDao<Attachment, Long> {

    public static final String TABLENAME = "ATTACHMENT";

    /**
     * Properties of entity Attachment. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in SQLite's _id column; the true flag marks it as
         * the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property FileUri = new Property(2, String.class, "fileUri", false, "FILE_URI");
        public final static Property MimeType = new Property(3, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property AppAssignedHash = new Property(4, String.class, "appAssignedHash", false, "APP_ASSIGNED_HASH");
        /**
         * The only field declared with a primitive type, so its column is NOT NULL and it is bound
         * and read without null checks.
         */
        public final static Property MessageId = new Property(5, long.class, "messageId", false, "MESSAGE_ID");
        public final static Property SyncState = new Property(6, Integer.class, "syncState", false, "SYNC_STATE");
        public final static Property ServerId = new Property(7, String.class, "serverId", false, "SERVER_ID");
    };

    private DaoSession daoSession;

    /**
     * Built on first use by _queryMessage_Attachments and reused after that; the lazy build runs
     * under this object's monitor.
     */
    private Query<Attachment> message_AttachmentsQuery;

    public AttachmentDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps the session so that attachEntity can hand it to each entity.
     */
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ATTACHMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GUID' TEXT ," + // 1: guid
                "'FILE_URI' TEXT ," + // 2: fileUri
                "'MIME_TYPE' TEXT ," + // 3: mimeType
                "'APP_ASSIGNED_HASH' TEXT ," + // 4: appAssignedHash
                "'MESSAGE_ID' INTEGER NOT NULL ," + // 5: messageId
                "'SYNC_STATE' INTEGER ," + // 6: syncState
                "'SERVER_ID' TEXT);"); // 7: serverId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ATTACHMENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        // The statement is reused and a null field skips its bind, so without this clear the slot
        // would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indices start at 1, one above the Properties ordinal.
            stmt.bindLong(1, id);
        }

        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }

        String fileUri = entity.getFileUri();
        if (fileUri != null) {
            stmt.bindString(3, fileUri);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }

        String appAssignedHash = entity.getAppAssignedHash();
        if (appAssignedHash != null) {
            stmt.bindString(5, appAssignedHash);
        }
        // Always bound, because messageId is a primitive and cannot be null.
        stmt.bindLong(6, entity.getMessageId());

        Integer syncState = entity.getSyncState();
        if (syncState != null) {
            stmt.bindLong(7, syncState);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(8, serverId);
        }
    }

    @Override
    protected void attachEntity(Attachment entity) {
        // The base class attaches the entity first; then the entity gets this DAO's session, which
        // delete, update and refresh need.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; for example, with offset 3
        // the key is read from cursor column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        // Each field is read at its Properties ordinal plus offset, and SQL NULL becomes a Java
        // null. messageId is the exception and is read directly.
        Attachment entity = new Attachment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // guid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fileUri
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // appAssignedHash
            cursor.getLong(offset + 5), // messageId
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // syncState
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // serverId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Fills an existing object in place, using the same column order and null handling as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileUri(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAppAssignedHash(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessageId(cursor.getLong(offset + 5));
        entity.setSyncState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setServerId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Attachment entity, long rowId) {
        // Copies the SQLite row id into the entity. An insert with a null id gets an id generated
        // by INTEGER PRIMARY KEY, and the object then holds that key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Attachment entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "attachments" to-many relationship of Message. */
    public List<Attachment> _queryMessage_Attachments(Long messageId) {
        // The lazy build is synchronized so that two threads cannot both build and store the
        // query.
        synchronized (this) {
            if (message_AttachmentsQuery == null) {
                QueryBuilder<Attachment> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which each call sets below.
                queryBuilder.where(Properties.MessageId.eq(null));
                message_AttachmentsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy for each thread, so setting the parameter does not race
        // with other threads that use the shared query.
        Query<Attachment> query = message_AttachmentsQuery.forCurrentThread();
        query.setParameter(0, messageId);
        // Returns every attachment whose MESSAGE_ID equals messageId, and an empty list when none
        // match.
        return query.list();
    }

}
