/*
 * Defines greenDAO's schema entry point for the model: the schema version, creating and dropping
 * the eight entity tables, the open helpers that apply them, and the factory for sessions. A
 * DaoMaster is built on an open database, registers each DAO class so its configuration lands in
 * daoConfigMap, and hands that map to every session it creates.
 */
package com.rallerex.cyphr.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallerex.cyphr.comm.util.GFLog;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when the stored one is lower, so any change to the tables needs this raised.
     */
    public static final int SCHEMA_VERSION = 11;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        KeypairDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        InviteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        ConversationRelationDao.createTable(db, ifNotExists);
    }
    
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        KeypairDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        InviteDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        ConversationRelationDao.dropTable(db, ifExists);
    }
    
    /**
     * onUpgrade is left to subclasses; onCreate runs when the database is first created and makes
     * every table without an IF NOT EXISTS guard.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            GFLog.log("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            GFLog.log("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table is dropped and recreated, so all stored rows are lost on an upgrade
            // through this helper.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(KeypairDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(InviteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(ConversationRelationDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The no-argument form uses session identity scope; the overload below lets callers pick
        // another scope.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
