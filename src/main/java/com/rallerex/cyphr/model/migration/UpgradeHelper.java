/*
 * Upgrades an existing SQLite schema in place through a chain of steps that add columns to
 * existing tables, each step ending by stamping its target version with setVersion. onUpgrade
 * turns the stored old version into an index into DB_UPDATES and runs every step from there to the
 * end of the array, so a supported database is carried through each later step in turn up to
 * version 11. A null slot means the old version cannot be upgraded, and all tables are dropped and
 * recreated instead. The newVersion argument is only logged, so the highest version reached is
 * decided by the array's last step.
 */
package com.rallerex.cyphr.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.DaoMaster;

public class UpgradeHelper extends DaoMaster.OpenHelper {
    /**
     * Adds GENERATION_NUMBER to three tables and new attachment and user columns; SQLite fills the
     * DEFAULT into existing rows, and columns without one, such as SERVER_ID, start as NULL.
     */
    private Update sDbUpgradeFrom3to4 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom3to4");
            db.execSQL("ALTER TABLE 'CONVERSATION' ADD COLUMN 'GENERATION_NUMBER' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'INVITE' ADD COLUMN 'GENERATION_NUMBER' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'GENERATION_NUMBER' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'SERVER_ID' TEXT");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'ATTACHMENT_DOWNLOAD_SETTING' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'ATTACHMENT' ADD COLUMN 'LOCK_SCREEN_PASSCODE' TEXT");
            db.setVersion(4);
        }
    };
    private Update sDbUpgradeFrom4to5 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom4to5");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'SET_UP_PROCESS_COMPLETE' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'MULTIDEVICE' INTEGER DEFAULT 0");
            // add sent time to messages
            db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'SENT_TIME_STAMP' INTEGER");
            db.setVersion(5);
        }
    };
    /**
     * Goes straight to version 7, so a database stored at version 6 also runs this step; onUpgrade
     * maps both 5 and 6 to its slot.
     */
    private Update sDbUpgradeFrom5to7 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom5to7");
            // add operation_mode to user
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'OPERATION_MODE' INTEGER DEFAULT 0");
            // add retention_time to user
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'RETENTION_TIME' INTEGER DEFAULT -1");

            // add encrypted_private_key field to keypair
            db.execSQL("ALTER TABLE 'KEYPAIR' ADD COLUMN 'ENCRYPTED_PRIVATE_KEY' BLOB");

            // add last_message_id to user
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LAST_MESSAGE_ID' TEXT");
            db.setVersion(7);
        }
    };
    /**
     * Adds the notification, lock screen and brief exit settings to USER; SQLite fills each
     * DEFAULT into existing rows, and the sound URI and passcode columns start as NULL.
     */
    private Update sDbUpgradeFrom7to8 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom7to8");
            // add settings fields to user table
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'AUTO_SAVE_ATTACHMENTS' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'SINGLE_MESSAGE_ALERT' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'SINGLE_MESSAGE_PREVIEW' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'SINGLE_MESSAGE_VIBRATE' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'SINGLE_MESSAGE_SOUND_URI' TEXT");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'GROUP_MESSAGE_ALERT' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'GROUP_MESSAGE_PREVIEW' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'GROUP_MESSAGE_VIBRATE' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'GROUP_MESSAGE_SOUND_URI' TEXT");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'IN_APP_MESSAGE_ALERT' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'IN_APP_MESSAGE_PREVIEW' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'IN_APP_MESSAGE_VIBRATE' INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'IN_APP_MESSAGE_SOUND_URI' TEXT");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'ENABLE_LOCK_SCREEN' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'ENABLE_BRIEF_EXIT' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'BRIEF_EXIT_TIME_LIMIT' INTEGER DEFAULT 15000");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LOCK_SCREEN_PASSCODE' TEXT");
            db.setVersion(8);
        }
    };
    private Update sDbUpgradeFrom8to9 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom8to9");
            // add lockout fields to user table
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LOCKED_OUT' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LOCKED_OUT_TIME' INTEGER");
            db.setVersion(9);
        }
    };

    private Update sDbUpgradeFrom9to10 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom9to10");
            // add lock fields to user table and unverified flag to message table
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LOCK_STATE' INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE 'USER' ADD COLUMN 'LOCKED_TIME' INTEGER");
            db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'UNVERIFIED' INTEGER DEFAULT 0");
            db.setVersion(10);
        }
    };

    private Update sDbUpgradeFrom10to11 = new Update() {
        @Override
        public void apply(SQLiteDatabase db) {
            GFLog.log("greenDAO", "apply sDbUpgradeFrom10to11");

            db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'APP_ASSIGNED_GUID' TEXT");
            db.setVersion(11);
        }
    };
    /**
     * Must be declared after every step field, because instance initializers run in source order
     * and an earlier array would capture nulls; slots 0 and 1 stay null to force recreation for
     * versions 1 and 2.
     */
    private final Update[] DB_UPDATES =
            new Update[]{null, null, sDbUpgradeFrom3to4, sDbUpgradeFrom4to5, sDbUpgradeFrom5to7,
                    sDbUpgradeFrom7to8, sDbUpgradeFrom8to9, sDbUpgradeFrom9to10, sDbUpgradeFrom10to11};

    public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion appears only in this log line; the steps applied depend on oldVersion and the
        // array length.
        GFLog.log("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
        // Up to version 5, slot i holds the step starting at version i+1, so oldVersion 3 gives
        // index 2, sDbUpgradeFrom3to4.
        int firstUpdateIdx = oldVersion - 1;
        // Above 5, one slot is skipped because 5 to 7 is a single step; for example oldVersion 7
        // gives 6, then 5, which is sDbUpgradeFrom7to8, and oldVersion 6 gives 4, the 5-to-7 step.
        if (oldVersion > 5) firstUpdateIdx--;  // no separate update for version 6
        // Only the start slot is checked; for oldVersion 1 or 2 existing data is discarded and the
        // schema is rebuilt through onCreate rather than altered.
        if (DB_UPDATES[firstUpdateIdx] == null) {  // too old to keep data
            DaoMaster.dropAllTables(db, true);
            GFLog.log("greenDAO", "Re-create database");
            onCreate(db);
        } else {
            // Steps run in array order and are chained: oldVersion 8 starts at index 6 and applies
            // 8to9, 9to10 and 10to11, so later steps rely on the columns added by earlier ones.
            for (int i = firstUpdateIdx; i < DB_UPDATES.length; i++) {
                DB_UPDATES[i].apply(db);
            }
        }
    }

    /**
     * One schema step: it alters the database in place, and every step here ends with setVersion
     * for the version it reaches.
     */
    interface Update {
        void apply(SQLiteDatabase db);
    }
}
