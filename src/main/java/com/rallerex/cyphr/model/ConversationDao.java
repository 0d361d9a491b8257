/*
 * Maps Conversation objects to rows of the CONVERSATION table for greenDAO's AbstractDao. Every
 * column except the key is nullable, so each field is bound only when set and read back as null
 * when its column is NULL. lastUpdate is a Date stored as its millisecond count in an INTEGER
 * column and rebuilt as a new Date on read. Properties, createTable, bindValues and both
 * readEntity methods share one positional column order, from id at 0 to inviteId at 6, and must
 * stay in step.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CONVERSATION.
 */
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared with type Date, but the column holds milliseconds since the epoch; for example,
         * a stored 1000 reads back as one second after the epoch.
         */
        public final static Property LastUpdate = new Property(1, java.util.Date.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property ConversationName = new Property(2, String.class, "conversationName", false, "CONVERSATION_NAME");
        public final static Property UnsentMessageText = new Property(3, String.class, "unsentMessageText", false, "UNSENT_MESSAGE_TEXT");
        /**
         * A Long object, so a conversation with no deletion time stores NULL rather than 0.
         */
        public final static Property DeletionTime = new Property(4, Long.class, "deletionTime", false, "DELETION_TIME");
        /**
         * An Integer that is bound with bindLong, and NULL when unset.
         */
        public final static Property GenerationNumber = new Property(5, Integer.class, "generationNumber", false, "GENERATION_NUMBER");
        /**
         * A nullable Long stored in an INTEGER column with no constraint.
         */
        public final static Property InviteId = new Property(6, Long.class, "inviteId", false, "INVITE_ID");
    };

    private DaoSession daoSession;

    public ConversationDao(DaoConfig config) {
        super(config);
    }

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LAST_UPDATE' INTEGER ," + // 1: lastUpdate
                "'CONVERSATION_NAME' TEXT ," + // 2: conversationName
                "'UNSENT_MESSAGE_TEXT' TEXT ," + // 3: unsentMessageText
                "'DELETION_TIME' INTEGER ," + // 4: deletionTime
                "'GENERATION_NUMBER' INTEGER ," + // 5: generationNumber
                "'INVITE_ID' INTEGER);"); // 6: inviteId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // The statement is reused, so it is cleared first; a field left null then ends up as SQL
        // NULL instead of the previous conversation's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            // getTime gives milliseconds since the epoch, and readEntity reverses this with new
            // Date(long).
            stmt.bindLong(2, lastUpdate.getTime());
        }

        String conversationName = entity.getConversationName();
        if (conversationName != null) {
            stmt.bindString(3, conversationName);
        }

        String unsentMessageText = entity.getUnsentMessageText();
        if (unsentMessageText != null) {
            stmt.bindString(4, unsentMessageText);
        }

        Long deletionTime = entity.getDeletionTime();
        if (deletionTime != null) {
            stmt.bindLong(5, deletionTime);
        }

        Integer generationNumber = entity.getGenerationNumber();
        if (generationNumber != null) {
            // The Integer is widened to long for binding, and SQLite stores both as INTEGER.
            stmt.bindLong(6, generationNumber);
        }

        Long inviteId = entity.getInviteId();
        if (inviteId != null) {
            stmt.bindLong(7, inviteId);
        }
    }

    @Override
    protected void attachEntity(Conversation entity) {
        // After the base class attaches the entity, the entity gets this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of the block at offset; the key is null if the
        // column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Builds a new Conversation from columns offset through offset + 6. lastUpdate is turned
        // back into a Date, and every other NULL becomes a Java null.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // lastUpdate
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // conversationName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // unsentMessageText
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // deletionTime
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // generationNumber
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // inviteId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // A new Date is built from the stored milliseconds, or null is used when the column is
        // NULL.
        entity.setLastUpdate(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setConversationName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUnsentMessageText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeletionTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGenerationNumber(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // The remaining fields are read with the same null handling as the constructor form.
        entity.setInviteId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Copies the SQLite row id into the entity after an insert and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Conversation entity) {
        // A null entity gives a null key.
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

}
