/*
 * Maps Contact objects to rows of the CONTACT table for greenDAO's AbstractDao. Properties,
 * createTable, bindValues and both readEntity methods share one column order, from id at 0 to
 * currentKeyId at 6. They must stay aligned because binding and reading are positional. syncState
 * and currentKeyId are primitives, so their columns are NOT NULL and they are always bound and
 * read without null checks; the other fields may be null. Entities that the base class attaches
 * receive this DAO's session through __setDaoSession.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CONTACT.
 */
public class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property AccountId = new Property(2, String.class, "accountId", false, "ACCOUNT_ID");
        /**
         * Declared as a plain int, unlike Attachment's nullable sync state, so every contact row
         * carries a value.
         */
        public final static Property SyncState = new Property(3, int.class, "syncState", false, "SYNC_STATE");
        public final static Property DisplayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property LocalDisplayName = new Property(5, String.class, "localDisplayName", false, "LOCAL_DISPLAY_NAME");
        /**
         * A primitive long, so the column is NOT NULL and a value is always written.
         */
        public final static Property CurrentKeyId = new Property(6, long.class, "currentKeyId", false, "CURRENT_KEY_ID");
    };

    private DaoSession daoSession;

    public ContactDao(DaoConfig config) {
        super(config);
    }

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_NAME' TEXT ," + // 1: userName
                "'ACCOUNT_ID' TEXT ," + // 2: accountId
                "'SYNC_STATE' INTEGER NOT NULL ," + // 3: syncState
                "'DISPLAY_NAME' TEXT ," + // 4: displayName
                "'LOCAL_DISPLAY_NAME' TEXT ," + // 5: localDisplayName
                "'CURRENT_KEY_ID' INTEGER NOT NULL);"); // 6: currentKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Nullable fields skip their bind, so without this clear a reused statement would keep the
        // previous contact's value in those slots.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Statement indices are the Properties ordinal plus one.
            stmt.bindLong(1, id);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }

        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(3, accountId);
        }
        // Bound without a check because the getter returns a primitive; index 4 corresponds to
        // ordinal 3.
        stmt.bindLong(4, entity.getSyncState());

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(5, displayName);
        }

        String localDisplayName = entity.getLocalDisplayName();
        if (localDisplayName != null) {
            stmt.bindString(6, localDisplayName);
        }
        // currentKeyId is also bound without a check, in the last slot, index 7.
        stmt.bindLong(7, entity.getCurrentKeyId());
    }

    @Override
    protected void attachEntity(Contact entity) {
        super.attachEntity(entity);
        // The session is handed over only after the base class has attached the entity.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block, which starts at offset; the
        // key is null if the row has no id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Builds a new Contact from columns offset through offset + 6. Columns 3 and 6 are read
        // without null checks because the table declares them NOT NULL.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // accountId
            cursor.getInt(offset + 3), // syncState
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // displayName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // localDisplayName
            cursor.getLong(offset + 6) // currentKeyId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Overwrites every field of an existing Contact from the same columns as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAccountId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSyncState(cursor.getInt(offset + 3));
        entity.setDisplayName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocalDisplayName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCurrentKeyId(cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // After an insert, the generated row id is written back into the entity and returned as
        // the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Contact entity) {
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
