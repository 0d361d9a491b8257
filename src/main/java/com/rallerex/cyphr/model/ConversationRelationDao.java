/*
 * Maps ConversationRelation objects to the three-column CONVERSATION_RELATION table for greenDAO's
 * AbstractDao. Properties, createTable, bindValues and both readEntity methods share the order id,
 * contactID, conversationId, at positions 0 to 2. Unlike the other DAOs here, it keeps no session
 * and does not override attachEntity, because the entity has no session setter.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CONVERSATION_RELATION.
 */
public class ConversationRelationDao extends AbstractDao<ConversationRelation, Long> {

    public static final String TABLENAME = "CONVERSATION_RELATION";

    /**
     * Properties of entity ConversationRelation. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The field name contactID maps to the column CONTACT_ID, and the table declares no
         * foreign key constraint on it.
         */
        public final static Property ContactID = new Property(1, Long.class, "contactID", false, "CONTACT_ID");
        public final static Property ConversationId = new Property(2, Long.class, "conversationId", false, "CONVERSATION_ID");
    };

    public ConversationRelationDao(DaoConfig config) {
        super(config);
    }

    public ConversationRelationDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; no field keeps it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both link columns are nullable INTEGERs with no uniqueness constraint, so the table
        // accepts duplicate contact and conversation pairs.
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION_RELATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CONTACT_ID' INTEGER ," + // 1: contactID
                "'CONVERSATION_ID' INTEGER);"); // 2: conversationId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION_RELATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ConversationRelation entity) {
        // Cleared so that a null link field is written as NULL rather than the value bound before
        // it.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // The index is the Properties ordinal plus one.
            stmt.bindLong(1, id);
        }

        Long contactID = entity.getContactID();
        if (contactID != null) {
            stmt.bindLong(2, contactID);
        }

        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(3, conversationId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id at offset, or null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ConversationRelation readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset + 2 into a new entity and keeps NULLs as null.
        ConversationRelation entity = new ConversationRelation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // contactID
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // conversationId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ConversationRelation entity, int offset) {
        // Reads the same columns, written into an existing object in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setConversationId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(ConversationRelation entity, long rowId) {
        // Stores the generated row id in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ConversationRelation entity) {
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
