/*
 * Opens the writable database through UpgradeHelper and keeps one greenDAO session over it for the
 * model classes to share.
 */
package com.rallerex.cyphr.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rallerex.cyphr.model.migration.UpgradeHelper;

public class DaoContainer {
    private static volatile DaoContainer sInstance;
    public volatile DaoSession modelSession;

    public DaoContainer(Context context) {
        DaoMaster.OpenHelper helper = new UpgradeHelper(context, "CyphrDB", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        // newSession uses session identity scope, so within it each row loads into one object.
        modelSession = daoMaster.newSession();
    }


}
