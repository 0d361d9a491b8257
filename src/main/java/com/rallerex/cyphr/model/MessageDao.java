/*
 * Maps Message objects to the MESSAGE SQLite table through greenDAO's AbstractDao, which calls
 * these overrides to bind rows for insert and update and to read rows back from cursors. It stores
 * dates as epoch milliseconds and booleans as 0 or 1 integers. It attaches every loaded Message to
 * the DaoSession so the entity's lazy relations and persistence methods work, and it serves
 * Contact's list of messages with a cached query on SENDER_ID. All thirteen columns are addressed
 * by position, so the order 0 to 12 must agree across Properties, createTable, bindValues (one
 * higher) and the readers.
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
 * DAO for table MESSAGE.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the column's position, Java type, field name, primary-key flag and
         * SQL column name; query conditions such as the one in _queryContact_Messages are built
         * from these.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property TimeStamp = new Property(2, java.util.Date.class, "timeStamp", false, "TIME_STAMP");
        public final static Property SentTimeStamp = new Property(3, java.util.Date.class, "sentTimeStamp", false, "SENT_TIME_STAMP");
        public final static Property Read = new Property(4, Boolean.class, "read", false, "READ");
        public final static Property SyncState = new Property(5, Integer.class, "syncState", false, "SYNC_STATE");
        public final static Property MessageId = new Property(6, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property AppAssignedGuid = new Property(7, String.class, "appAssignedGuid", false, "APP_ASSIGNED_GUID");
        public final static Property AppAssignedHash = new Property(8, String.class, "appAssignedHash", false, "APP_ASSIGNED_HASH");
        public final static Property GenerationNumber = new Property(9, Integer.class, "generationNumber", false, "GENERATION_NUMBER");
        public final static Property Unverified = new Property(10, Boolean.class, "unverified", false, "UNVERIFIED");
        public final static Property ConversationId = new Property(11, Long.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property SenderId = new Property(12, Long.class, "senderId", false, "SENDER_ID");
    };

    /**
     * Null when the one-argument constructor is used, in which case attachEntity leaves messages
     * detached.
     */
    private DaoSession daoSession;

    /**
     * Created on the first call of _queryContact_Messages and reused after that.
     */
    private Query<Message> contact_MessagesQuery;

    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // READ and UNVERIFIED are INTEGER columns holding 0 or 1, and the two time columns hold
        // milliseconds; CONVERSATION_ID and SENDER_ID carry the ids that Message resolves lazily,
        // with no foreign key constraint declared.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TEXT' TEXT ," + // 1: text
                "'TIME_STAMP' INTEGER ," + // 2: timeStamp
                "'SENT_TIME_STAMP' INTEGER ," + // 3: sentTimeStamp
                "'READ' INTEGER ," + // 4: read
                "'SYNC_STATE' INTEGER ," + // 5: syncState
                "'MESSAGE_ID' TEXT ," + // 6: messageId
                "'APP_ASSIGNED_GUID' TEXT ," + // 7: appAssignedGuid
                "'APP_ASSIGNED_HASH' TEXT ," + // 8: appAssignedHash
                "'GENERATION_NUMBER' INTEGER ," + // 9: generationNumber
                "'UNVERIFIED' INTEGER ," + // 10: unverified
                "'CONVERSATION_ID' INTEGER ," + // 11: conversationId
                "'SENDER_ID' INTEGER);"); // 12: senderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes execSQL throw SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Every null field is skipped below, so clearing first makes those positions bind as NULL
        // instead of keeping values from the last entity bound to this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based, one more than the Property index: id at 0 binds at 1,
            // and senderId at 12 binds at 13.
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        java.util.Date timeStamp = entity.getTimeStamp();
        if (timeStamp != null) {
            // getTime gives milliseconds since the epoch, e.g. a Date one minute after the epoch
            // is stored as 60000.
            stmt.bindLong(3, timeStamp.getTime());
        }

        java.util.Date sentTimeStamp = entity.getSentTimeStamp();
        if (sentTimeStamp != null) {
            stmt.bindLong(4, sentTimeStamp.getTime());
        }

        Boolean read = entity.getRead();
        if (read != null) {
            // true is stored as 1 and false as 0; readEntity maps any nonzero value back to true.
            stmt.bindLong(5, read ? 1l: 0l);
        }

        Integer syncState = entity.getSyncState();
        if (syncState != null) {
            stmt.bindLong(6, syncState);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(7, messageId);
        }

        String appAssignedGuid = entity.getAppAssignedGuid();
        if (appAssignedGuid != null) {
            stmt.bindString(8, appAssignedGuid);
        }

        String appAssignedHash = entity.getAppAssignedHash();
        if (appAssignedHash != null) {
            stmt.bindString(9, appAssignedHash);
        }

        Integer generationNumber = entity.getGenerationNumber();
        if (generationNumber != null) {
            stmt.bindLong(10, generationNumber);
        }

        Boolean unverified = entity.getUnverified();
        if (unverified != null) {
            stmt.bindLong(11, unverified ? 1l: 0l);
        }

        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(12, conversationId);
        }

        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(13, senderId);
        }
    }

    @Override
    protected void attachEntity(Message entity) {
        super.attachEntity(entity);
        // Gives the loaded message the session it needs for getConversation, getContact,
        // getAttachments and its own persistence methods.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset + 0 is the _id column; a NULL key reads back as null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Boolean columns are read with getShort and compared with zero, so a stored 2 would also
        // read as true; each column is checked with isNull first because the typed getters cannot
        // return null.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // timeStamp
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // sentTimeStamp
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // read
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncState
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // messageId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // appAssignedGuid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // appAssignedHash
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // generationNumber
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // unverified
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // conversationId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // senderId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing instance, e.g. on refresh, writing null for every NULL column so no
        // old value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimeStamp(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setSentTimeStamp(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setRead(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSyncState(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMessageId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAppAssignedGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAppAssignedHash(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGenerationNumber(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUnverified(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setConversationId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setSenderId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Stores the row id SQLite assigned on insert back into the entity, so it can later be
        // updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write changes back with update.
        return true;
    }

    /** Internal query to resolve the "messages" to-many relationship of Contact. */
    public List<Message> _queryContact_Messages(Long senderId) {
        // Only creation of the shared query is locked; after that every call reuses it.
        synchronized (this) {
            if (contact_MessagesQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // The null only reserves the single parameter in SENDER_ID = ?; senderId replaces
                // it below.
                queryBuilder.where(Properties.SenderId.eq(null));
                contact_MessagesQuery = queryBuilder.build();
            }
        }
        // A per-thread copy of the query, so the parameter set next belongs to the calling thread
        // only.
        Query<Message> query = contact_MessagesQuery.forCurrentThread();
        query.setParameter(0, senderId);
        // Lists every message whose SENDER_ID equals senderId, or an empty list when none do.
        return query.list();
    }

}
