package com.selbero.azimov.model.baseDb;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The app-wide local database "base.db", not tied to a pid: the multi-event catalog and the
 * download times of cached urls.
 */
class BaseDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "base.db";
    private static final int DATABASE_VERSION = 1;

    private static BaseDb sInstance;

    private BaseDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static synchronized SQLiteDatabase getDb(Context context) {
        if (sInstance == null) {
            sInstance = new BaseDb(context.getApplicationContext());
        }
        return sInstance.getWritableDatabase("");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CacheRecordTable.CREATE_TABLE);
        db.execSQL(CachePidTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the first
    }
}
