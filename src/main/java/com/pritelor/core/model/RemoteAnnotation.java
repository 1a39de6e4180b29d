/*
 * Stores the last position, parent type and title reported for an annotated object in a
 * local-store table keyed by that object's uid. migrate creates the table when it is missing.
 * Getters and update call hydrate first, which loads the stored row once into the fields. update
 * compares incoming values with those fields and calls save only when one differs. save then
 * either deletes the row, if the object is marked deleted, or rewrites the whole row with REPLACE.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

/**
 * Where an object was last reported by the remote annotations (tracking pins) server, kept in the
 * local store under the uid of the object it annotates.
 */
public class RemoteAnnotation extends DataObject {
    private static final String TAG = "eb.RemoteAnnotation";
    private static final String TABLE_NAME = "remote_annotation";

    /**
     * Creates the table only when tableExists reports it missing, so calling this again on an
     * existing store changes nothing. Any failure is logged and swallowed, and the table may then
     * be absent.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                // Latitude and longitude are declared VARCHAR, and hydrate reads them back as
                // strings before turning them into a Location.
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "parent_type VARCHAR DEFAULT NULL,"
                        + "latitude VARCHAR DEFAULT NULL,"
                        + "longitude VARCHAR DEFAULT NULL,"
                        + "title VARCHAR DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mParentType;
    private Location mLocation;
    private String mTitle;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Not cached: each call builds a new object bound to the local store.
        return new RemoteAnnotation(uid);
    }

    protected RemoteAnnotation(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(RemoteAnnotation.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_REMOTE_ANNOTATION;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // A null uid or a missing store gives false without running a query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid becomes false when the store is missing or no row matches the uid. mHydrated
            // is still set below, so the lookup is not retried by later getter calls.
            mValid = store != null && store.readFirstRow("SELECT parent_type, latitude, longitude, title FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mParentType = SqliteDB.string(cursor, 0, null);
                    mLocation = LocationUtil.fromStrings(SqliteDB.string(cursor, 1, null), SqliteDB.string(cursor, 2, null));
                    mTitle = SqliteDB.string(cursor, 3, null);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mTitle;
    }

    @Override
    @Nullable
    public Location getLocation() {
        if (!mHydrated) { hydrate(); }
        return mLocation;
    }

    /**
     * Applies a reported position for the annotated object and saves when something changed.
     *
     * @return true if anything changed
     */
    public boolean update(@Nullable Location location, @NonNull DataObject parent, @Nullable String title) {
        if (!mHydrated) { hydrate(); }
        boolean changed = false;
        // The comparison is approximate, so a new position within LocationUtil's tolerance of the
        // stored one neither replaces mLocation nor counts as a change.
        if (!LocationUtil.isApproximatelyEqual(mLocation, location)) {
            mLocation = location;
            changed = true;
        }
        // The stored parent type is the parent's type name, not its uid.
        if (!StringUtil.nullOrEmptyEquals(mParentType, parent.getDbTypeName())) {
            mParentType = parent.getDbTypeName();
            changed = true;
        }
        if (!StringUtil.nullOrEmptyEquals(mTitle, title)) {
            mTitle = title;
            changed = true;
        }
        // The write happens only when at least one of the three fields changed, so repeating an
        // identical report causes no database write.
        if (changed) {
            save();
        }
        return changed;
    }

    @Override
    public void save() {
        Store store = getStore();
        try {
            if (store != null) {
                // A deleted object removes its row instead of writing one.
                if (mDeleted) {
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    // Hydrating before REPLACE matters because REPLACE overwrites every column.
                    // Without it, fields never loaded into memory would be written as null over
                    // the stored values.
                    if (!mHydrated) { hydrate(); }
                    // A null location writes null into both coordinate columns.
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, parent_type, latitude, longitude, title) VALUES (?, ?, ?, ?, ?)",
                            getUid(), mParentType,
                            mLocation == null ? null : mLocation.getLatitude(),
                            mLocation == null ? null : mLocation.getLongitude(),
                            mTitle);
                }
            }
        } catch (Exception e) {
            // The error is only logged, so the caller of save or update cannot tell that the write
            // failed.
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        deleteStoreRows(TABLE_NAME);
    }
}
