/*
 * Keeps the kinds of game action known locally in the game_action_type table and serves their
 * names. getName loads lazily: its first call runs hydrate, which reads the name for mUid once and
 * records in mValid whether a row matched. doResetTable empties the table.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * A kind of game action (and what it is worth) as known to the game server, kept in the local
 * store and cleared when the user logs out.
 */
public class GameActionType extends DataObject {
    private static final String TAG = "eb.GameActionType";
    private static final String TABLE_NAME = "game_action_type";

    /**
     * Creates the table only if it is missing, so it can run on every start. Errors are logged and
     * not rethrown.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "data VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new GameActionType(uid);
    }

    protected GameActionType(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(GameActionType.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_GAME_ACTION_TYPE;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // A null uid or a missing store answers false without a query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        // One query per object. mHydrated becomes true whether or not a row matched, and mValid
        // tells which.
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            mValid = store != null && store.readFirstRow("SELECT name FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        // Null when no row matched the uid.
        return mName;
    }

    @Override
    protected void doResetTable() {
        // Deletes all stored action types through the base-class helper.
        deleteStoreRows(TABLE_NAME);
    }
}
