/*
 * Loads an event category's name from the schedule database by serial, lazily on first access,
 * with no per-uid caching. The existence check and hydrate both take their db from getCategoryDb
 * and their table from getDbTableName instead of fixed values. A subclass can therefore point the
 * same queries at another db or table by overriding those two methods.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * A category of schedule events, table "event_category". The category filters the user turns on
 * are kept in the local store (see Prefs). IndexCategory, VenueCategory and AttendeeCategory are
 * the same for their own tables.
 */
public class ScheduleCategory extends ScheduleDBObject {
    private static final String TAG = "eb.ScheduleCategory";
    private static final String TABLE_NAME = "event_category";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new ScheduleCategory(uid);
    }

    protected ScheduleCategory(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(ScheduleCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_EVENT_CATEGORY;
    }

    /**
     * db holding the category table
     */
    @Nullable
    protected SqliteDB getCategoryDb() {
        // The default is the schedule db. Overriding this changes where both existsInDb and
        // hydrate look.
        return getDb();
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = getCategoryDb();
        // A null uid or no db gives false without a query.
        return uid != null && db != null && db.getString("SELECT serial FROM " + getDbTableName() + " WHERE serial = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            SqliteDB db = getCategoryDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
            }
            // Only the name column is read, so mPictureUrl is not filled here and getPictureUrl
            // returns null unless something else sets it.
            mValid = db != null && db.readFirstRow("SELECT name FROM " + getDbTableName() + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor c) {
                    mName = SqliteDB.string(c, 0, null);
                }
            }, mUid);
            // Set even when no row matched, leaving mValid false and preventing repeated queries.
            mHydrated = true;
        }
    }
}
