/*
 * Maps Invite objects to the INVITE SQLite table for greenDAO's AbstractDao, which calls these
 * overrides when it inserts, loads, updates or refreshes rows. createTable and dropTable issue the
 * schema statements. bindValues writes an entity's fields into a prepared statement by position,
 * and the two readEntity methods turn a cursor row back into an entity. Every step addresses
 * columns by index only, so the order 0 to 2 must stay the same in Properties, createTable,
 * bindValues (one higher) and the cursor reads.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table INVITE.
 */
public class InviteDao extends AbstractDao<Invite, Long> {

    public static final String TABLENAME = "INVITE";

    /**
     * Properties of entity Invite. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the column position, Java type, field name, primary-key flag and SQL
         * column name; _id is the only key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Timestamp = new Property(1, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property GenerationNumber = new Property(2, Integer.class, "generationNumber", false, "GENERATION_NUMBER");
    };

    public InviteDao(DaoConfig config) {
        super(config);
    }

    public InviteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'INVITE' (...),
        // so running it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'INVITE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TIMESTAMP' INTEGER ," + // 1: timestamp
                "'GENERATION_NUMBER' INTEGER);"); // 2: generationNumber
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INVITE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Invite entity) {
        // The statement is reused and null fields are simply not bound, so clearing first makes
        // them NULL rather than leaving the previous entity's values in place.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Dates are stored as epoch milliseconds; readEntity rebuilds them with new
            // Date(long), so a stored 1000 becomes one second after the epoch.
            stmt.bindLong(2, timestamp.getTime());
        }

        Integer generationNumber = entity.getGenerationNumber();
        if (generationNumber != null) {
            stmt.bindLong(3, generationNumber);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is this entity's first column in the cursor row, so offset + 0 is _id; the isNull
        // check turns a NULL key into null, because the typed getter cannot return null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Invite readEntity(Cursor cursor, int offset) {
        Invite entity = new Invite( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // timestamp
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // generationNumber
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Invite entity, int offset) {
        // Refills an existing instance in place, writing null for every NULL column so no old
        // value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setGenerationNumber(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Invite entity, long rowId) {
        // Receives the row id SQLite assigned on insert and stores it, so the caller's object
        // carries its new key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Invite entity) {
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

}
