/*
 * Keeps map pins in a local-store table keyed by uid, with the name, the level and both
 * coordinates stored as strings. migrate creates the table once. The getters call hydrate on first
 * use, and hydrate reads the row and turns the two coordinate strings into a Location. Each
 * createWithUid call builds a new, uncached object.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * A place the user pinned on the map, kept in the local store.
 */
public class UserPin extends DataObject {
    private static final String TAG = "eb.UserPin";
    private static final String TABLE_NAME = "user_pin";

    /**
     * Creates the table only when it is missing, so repeated calls leave an existing table
     * untouched. Any failure is logged and swallowed.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                // Coordinates are VARCHAR columns and are converted to a Location only when the
                // row is read.
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "level VARCHAR DEFAULT NULL,"
                        + "latitude VARCHAR DEFAULT NULL,"
                        + "longitude VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;
    private String mLevel;
    private Location mLocation;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new UserPin(uid);
    }

    protected UserPin(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_USER_PIN;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // The pin's uid is the table's key. A null uid or a missing store gives false without a
        // query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is false when the store is missing or no row has this uid.
            mValid = store != null && store.readFirstRow("SELECT name, level, latitude, longitude FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mLevel = SqliteDB.string(cursor, 1, null);
                    // The latitude and longitude strings are read from columns 2 and 3, following
                    // the column order of the SELECT above.
                    mLocation = LocationUtil.fromStrings(SqliteDB.string(cursor, 2, null), SqliteDB.string(cursor, 3, null));
                }
            }, mUid);
            // Marked hydrated even after a failed read, so the getters do not retry the query.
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
     * Floor of the pin on the indoor map
     */
    @Nullable
    public String getLevel() {
        // Hydrates on first use, like the other getters, and returns whatever the level column
        // held.
        if (!mHydrated) { hydrate(); }
        return mLevel;
    }

    @Override
    @Nullable
    public Location getLocation() {
        if (!mHydrated) { hydrate(); }
        return mLocation;
    }
}
