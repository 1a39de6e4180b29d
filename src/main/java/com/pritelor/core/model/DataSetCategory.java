/*
 * Stores the catalog's categories in the local store's "data_set_category" table, next to the data
 * sets. It gets its store through DataSet.catalogStore, which creates both tables for a new store.
 * A row keeps only the name and the raw server JSON. Getters read the row lazily, once;
 * updateWithJso saves when the JSON text changed. cursorForFilters lists every category uid,
 * sorted by name.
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
 * A category of the multi-event catalog, as listed by the dataset sync. Kept beside DataSet; the
 * server record is kept whole in the data column.
 */
public class DataSetCategory extends DataObject {
    private static final String TAG = "eb.DataSetCategory";
    private static final String TABLE_NAME = "data_set_category";

    /**
     * Called from DataSet.catalogStore once per store. Creates the table only if it is missing and
     * logs errors instead of throwing.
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
    private String mData;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new DataSetCategory(uid);
    }

    protected DataSetCategory(@Nullable String uid) {
        // Uses DataSet's catalog store, so both catalog tables are created before the first read.
        super(uid, DataSet.catalogStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(DataSetCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_DATA_SET_CATEGORY;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // Checks the row for any uid directly, without hydrating this object.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is true only when a row was found. A missing store or row still marks the
            // object hydrated, and name and data stay null.
            mValid = store != null && store.readFirstRow("SELECT name, data FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mData = SqliteDB.string(cursor, 1, null);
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
     * Applies a catalog record and saves when it changed.
     *
     * @return true if anything changed
     */
    public boolean updateWithJso(@NonNull JSONObject jso) {
        // Hydrates so that mData holds the stored text before the comparison.
        if (!mHydrated) { hydrate(); }
        String data = jso.toString();
        // A change is judged only on the JSON text. The same record given again returns false and
        // writes nothing. Differing text re-reads the name, which becomes null when the record has
        // no name.
        boolean changed = !StringUtil.nullOrEmptyEquals(mData, data);
        if (changed) {
            mData = data;
            mName = JsonUtil.nullString(jso, "name");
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
                    // Hydrates before REPLACE so that fields not yet loaded are not written as
                    // null over the stored row.
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, name, data) VALUES (?, ?, ?)",
                            getUid(), mName, mData);
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        // Empties only the category table; data sets keep the category uids they hold.
        deleteStoreRows(TABLE_NAME);
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        Store store = getStore();
        try {
            if (store != null) {
                String sql = "SELECT DISTINCT dsc.uid FROM " + TABLE_NAME + " AS dsc";
                // Filters are not applied, so every category is returned. Sections other than
                // SECTION_NONE are logged and ignored.
                if (section != Section.SECTION_NONE) {
                    Log.e(this, "Unsupported section " + section);
                }
                // Default and name sort order by name case-insensitively, with uid as tie-breaker.
                // Other sorts are logged and the result is left unordered.
                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        sql += " ORDER BY dsc.name COLLATE NOCASE, dsc.uid";
                        break;
                    case SORT_NONE:
                        break;
                    default:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }
                return store.query(sql);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        // Reached with no store or after a logged exception.
        return null;
    }
}
