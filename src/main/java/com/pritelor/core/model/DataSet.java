/*
 * Stores the multi-event catalog's data sets in the local store's "data_set" table, and creates
 * that table and the category table the first time a store is used. A row holds the name, the
 * category uid, a featured flag, a listed flag and the raw server JSON. Getters read the row
 * lazily, once. The update and remove methods save only when a field actually changed.
 * cursorForFilters returns uids narrowed by the featured flag or by a listed category, sorted by
 * name.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An event (pid) of the multi-event catalog, as listed by the dataset sync. The uid is the pid. A
 * data set can be featured, listed in a category, or both; the server record is kept whole in the
 * data column.
 */
public class DataSet extends DataObject {
    private static final String TAG = "eb.DataSet";
    private static final String TABLE_NAME = "data_set";

    // store whose catalog tables are known to exist
    private static WeakReference<Store> sMigratedStore = null;

    /**
     * The catalog lives in the local store. Its tables are created there the first time a store
     * is used for it.
     */
    @Nullable
    static Store catalogStore() {
        Store store = Model.sharedInstance().getLocalStore();
        // Migration runs again whenever the local store is a different instance from the last one
        // migrated, or when the weak reference has been cleared. The weak reference does not keep
        // an old store alive. A null store skips migration and is returned as null.
        if (store != null && (sMigratedStore == null || sMigratedStore.get() != store)) {
            // Both catalog tables are created here, and DataSetCategory gets its store through
            // this method, so its table exists before it is first read.
            migrate(store);
            DataSetCategory.migrate(store);
            sMigratedStore = new WeakReference<>(store);
        }
        return store;
    }

    /**
     * Creates the table only when it is missing, so an existing table keeps the columns it already
     * has. Errors are logged, not thrown.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                // featured and listed hold the text '0' or '1'; save writes that text and
                // cursorForFilters compares against it.
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "category VARCHAR DEFAULT NULL,"
                        + "featured VARCHAR DEFAULT '0',"
                        + "listed VARCHAR DEFAULT '0',"
                        + "data VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;
    private String mCategoryUid;
    private boolean mFeatured;
    private boolean mListed;
    /**
     * The whole server record as JSON text; updateWithJso compares against it to detect a change.
     */
    private String mData;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new DataSet(uid);
    }

    protected DataSet(@Nullable String uid) {
        super(uid, catalogStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(DataSet.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_DATA_SET;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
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
            // mValid is true only when a row was found. With no store or no row, the fields keep
            // their defaults (null, false), but the object is still marked hydrated and is not
            // read again.
            mValid = store != null && store.readFirstRow("SELECT name, category, featured, listed, data FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mCategoryUid = SqliteDB.string(cursor, 1, null);
                    mFeatured = SqliteDB.bool(cursor, 2, false);
                    mListed = SqliteDB.bool(cursor, 3, false);
                    mData = SqliteDB.string(cursor, 4, null);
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
     * Applies a catalog record and saves when something changed.
     *
     * @param featured true if the record came from the featured list, false if from the category
     *                 list
     * @return true if anything changed
     */
    public boolean updateWithJso(@NonNull JSONObject jso, boolean featured) {
        // Hydrates first so the comparisons below run against the stored values, not the field
        // defaults.
        if (!mHydrated) { hydrate(); }
        boolean changed = false;
        String data = jso.toString();
        // The name is re-read only when the record's JSON text differs from the stored text, so an
        // unchanged record leaves the stored name as it is.
        if (!StringUtil.nullOrEmptyEquals(mData, data)) {
            mData = data;
            mName = JsonUtil.nullString(jso, "name");
            changed = true;
        }
        // A record without category_id keeps the stored category rather than clearing it.
        String categoryUid = JsonUtil.nullString(jso, "category_id");
        if (categoryUid != null && !categoryUid.equals(mCategoryUid)) {
            mCategoryUid = categoryUid;
            changed = true;
        }
        // The flags are only ever set here. A record from the featured list sets mFeatured, and
        // one from a category list sets mListed, so a data set found in both lists ends with both
        // set. Clearing is left to removeFromFeatured and removeFromCategory.
        if (featured && !mFeatured) {
            mFeatured = true;
            changed = true;
        }
        if (!featured && !mListed) {
            mListed = true;
            changed = true;
        }
        // All changes are saved in one write. For example, a new data set seen in the featured
        // list gives one REPLACE with featured '1' and listed '0'.
        if (changed) {
            save();
        }
        return changed;
    }

    /**
     * No longer in the featured list
     */
    public void removeFromFeatured() {
        // Saves only when the flag was set, so repeated calls write nothing. The row stays even
        // when both flags are cleared, and it then matches neither filter.
        if (!mHydrated) { hydrate(); }
        if (mFeatured) {
            mFeatured = false;
            save();
        }
    }

    /**
     * No longer listed in its category
     */
    public void removeFromCategory() {
        if (!mHydrated) { hydrate(); }
        if (mListed) {
            mListed = false;
            save();
        }
    }

    /**
     * Hydrates before REPLACE so that saving an object that was never read does not overwrite the
     * stored fields with defaults. REPLACE writes the whole row keyed by uid. Failures are logged
     * and not rethrown.
     */
    @Override
    public void save() {
        Store store = getStore();
        try {
            if (store != null) {
                if (mDeleted) {
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, name, category, featured, listed, data) VALUES (?, ?, ?, ?, ?, ?)",
                            getUid(), mName, mCategoryUid, mFeatured ? "1" : "0", mListed ? "1" : "0", mData);
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        deleteStoreRows(TABLE_NAME);
    }

    /**
     * Filters: featured (only featured data sets), category (only data sets listed in it)
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        Store store = getStore();
        try {
            if (store != null) {
                String sql = "SELECT DISTINCT ds.uid FROM " + TABLE_NAME + " AS ds";
                String where = "";
                String orderBy = "";
                ArrayList<Object> args = new ArrayList<>();

                if (section != Section.SECTION_NONE) {
                    Log.e(this, "Unsupported section " + section);
                }

                if (filters != null) {
                    // The first condition opens with WHERE and later ones with AND. Featured plus
                    // a category gives " WHERE ds.featured = '1' AND ds.listed = '1' AND
                    // ds.category = ?".
                    if (filters.featured) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " ds.featured = '1'";
                    }
                    // The listed flag is required too, so a data set removed from its category
                    // list no longer matches, even though its category column still holds the uid.
                    if (filters.category != null) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " ds.listed = '1' AND ds.category = ?";
                        args.add(filters.category.getUid());
                    }
                }

                // Default and name sort order by name ignoring case, with uid as tie-breaker so
                // that equal names keep a stable order. Other sorts are logged and left unordered.
                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        orderBy += " ORDER BY ds.name COLLATE NOCASE, ds.uid";
                        break;
                    case SORT_NONE:
                        break;
                    default:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                // The open cursor goes to the caller; with no store, or on any exception, the
                // result is null.
                return store.query(sql + where + orderBy, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }
}
