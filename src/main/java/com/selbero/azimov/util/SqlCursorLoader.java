/*
 * Loads a cursor on a background thread from one of three sources, chosen by which constructor set
 * its fields. The last cursor is kept in mCursor and handed back when loading restarts. Replaced
 * and cancelled cursors are closed here, and the kept one is closed on reset.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.selbero.azimov.model.Database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A cursor loader over an app database rather than a content provider: a table query or raw SQL
 * on a given database, or an SqlQuery on the event database.
 */
public class SqlCursorLoader extends AsyncTaskLoader<Cursor> {

    private SQLiteDatabase mDb;
    private String mTable;
    private String[] mColumns;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mOrderBy;
    private String mSql;
    private SqlQuery mQuery;

    private Cursor mCursor;

    /**
     * A table query, as SQLiteDatabase.query.
     */
    public SqlCursorLoader(Context context, SQLiteDatabase db, String table, String[] columns,
                           String selection, String[] selectionArgs, String orderBy) {
        super(context);
        mDb = db;
        mTable = table;
        mColumns = columns;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mOrderBy = orderBy;
    }

    /**
     * Raw SQL with its "?" arguments.
     */
    public SqlCursorLoader(Context context, SQLiteDatabase db, String sql, String[] selectionArgs) {
        super(context);
        mDb = db;
        mSql = sql;
        mSelectionArgs = selectionArgs;
    }

    /**
     * A query on the event database, looked up when the load runs.
     */
    public SqlCursorLoader(Context context, SqlQuery query) {
        super(context);
        mQuery = query;
    }

    /**
     * @return a loader that delivers a cursor without rows
     */
    public static Loader<Cursor> emptyLoader(Context context) {
        return new SqlCursorLoader(context, (SqlQuery) null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        // Sources are tried in this order: SqlQuery, then raw SQL, then table; emptyLoader sets
        // none of them and so falls through to null.
        if (mQuery != null) {
            SqliteDB db = Database.getDB(getContext());
            cursor = db == null ? null : db.query(mQuery);
        } else if (mSql != null) {
            cursor = mDb.rawQuery(mSql, mSelectionArgs);
        } else if (mTable != null) {
            cursor = mDb.query(mTable, mColumns, mSelection, mSelectionArgs, null, null, mOrderBy);
        } else {
            cursor = null;
        }
        // A null result, from emptyLoader or a missing event database, becomes an empty "_id"
        // cursor, so this method never returns null.
        if (cursor == null) {
            cursor = new MatrixCursor(new String[]{"_id"});
        }
        // fill the window here, off the UI thread
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no receiver, so it is closed here rather than
        // kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the client never holds
        // a closed cursor. The identity check keeps a redelivered mCursor open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reload when content changed while stopped, or when nothing is cached yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
