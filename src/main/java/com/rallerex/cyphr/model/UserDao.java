/*
 * Maps User objects to rows of the SQLite USER table through greenDAO's AbstractDao, which calls
 * the overrides here whenever it writes or reads a row. Writing goes through bindValues, which
 * binds each non-null field to a prepared statement at its column's position. Reading goes through
 * readKey and the two readEntity methods, which take each column back from a cursor at the same
 * position. The column order in createTable, the ordinals in Properties, the bind indexes and the
 * cursor offsets describe one layout, so they must change together. Booleans are stored as 1 or 0
 * and dates as millisecond counts, and every column except CURRENT_KEY_ID may hold NULL for a null
 * field.
 */
package com.rallerex.cyphr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER.
 */
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name exposed for callers; createTable and dropTable write 'USER' as a literal, so
     * renaming the table means changing all three places.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes an ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal equals the column's position in createTable and its cursor offset, and it is
         * one less than its statement bind index. Id is the only key property and maps to the _id
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property AccountId = new Property(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property SyncState = new Property(4, Integer.class, "syncState", false, "SYNC_STATE");
        public final static Property DisplayName = new Property(5, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property LocalDisplayName = new Property(6, String.class, "localDisplayName", false, "LOCAL_DISPLAY_NAME");
        /**
         * Boolean properties such as this one live in INTEGER columns holding 1 or 0, and the same
         * holds for every Boolean property below.
         */
        public final static Property Notifications = new Property(7, Boolean.class, "notifications", false, "NOTIFICATIONS");
        public final static Property PushId = new Property(8, String.class, "pushId", false, "PUSH_ID");
        public final static Property PushRegistered = new Property(9, Boolean.class, "pushRegistered", false, "PUSH_REGISTERED");
        public final static Property AppVersion = new Property(10, Integer.class, "appVersion", false, "APP_VERSION");
        public final static Property CrashReportingEnabled = new Property(11, Boolean.class, "crashReportingEnabled", false, "CRASH_REPORTING_ENABLED");
        public final static Property SetUpProcessComplete = new Property(12, Boolean.class, "setUpProcessComplete", false, "SET_UP_PROCESS_COMPLETE");
        public final static Property AttachmentDownloadSetting = new Property(13, Integer.class, "attachmentDownloadSetting", false, "ATTACHMENT_DOWNLOAD_SETTING");
        public final static Property OperationMode = new Property(14, Integer.class, "operationMode", false, "OPERATION_MODE");
        public final static Property RetentionTime = new Property(15, Integer.class, "retentionTime", false, "RETENTION_TIME");
        public final static Property Multidevice = new Property(16, Boolean.class, "multidevice", false, "MULTIDEVICE");
        public final static Property AutoSaveAttachments = new Property(17, Boolean.class, "autoSaveAttachments", false, "AUTO_SAVE_ATTACHMENTS");
        public final static Property LastMessageId = new Property(18, String.class, "lastMessageId", false, "LAST_MESSAGE_ID");
        public final static Property LockScreenPasscode = new Property(19, String.class, "lockScreenPasscode", false, "LOCK_SCREEN_PASSCODE");
        public final static Property EnableLockScreen = new Property(20, Boolean.class, "enableLockScreen", false, "ENABLE_LOCK_SCREEN");
        public final static Property EnableBriefExit = new Property(21, Boolean.class, "enableBriefExit", false, "ENABLE_BRIEF_EXIT");
        public final static Property BriefExitTimeLimit = new Property(22, Integer.class, "briefExitTimeLimit", false, "BRIEF_EXIT_TIME_LIMIT");
        public final static Property LockedOut = new Property(23, Boolean.class, "lockedOut", false, "LOCKED_OUT");
        /**
         * Date properties are kept as milliseconds since the epoch in an INTEGER column;
         * LockedTime at ordinal 38 is stored the same way.
         */
        public final static Property LockedOutTime = new Property(24, java.util.Date.class, "lockedOutTime", false, "LOCKED_OUT_TIME");
        public final static Property SingleMessageAlert = new Property(25, Boolean.class, "singleMessageAlert", false, "SINGLE_MESSAGE_ALERT");
        public final static Property SingleMessagePreview = new Property(26, Boolean.class, "singleMessagePreview", false, "SINGLE_MESSAGE_PREVIEW");
        public final static Property SingleMessageVibrate = new Property(27, Boolean.class, "singleMessageVibrate", false, "SINGLE_MESSAGE_VIBRATE");
        public final static Property SingleMessageSoundUri = new Property(28, String.class, "singleMessageSoundUri", false, "SINGLE_MESSAGE_SOUND_URI");
        public final static Property GroupMessageAlert = new Property(29, Boolean.class, "groupMessageAlert", false, "GROUP_MESSAGE_ALERT");
        public final static Property GroupMessagePreview = new Property(30, Boolean.class, "groupMessagePreview", false, "GROUP_MESSAGE_PREVIEW");
        public final static Property GroupMessageVibrate = new Property(31, Boolean.class, "groupMessageVibrate", false, "GROUP_MESSAGE_VIBRATE");
        public final static Property GroupMessageSoundUri = new Property(32, String.class, "groupMessageSoundUri", false, "GROUP_MESSAGE_SOUND_URI");
        public final static Property InAppMessageAlert = new Property(33, Boolean.class, "inAppMessageAlert", false, "IN_APP_MESSAGE_ALERT");
        public final static Property InAppMessagePreview = new Property(34, Boolean.class, "inAppMessagePreview", false, "IN_APP_MESSAGE_PREVIEW");
        public final static Property InAppMessageVibrate = new Property(35, Boolean.class, "inAppMessageVibrate", false, "IN_APP_MESSAGE_VIBRATE");
        public final static Property InAppMessageSoundUri = new Property(36, String.class, "inAppMessageSoundUri", false, "IN_APP_MESSAGE_SOUND_URI");
        public final static Property LockState = new Property(37, Boolean.class, "lockState", false, "LOCK_STATE");
        public final static Property LockedTime = new Property(38, java.util.Date.class, "lockedTime", false, "LOCKED_TIME");
        /**
         * The only primitive property. Its column is declared NOT NULL, it is bound without a null
         * check and it is read without an isNull test.
         */
        public final static Property CurrentKeyId = new Property(39, long.class, "currentKeyId", false, "CURRENT_KEY_ID");
    };

    /**
     * Session handed to every entity in attachEntity; it stays null when the one-argument
     * constructor built this DAO.
     */
    private DaoSession daoSession;

    /**
     * Builds the DAO without a session, so entities attached later are given a null session.
     */
    public UserDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps its own reference to the session besides passing it to the superclass, because
     * attachEntity needs it to give to each entity.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'USER' (...), so
        // SQLite leaves an existing table alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order, 0 to 39. Because '_id' is INTEGER PRIMARY KEY,
        // SQLite gives a row inserted with a NULL _id the next row id. Only CURRENT_KEY_ID is NOT
        // NULL; every other column accepts NULL for a null field.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_NAME' TEXT ," + // 1: userName
                "'PASSWORD' TEXT ," + // 2: password
                "'ACCOUNT_ID' TEXT ," + // 3: accountId
                "'SYNC_STATE' INTEGER ," + // 4: syncState
                "'DISPLAY_NAME' TEXT ," + // 5: displayName
                "'LOCAL_DISPLAY_NAME' TEXT ," + // 6: localDisplayName
                "'NOTIFICATIONS' INTEGER ," + // 7: notifications
                "'PUSH_ID' TEXT ," + // 8: pushId
                "'PUSH_REGISTERED' INTEGER ," + // 9: pushRegistered
                "'APP_VERSION' INTEGER ," + // 10: appVersion
                "'CRASH_REPORTING_ENABLED' INTEGER ," + // 11: crashReportingEnabled
                "'SET_UP_PROCESS_COMPLETE' INTEGER ," + // 12: setUpProcessComplete
                "'ATTACHMENT_DOWNLOAD_SETTING' INTEGER ," + // 13: attachmentDownloadSetting
                "'OPERATION_MODE' INTEGER ," + // 14: operationMode
                "'RETENTION_TIME' INTEGER ," + // 15: retentionTime
                "'MULTIDEVICE' INTEGER ," + // 16: multidevice
                "'AUTO_SAVE_ATTACHMENTS' INTEGER ," + // 17: autoSaveAttachments
                "'LAST_MESSAGE_ID' TEXT ," + // 18: lastMessageId
                "'LOCK_SCREEN_PASSCODE' TEXT ," + // 19: lockScreenPasscode
                "'ENABLE_LOCK_SCREEN' INTEGER ," + // 20: enableLockScreen
                "'ENABLE_BRIEF_EXIT' INTEGER ," + // 21: enableBriefExit
                "'BRIEF_EXIT_TIME_LIMIT' INTEGER ," + // 22: briefExitTimeLimit
                "'LOCKED_OUT' INTEGER ," + // 23: lockedOut
                "'LOCKED_OUT_TIME' INTEGER ," + // 24: lockedOutTime
                "'SINGLE_MESSAGE_ALERT' INTEGER ," + // 25: singleMessageAlert
                "'SINGLE_MESSAGE_PREVIEW' INTEGER ," + // 26: singleMessagePreview
                "'SINGLE_MESSAGE_VIBRATE' INTEGER ," + // 27: singleMessageVibrate
                "'SINGLE_MESSAGE_SOUND_URI' TEXT ," + // 28: singleMessageSoundUri
                "'GROUP_MESSAGE_ALERT' INTEGER ," + // 29: groupMessageAlert
                "'GROUP_MESSAGE_PREVIEW' INTEGER ," + // 30: groupMessagePreview
                "'GROUP_MESSAGE_VIBRATE' INTEGER ," + // 31: groupMessageVibrate
                "'GROUP_MESSAGE_SOUND_URI' TEXT ," + // 32: groupMessageSoundUri
                "'IN_APP_MESSAGE_ALERT' INTEGER ," + // 33: inAppMessageAlert
                "'IN_APP_MESSAGE_PREVIEW' INTEGER ," + // 34: inAppMessagePreview
                "'IN_APP_MESSAGE_VIBRATE' INTEGER ," + // 35: inAppMessageVibrate
                "'IN_APP_MESSAGE_SOUND_URI' TEXT ," + // 36: inAppMessageSoundUri
                "'LOCK_STATE' INTEGER ," + // 37: lockState
                "'LOCKED_TIME' INTEGER ," + // 38: lockedTime
                "'CURRENT_KEY_ID' INTEGER NOT NULL);"); // 39: currentKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS 'USER', which succeeds when no table is there;
        // with false, execSQL fails on a missing table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /**
     * Statement parameters are numbered from 1, so the field with ordinal n is bound at index n +
     * 1. A null field is simply not bound, and an unbound parameter is written as NULL.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The same compiled statement can be reused for many entities. Without clearing, a null
        // field here would skip binding and keep the previous entity's value instead of writing
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so _id is inserted as NULL and SQLite assigns a row id, which
        // updateKeyAfterInsert then copies back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // userName has ordinal 1, is bound at parameter 2 and is read back at offset + 1; each
        // block below keeps the same shift by one between ordinal and parameter.
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(4, accountId);
        }

        // Integer fields are widened to long for bindLong and come back through getInt, so they
        // round-trip unchanged because they start as ints.
        Integer syncState = entity.getSyncState();
        if (syncState != null) {
            stmt.bindLong(5, syncState);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(6, displayName);
        }

        String localDisplayName = entity.getLocalDisplayName();
        if (localDisplayName != null) {
            stmt.bindString(7, localDisplayName);
        }

        Boolean notifications = entity.getNotifications();
        if (notifications != null) {
            // True is written as 1 and false as 0, matching the getShort(...) != 0 test used when
            // reading back.
            stmt.bindLong(8, notifications ? 1l: 0l);
        }

        String pushId = entity.getPushId();
        if (pushId != null) {
            stmt.bindString(9, pushId);
        }

        Boolean pushRegistered = entity.getPushRegistered();
        if (pushRegistered != null) {
            stmt.bindLong(10, pushRegistered ? 1l: 0l);
        }

        Integer appVersion = entity.getAppVersion();
        if (appVersion != null) {
            // appVersion is ordinal 10 and parameter 11, the same shift as for every other field.
            stmt.bindLong(11, appVersion);
        }

        Boolean crashReportingEnabled = entity.getCrashReportingEnabled();
        if (crashReportingEnabled != null) {
            stmt.bindLong(12, crashReportingEnabled ? 1l: 0l);
        }

        Boolean setUpProcessComplete = entity.getSetUpProcessComplete();
        if (setUpProcessComplete != null) {
            stmt.bindLong(13, setUpProcessComplete ? 1l: 0l);
        }

        Integer attachmentDownloadSetting = entity.getAttachmentDownloadSetting();
        if (attachmentDownloadSetting != null) {
            stmt.bindLong(14, attachmentDownloadSetting);
        }

        Integer operationMode = entity.getOperationMode();
        if (operationMode != null) {
            stmt.bindLong(15, operationMode);
        }

        Integer retentionTime = entity.getRetentionTime();
        if (retentionTime != null) {
            stmt.bindLong(16, retentionTime);
        }

        Boolean multidevice = entity.getMultidevice();
        if (multidevice != null) {
            stmt.bindLong(17, multidevice ? 1l: 0l);
        }

        Boolean autoSaveAttachments = entity.getAutoSaveAttachments();
        if (autoSaveAttachments != null) {
            stmt.bindLong(18, autoSaveAttachments ? 1l: 0l);
        }

        String lastMessageId = entity.getLastMessageId();
        if (lastMessageId != null) {
            stmt.bindString(19, lastMessageId);
        }

        String lockScreenPasscode = entity.getLockScreenPasscode();
        if (lockScreenPasscode != null) {
            // Strings are bound exactly as the entity holds them; an empty string is stored as
            // empty text, distinct from NULL.
            stmt.bindString(20, lockScreenPasscode);
        }

        Boolean enableLockScreen = entity.getEnableLockScreen();
        if (enableLockScreen != null) {
            stmt.bindLong(21, enableLockScreen ? 1l: 0l);
        }

        Boolean enableBriefExit = entity.getEnableBriefExit();
        if (enableBriefExit != null) {
            stmt.bindLong(22, enableBriefExit ? 1l: 0l);
        }

        Integer briefExitTimeLimit = entity.getBriefExitTimeLimit();
        if (briefExitTimeLimit != null) {
            // briefExitTimeLimit is ordinal 22 and parameter 23, stored as INTEGER through the
            // same Integer-to-long widening as syncState.
            stmt.bindLong(23, briefExitTimeLimit);
        }

        Boolean lockedOut = entity.getLockedOut();
        if (lockedOut != null) {
            stmt.bindLong(24, lockedOut ? 1l: 0l);
        }

        java.util.Date lockedOutTime = entity.getLockedOutTime();
        if (lockedOutTime != null) {
            // getTime() gives milliseconds since the epoch; for example a Date 1000 ms after the
            // epoch is stored as 1000 and read back as new Date(1000).
            stmt.bindLong(25, lockedOutTime.getTime());
        }

        Boolean singleMessageAlert = entity.getSingleMessageAlert();
        if (singleMessageAlert != null) {
            stmt.bindLong(26, singleMessageAlert ? 1l: 0l);
        }

        Boolean singleMessagePreview = entity.getSingleMessagePreview();
        if (singleMessagePreview != null) {
            stmt.bindLong(27, singleMessagePreview ? 1l: 0l);
        }

        Boolean singleMessageVibrate = entity.getSingleMessageVibrate();
        if (singleMessageVibrate != null) {
            stmt.bindLong(28, singleMessageVibrate ? 1l: 0l);
        }

        String singleMessageSoundUri = entity.getSingleMessageSoundUri();
        if (singleMessageSoundUri != null) {
            stmt.bindString(29, singleMessageSoundUri);
        }

        Boolean groupMessageAlert = entity.getGroupMessageAlert();
        if (groupMessageAlert != null) {
            stmt.bindLong(30, groupMessageAlert ? 1l: 0l);
        }

        Boolean groupMessagePreview = entity.getGroupMessagePreview();
        if (groupMessagePreview != null) {
            stmt.bindLong(31, groupMessagePreview ? 1l: 0l);
        }

        Boolean groupMessageVibrate = entity.getGroupMessageVibrate();
        if (groupMessageVibrate != null) {
            stmt.bindLong(32, groupMessageVibrate ? 1l: 0l);
        }

        String groupMessageSoundUri = entity.getGroupMessageSoundUri();
        if (groupMessageSoundUri != null) {
            stmt.bindString(33, groupMessageSoundUri);
        }

        Boolean inAppMessageAlert = entity.getInAppMessageAlert();
        if (inAppMessageAlert != null) {
            stmt.bindLong(34, inAppMessageAlert ? 1l: 0l);
        }

        Boolean inAppMessagePreview = entity.getInAppMessagePreview();
        if (inAppMessagePreview != null) {
            stmt.bindLong(35, inAppMessagePreview ? 1l: 0l);
        }

        Boolean inAppMessageVibrate = entity.getInAppMessageVibrate();
        if (inAppMessageVibrate != null) {
            stmt.bindLong(36, inAppMessageVibrate ? 1l: 0l);
        }

        String inAppMessageSoundUri = entity.getInAppMessageSoundUri();
        if (inAppMessageSoundUri != null) {
            // inAppMessageSoundUri is ordinal 36, so it goes to parameter 37, the last TEXT column
            // in the layout.
            stmt.bindString(37, inAppMessageSoundUri);
        }

        Boolean lockState = entity.getLockState();
        if (lockState != null) {
            stmt.bindLong(38, lockState ? 1l: 0l);
        }

        java.util.Date lockedTime = entity.getLockedTime();
        if (lockedTime != null) {
            // lockedTime is ordinal 38, bound at 39 as milliseconds, like lockedOutTime.
            stmt.bindLong(39, lockedTime.getTime());
        }
        // Parameter 40 is the last one, matching column 39. As a primitive long, currentKeyId is
        // bound on every call, so the NOT NULL column always gets a value from here.
        stmt.bindLong(40, entity.getCurrentKeyId());
    }

    @Override
    protected void attachEntity(User entity) {
        // The superclass attaches the entity first; only then is this DAO's session set on it,
        // which is null when the one-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where the USER columns begin, so table column i is read at
        // offset + i. The key is column 0 and becomes null when the cursor holds NULL there.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new User from the 40 columns starting at offset. NULL becomes null for every
     * nullable field. Integers come back through getInt, booleans as getShort != 0, and dates as
     * new Date of the stored milliseconds.
     */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Constructor arguments are positional, so their order must match both the User
        // constructor's parameters and the column order. Swapping two String columns would still
        // compile but would put values into the wrong fields.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accountId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // syncState
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // displayName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // localDisplayName
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // notifications
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pushId
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // pushRegistered
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // appVersion
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // crashReportingEnabled
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // setUpProcessComplete
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // attachmentDownloadSetting
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // operationMode
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // retentionTime
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // multidevice
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // autoSaveAttachments
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // lastMessageId
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // lockScreenPasscode
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // enableLockScreen
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // enableBriefExit
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // briefExitTimeLimit
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // lockedOut
            cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)), // lockedOutTime
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // singleMessageAlert
            cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // singleMessagePreview
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // singleMessageVibrate
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // singleMessageSoundUri
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // groupMessageAlert
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // groupMessagePreview
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // groupMessageVibrate
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // groupMessageSoundUri
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // inAppMessageAlert
            cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0, // inAppMessagePreview
            cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // inAppMessageVibrate
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // inAppMessageSoundUri
            cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0, // lockState
            cursor.isNull(offset + 38) ? null : new java.util.Date(cursor.getLong(offset + 38)), // lockedTime
            cursor.getLong(offset + 39) // currentKeyId
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing User from the row at offset with the same mapping as
     * the constructor-based readEntity. Fields that are NULL in the row are set to null rather
     * than left as they were.
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccountId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Reads the INTEGER column with getInt because bindValues only ever stores values that
        // came from an Integer.
        entity.setSyncState(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDisplayName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocalDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // A stored 1 becomes true and 0 false; any other nonzero value in the column would also
        // read as true.
        entity.setNotifications(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPushId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPushRegistered(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setAppVersion(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setCrashReportingEnabled(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setSetUpProcessComplete(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setAttachmentDownloadSetting(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setOperationMode(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setRetentionTime(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setMultidevice(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setAutoSaveAttachments(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setLastMessageId(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLockScreenPasscode(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setEnableLockScreen(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setEnableBriefExit(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setBriefExitTimeLimit(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setLockedOut(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        // A NULL column gives a null Date; otherwise the stored milliseconds become a new Date.
        entity.setLockedOutTime(cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)));
        entity.setSingleMessageAlert(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setSingleMessagePreview(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setSingleMessageVibrate(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setSingleMessageSoundUri(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setGroupMessageAlert(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setGroupMessagePreview(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setGroupMessageVibrate(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setGroupMessageSoundUri(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setInAppMessageAlert(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setInAppMessagePreview(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
        entity.setInAppMessageVibrate(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setInAppMessageSoundUri(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setLockState(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0);
        entity.setLockedTime(cursor.isNull(offset + 38) ? null : new java.util.Date(cursor.getLong(offset + 38)));
        // No isNull test: the column is NOT NULL and the property is a primitive long.
        entity.setCurrentKeyId(cursor.getLong(offset + 39));
    }

    /**
     * After an insert, stores SQLite's row id as the entity's id and returns it as the key.
     * Because _id is INTEGER PRIMARY KEY, the row id and the _id value are the same number.
     */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns the entity's id, or null for a null entity; an entity that has never had an id set
     * also yields null.
     */
    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns true, so AbstractDao allows User rows to be updated.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
