/*
 * Holds the logged-in user's game rank as one row of the local game_rank table, stored under the
 * fixed uid that getInstance uses. updateWithJso compares the new server JSON text with the stored
 * data column. Only when they differ does it take rank and points from the JSON and save. hydrate
 * loads the row lazily, once per object, and save writes all four columns with REPLACE.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import org.json.JSONObject;

/**
 * The user's rank in the game as sent by the game server, kept in the local store under a single
 * uid. The server record is kept whole in the data column.
 */
public class GameRank extends DataObject {
    private static final String TAG = "eb.GameRank";
    private static final String TABLE_NAME = "game_rank";
    /**
     * Fixed key of the row that getInstance uses, so updates through it replace that row instead
     * of adding new ones.
     */
    private static final String MY_RANK_UID = "me";

    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "rank INTEGER DEFAULT 0,"
                        + "points INTEGER DEFAULT 0,"
                        + "data VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private int mRank;
    private int mPoints;
    private String mData;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new GameRank(uid);
    }

    protected GameRank(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(GameRank.class);
    }

    /**
     * The rank of the logged in user
     */
    @NonNull
    public static GameRank getInstance() {
        // Goes through createWithUid, which here builds a new GameRank on every call. Two calls
        // therefore give separate objects over the same stored row.
        return (GameRank) helper().createWithUid(MY_RANK_UID);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_GAME_RANK;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        // One query per object. If no row exists yet, mValid is false and rank, points and data
        // stay 0, 0 and null.
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            mValid = store != null && store.readFirstRow("SELECT rank, points, data FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mRank = SqliteDB.integer(cursor, 0);
                    mPoints = SqliteDB.integer(cursor, 1);
                    mData = SqliteDB.string(cursor, 2, null);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    /**
     * Stores the server record and saves when it changed.
     *
     * @return true if anything changed
     */
    public boolean updateWithJso(@NonNull JSONObject jso) {
        // Hydrates first so that the comparison is made against the stored text rather than a null
        // mData.
        if (!mHydrated) { hydrate(); }
        String data = jso.toString();
        // Example: stored {"rank":3,"points":40} and incoming {"rank":2,"points":55} differ, so 2
        // and 55 are saved and true is returned. Identical text returns false and writes nothing.
        boolean changed = !StringUtil.nullOrEmptyEquals(mData, data);
        if (changed) {
            mRank = JsonUtil.nullInt(jso, "rank");
            mPoints = JsonUtil.nullInt(jso, "points");
            mData = data;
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
                    // Loads the row before the REPLACE so that no column is overwritten with an
                    // unloaded default.
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, rank, points, data) VALUES (?, ?, ?, ?)",
                            getUid(), mRank, mPoints, mData);
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        // Deletes the stored rank row through the base-class helper.
        deleteStoreRows(TABLE_NAME);
    }
}
