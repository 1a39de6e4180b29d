/*
 * Stores server-suggested matches in the local store's matches table and loads them lazily.
 * migrate creates the table. hydrate reads one row into the fields on first access. update copies
 * server values in and saves only when something changed, and save writes or deletes the row by
 * uid. getName, update and save all hydrate first, so an object can be built from a uid alone.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

/**
 * A match suggested by the matchmaking server, kept in the local store. The uid is the matched
 * object's type and serial joined with ":::", ie. "session:::42".
 */
public class Match extends DataObject {
    private static final String TAG = "eb.Match";
    private static final String TABLE_NAME = "matches";

    /**
     * Creating the table only when it is absent keeps existing rows. Any failure is logged and
     * swallowed, so the table can be left missing without an exception reaching the caller.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "phrase VARCHAR DEFAULT NULL,"
                        + "serial VARCHAR DEFAULT NULL,"
                        + "type VARCHAR DEFAULT NULL,"
                        + "sort_order INTEGER DEFAULT 0"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mPhrase;
    private String mSerial;
    private String mType;
    private int mSortOrder;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Match(uid);
    }

    /**
     * Matches live in the local store, not the schedule db, so each instance is bound to Model's
     * local store at construction.
     */
    protected Match(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(Match.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_MATCH;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        // Looks the uid up in this local table only; a null uid or a missing store gives false
        // without any query.
        Store store = getStore();
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is false when the store is missing or no row has this uid. mHydrated is still
            // set below, so a missing row is not queried again on every getter.
            mValid = store != null && store.readFirstRow("SELECT phrase, serial, type, sort_order FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mPhrase = SqliteDB.string(cursor, 0, null);
                    mSerial = SqliteDB.string(cursor, 1, null);
                    mType = SqliteDB.string(cursor, 2, null);
                    mSortOrder = SqliteDB.integer(cursor, 3);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    /**
     * The phrase telling why this is a match
     */
    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mPhrase;
    }

    /**
     * Applies the server values and saves when something changed.
     *
     * @param sortOrder position in the server's list
     * @return true if anything changed
     */
    public boolean update(@Nullable String phrase, @Nullable String serial, @Nullable String type, int sortOrder) {
        if (!mHydrated) { hydrate(); }
        boolean changed = false;
        // For example, update("a", "42", "session", 3) over a stored row ("a", "42", "session", 2)
        // changes only the sort order. changed ends true, and one save writes all four fields.
        if (!StringUtil.nullOrEmptyEquals(mPhrase, phrase)) {
            mPhrase = phrase;
            changed = true;
        }
        if (!StringUtil.nullOrEmptyEquals(mSerial, serial)) {
            mSerial = serial;
            changed = true;
        }
        if (!StringUtil.nullOrEmptyEquals(mType, type)) {
            mType = type;
            changed = true;
        }
        if (mSortOrder != sortOrder) {
            mSortOrder = sortOrder;
            changed = true;
        }
        if (changed) {
            // Saving only on change avoids a write for every server row that came back identical.
            save();
        }
        return changed;
    }

    @Override
    public void save() {
        Store store = getStore();
        try {
            if (store != null) {
                if (mDeleted) {
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    // Hydrating first keeps the stored values of fields this object never loaded,
                    // since REPLACE rewrites every column of the row.
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, phrase, serial, type, sort_order) VALUES (?, ?, ?, ?, ?)",
                            getUid(), mPhrase, mSerial, mType, mSortOrder);
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so the in-memory fields keep their new values even
            // when the write fails.
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        deleteStoreRows(TABLE_NAME);
    }
}
