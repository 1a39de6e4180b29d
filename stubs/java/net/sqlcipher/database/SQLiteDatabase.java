// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher, not served here: its native
// library is Android-only). Wraps android.database.sqlite.SQLiteDatabase; files are plain SQLite,
// a password argument is accepted and not used. Platform SQLite errors come out as
// net.sqlcipher.database.SQLiteException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_FAIL = android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * The platform SQLite needs no native library of its own, so there is nothing to load.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Takes the platform CursorFactory, where SQLCipher declares its own
     * SQLiteDatabase.CursorFactory.
     */
    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    static SQLiteException wrap(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) {
            return (SQLiteException) e;
        }
        return new SQLiteException(e.getMessage(), e);
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    /**
     * Runs a statement without the platform's statement-type handling (e.g. PRAGMA, ATTACH).
     */
    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.replace(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm) {
        try {
            return mDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void beginTransaction() {
        try {
            mDb.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public boolean isReadOnly() {
        return mDb.isReadOnly();
    }

    /**
     * Only forwards to the platform call, which is deprecated and always returns false from
     * Android API level 16 on.
     */
    public boolean isDbLockedByOtherThreads() {
        return mDb.isDbLockedByOtherThreads();
    }

    public boolean isDbLockedByCurrentThread() {
        return mDb.isDbLockedByCurrentThread();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void close() {
        mDb.close();
    }
}
