/*
 * Represents index entries as rows of the schedule db's event_type table, keyed by serial.
 * createWithUid reuses objects cached per uid in the local store. hydrate reads the row once, by
 * column name. getCategories follows the link table to IndexCategory objects. Data extensions are
 * read from the same db and table as the entry itself.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * An index entry (speaker, exhibitor, ...) of the schedule db, table "event_type". Per-user state
 * (favorites, notes, ...) is kept in the local store.
 */
public class Index extends ScheduleDBObject {
    private static final String TAG = "eb.Index";
    private static final String TABLE_NAME = "event_type";
    private static final String CATEGORY_LINKS_TABLE_NAME = "event_type_event_type_category_links";

    private String mSubtitle;
    private String mOriginalSerial;
    private String mDetailsDisplayType;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // cached per uid, like TopFilter
        Store store = getStore();
        // Looks up the cache by uid and type name. Only objects with a uid are cached, so callers
        // share one Index per serial. A null uid gives an uncached object marked hydrated, which
        // never queries. Without a store there is no caching, and each call makes a new object.
        DataObject obj;
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new Index(uid);
                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new Index(uid);
        }
        return obj;
    }

    protected Index(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Index.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_INDEX;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = getDb();
        // The uid is matched against the serial column. A null uid or a missing db answers false
        // without a query.
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    @Nullable
    protected String getUidForOriginalSerial(@Nullable String originalSerial) {
        SqliteDB db = getDb();
        // Turns an original_serial into the serial used as uid. A null argument or a missing db
        // gives null without a query.
        return originalSerial == null || db == null ? null : db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE original_serial = ?", originalSerial);
    }

    /**
     * Reads the row with SELECT *, so columns a schedule db lacks are left null.
     */
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
            }
            // The row is looked up by serial = mUid. Columns are read by name, so their order in
            // the table does not matter.
            mValid = db != null && db.readFirstRow("SELECT * FROM " + TABLE_NAME + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor c) {
                    mName = SqliteDB.string(c, "name");
                    mSubtitle = SqliteDB.string(c, "subtitle");
                    mPictureUrl = SqliteDB.string(c, "picture_url");
                    mOriginalSerial = SqliteDB.string(c, "original_serial");
                    mDetailsDisplayType = SqliteDB.string(c, "details_display_type");
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getSubtitle() {
        if (!mHydrated) { hydrate(); }
        return mSubtitle;
    }

    @Override
    @Nullable
    public String getOriginalSerial() {
        if (!mHydrated) { hydrate(); }
        return mOriginalSerial;
    }

    @Override
    @Nullable
    public String getDetailsDisplayType() {
        if (!mHydrated) { hydrate(); }
        return mDetailsDisplayType;
    }

    @Override
    public boolean canBeFavorited() {
        return true;
    }

    /**
     * The index categories this entry is linked to
     */
    @Override
    @NonNull
    public DataObject[] getCategories() {
        SqliteDB db = getDb();
        // No db or no uid returns the empty array without a query.
        if (db == null || mUid == null) {
            return EMPTY_ARRAY;
        }
        try {
            // Each row carries one event_type_category value for this entry. An error in the query
            // or while building the list is logged and gives the empty array.
            Cursor c = db.query("SELECT event_type_category FROM " + CATEGORY_LINKS_TABLE_NAME + " WHERE event_type = ?", mUid);
            return IndexCategory.helper().listForCursor(c, false);
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
            return EMPTY_ARRAY;
        }
    }

    @Override
    @Nullable
    public SqliteDB getDataExtensionsDb() {
        // Data extensions come from the same schedule db and table as the entry itself.
        return getDb();
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return TABLE_NAME;
    }
}
