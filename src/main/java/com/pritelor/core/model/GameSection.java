/*
 * Caches game sections from the server in the local game_section table. name and sort_order are
 * copied out of the stored JSON, and the whole record is kept in the data column. updateWithJso
 * compares the new JSON text with the stored data column and, only on a difference, updates the
 * fields and saves with REPLACE. getName and save load the row lazily through hydrate, once per
 * object.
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
 * A section of the game as sent by the game server, kept in the local store. The server record is
 * kept whole in the data column.
 */
public class GameSection extends DataObject {
    private static final String TAG = "eb.GameSection";
    private static final String TABLE_NAME = "game_section";

    /**
     * Creates the table only when it is missing; sort_order defaults to 0. Errors are logged and
     * not rethrown.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "sort_order INTEGER DEFAULT 0,"
                        + "data VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;
    /**
     * Read from the record's "sort_order" key, so the caller has to put that key into the JSON
     * before calling updateWithJso.
     */
    private int mSortOrder;
    private String mData;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new GameSection(uid);
    }

    protected GameSection(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(GameSection.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_GAME_SECTION;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // A null uid or a missing store answers false without a query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        // One query per object. When no row matched, mValid is false and the fields stay null or
        // 0.
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            mValid = store != null && store.readFirstRow("SELECT name, sort_order, data FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mSortOrder = SqliteDB.integer(cursor, 1);
                    mData = SqliteDB.string(cursor, 2, null);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mName;
    }

    /**
     * Stores the server record (its "sort_order" set by the caller) and saves when it changed.
     *
     * @return true if anything changed
     */
    public boolean updateWithJso(@NonNull JSONObject jso) {
        // Hydrates first so that mData holds the stored text. Without that, a known section would
        // always look changed.
        if (!mHydrated) { hydrate(); }
        String data = jso.toString();
        // Since sort_order is inside the compared text, a change of position alone counts as a
        // change and is saved.
        boolean changed = !StringUtil.nullOrEmptyEquals(mData, data);
        if (changed) {
            mName = JsonUtil.nullString(jso, "name");
            mSortOrder = JsonUtil.nullInt(jso, "sort_order");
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
                    // Loads the row before the REPLACE so that no column is written back as null
                    // or 0 by mistake.
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, name, sort_order, data) VALUES (?, ?, ?, ?)",
                            getUid(), mName, mSortOrder, mData);
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        // Deletes every section row through the base-class helper.
        deleteStoreRows(TABLE_NAME);
    }
}
