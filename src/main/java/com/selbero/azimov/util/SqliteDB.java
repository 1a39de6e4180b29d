package com.selbero.azimov.util;

import android.database.Cursor;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

/**
 * One connection to an (optionally encrypted) app database file: the event database, or a
 * downloaded attendee database while it is patched or checked.
 */
public class SqliteDB {

    private static final String TAG = "SqliteDB";

    private final String mPassword;
    private SQLiteDatabase mDb;

    /**
     * Table names already looked up by tableExists, with the answer.
     */
    private final HashMap<String, Boolean> mTableCache = new HashMap<String, Boolean>();

    /**
     * @param password the database key, "" for none
     */
    public SqliteDB(String password) {
        mPassword = password == null ? "" : password;
    }

    /**
     * Opens the existing file read-write. Any connection opened before is closed first.
     */
    public synchronized void open(File file) {
        close();
        mDb = SQLiteDatabase.openDatabase(file.getPath(), mPassword, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public synchronized void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        mTableCache.clear();
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDb;
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execSQL(String sql, Object... args) {
        if (args == null || args.length == 0) {
            mDb.execSQL(sql);
        } else {
            mDb.execSQL(sql, args);
        }
        // the statement may have created or dropped tables
        mTableCache.clear();
    }

    public Cursor query(String sql, String... args) {
        return mDb.rawQuery(sql, args == null || args.length == 0 ? null : args);
    }

    public Cursor query(SqlQuery query) {
        return mDb.rawQuery(query.getSql(), query.getArgs());
    }

    /**
     * @return the first column of the first row, or null when there is no row
     */
    public String getString(String sql, String... args) {
        String result = null;
        Cursor c = query(sql, args);
        try {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Cached per connection; use tableExistNoCache for tables that may appear later.
     */
    public static boolean tableExists(SqliteDB db, String table) {
        if (db == null) {
            return false;
        }
        synchronized (db.mTableCache) {
            Boolean exists = db.mTableCache.get(table);
            if (exists == null) {
                exists = tableExistNoCache(db, table);
                db.mTableCache.put(table, exists);
            }
            return exists;
        }
    }

    public static boolean tableExistNoCache(SqliteDB db, String table) {
        return tableExistsInAttachedDb(db, "main", table);
    }

    /**
     * @param databaseName the schema name, "main" or the name given in ATTACH
     */
    public static boolean tableExistsInAttachedDb(SqliteDB db, String databaseName, String table) {
        if (db == null || db.mDb == null || TextUtils.isEmpty(table)) {
            return false;
        }
        boolean exists = false;
        try {
            Cursor c = db.mDb.rawQuery("SELECT name FROM " + databaseName
                    + ".sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            exists = c.moveToFirst();
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "tableExistsInAttachedDb " + databaseName + "." + table, e);
        }
        return exists;
    }

    /**
     * @param path the file the name must be attached from, or null for any file
     * @return true when a database is attached under that name
     */
    public static boolean isDatabaseAttached(SqliteDB db, String name, String path) {
        if (db == null || db.mDb == null) {
            return false;
        }
        boolean attached = false;
        Cursor c = db.mDb.rawQuery("PRAGMA database_list", null);
        try {
            // columns: seq, name, file
            while (c.moveToNext()) {
                if (TextUtils.equals(name, c.getString(1))
                        && (path == null || new File(path).equals(new File(c.getString(2))))) {
                    attached = true;
                    break;
                }
            }
        } finally {
            c.close();
        }
        return attached;
    }
}
