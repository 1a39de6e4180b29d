// Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher, not served here: its native
// library is Android-only). Built on android.database.sqlite.SQLiteOpenHelper; the database is a
// plain SQLite file and the password argument is accepted and not used.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private android.database.sqlite.SQLiteDatabase mPlatformDb;
    private SQLiteDatabase mDb;

    /**
     * Takes the platform CursorFactory, where SQLCipher's helper takes its own
     * SQLiteDatabase.CursorFactory.
     */
    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrapper(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrapper(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrapper(db));
            }
        };
    }

    /**
     * One wrapper per platform connection, so onCreate/onUpgrade and the callers see the same
     * object.
     */
    private synchronized SQLiteDatabase wrapper(android.database.sqlite.SQLiteDatabase db) {
        if (mDb == null || mPlatformDb != db) {
            mPlatformDb = db;
            mDb = new SQLiteDatabase(db);
        }
        return mDb;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrapper(mHelper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        try {
            return wrapper(mHelper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public synchronized void close() {
        mHelper.close();
        mPlatformDb = null;
        mDb = null;
    }
}
