/*
 * Maps Keypair objects to the KEYPAIR SQLite table through greenDAO's AbstractDao, which drives
 * these overrides on insert, load, update and refresh. It attaches each loaded Keypair to the
 * DaoSession so the entity's own delete, update and refresh work. Two lookups list the key pairs
 * of one user or one contact by USER_ID or CONTACT_ID; each builds its query once, caches it and
 * rebinds only the parameter per call. Column positions 0 to 7 must agree across Properties,
 * createTable, bindValues and both readEntity methods.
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
 * DAO for table KEYPAIR.
 */
public class KeypairDao extends AbstractDao<Keypair, Long> {

    public static final String TABLENAME = "KEYPAIR";

    /**
     * Properties of entity Keypair. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PublicKey = new Property(1, String.class, "publicKey", false, "PUBLIC_KEY");
        public final static Property PrivateKey = new Property(2, String.class, "privateKey", false, "PRIVATE_KEY");
        public final static Property EncryptedPrivateKey = new Property(3, byte[].class, "encryptedPrivateKey", false, "ENCRYPTED_PRIVATE_KEY");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property SyncState = new Property(5, Integer.class, "syncState", false, "SYNC_STATE");
        public final static Property UserId = new Property(6, Long.class, "userId", false, "USER_ID");
        public final static Property ContactId = new Property(7, Long.class, "contactId", false, "CONTACT_ID");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and attachEntity hands null to each entity, leaving it detached.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use and then reused; creation is guarded by synchronized (this).
     */
    private Query<Keypair> user_KeysQuery;
    private Query<Keypair> contact_KeysQuery;

    public KeypairDao(DaoConfig config) {
        super(config);
    }

    public KeypairDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The private key has a TEXT column and a separate BLOB column for its encrypted form;
        // USER_ID and CONTACT_ID are plain INTEGER columns with no foreign key constraint
        // declared.
        db.execSQL("CREATE TABLE " + constraint + "'KEYPAIR' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PUBLIC_KEY' TEXT ," + // 1: publicKey
                "'PRIVATE_KEY' TEXT ," + // 2: privateKey
                "'ENCRYPTED_PRIVATE_KEY' BLOB ," + // 3: encryptedPrivateKey
                "'GUID' TEXT ," + // 4: guid
                "'SYNC_STATE' INTEGER ," + // 5: syncState
                "'USER_ID' INTEGER ," + // 6: userId
                "'CONTACT_ID' INTEGER);"); // 7: contactId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'KEYPAIR'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Keypair entity) {
        // Null fields are skipped below, so clearing first makes them bind as NULL instead of
        // keeping values from the last entity on this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String publicKey = entity.getPublicKey();
        if (publicKey != null) {
            stmt.bindString(2, publicKey);
        }

        String privateKey = entity.getPrivateKey();
        if (privateKey != null) {
            stmt.bindString(3, privateKey);
        }

        byte[] encryptedPrivateKey = entity.getEncryptedPrivateKey();
        if (encryptedPrivateKey != null) {
            // Byte arrays go in as BLOB and come back through getBlob.
            stmt.bindBlob(4, encryptedPrivateKey);
        }

        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(5, guid);
        }

        Integer syncState = entity.getSyncState();
        if (syncState != null) {
            stmt.bindLong(6, syncState);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(7, userId);
        }

        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(8, contactId);
        }
    }

    @Override
    protected void attachEntity(Keypair entity) {
        // After the base class call, the entity receives this DAO's session so its persistence
        // methods can reach the database.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset + 0 is the _id column; a NULL key reads back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Keypair readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first because the typed getters cannot return null,
        // so a missing user id would otherwise come back as a number.
        Keypair entity = new Keypair( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // publicKey
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // privateKey
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // encryptedPrivateKey
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncState
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // userId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // contactId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Keypair entity, int offset) {
        // Refills an existing instance in place, writing null for each NULL column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPublicKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrivateKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEncryptedPrivateKey(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSyncState(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Keypair entity, long rowId) {
        // Stores the row id SQLite assigned on insert back into the entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Keypair entity) {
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

    /** Internal query to resolve the "keys" to-many relationship of User. */
    public List<Keypair> _queryUser_Keys(Long userId) {
        // The lock makes sure only one thread builds and stores the shared query; the query is
        // then used outside the lock.
        synchronized (this) {
            if (user_KeysQuery == null) {
                QueryBuilder<Keypair> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in USER_ID = ?; the real user id is set per
                // call below.
                queryBuilder.where(Properties.UserId.eq(null));
                user_KeysQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance owned by the calling thread, so setting its
        // parameter does not race with other threads.
        Query<Keypair> query = user_KeysQuery.forCurrentThread();
        query.setParameter(0, userId);
        // Returns every key pair whose USER_ID equals userId, or an empty list when none match.
        return query.list();
    }

    /** Internal query to resolve the "keys" to-many relationship of Contact. */
    public List<Keypair> _queryContact_Keys(Long contactId) {
        // Same lazy, cached build as _queryUser_Keys, filtering on CONTACT_ID with its own cached
        // query.
        synchronized (this) {
            if (contact_KeysQuery == null) {
                QueryBuilder<Keypair> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ContactId.eq(null));
                contact_KeysQuery = queryBuilder.build();
            }
        }
        Query<Keypair> query = contact_KeysQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }

}
