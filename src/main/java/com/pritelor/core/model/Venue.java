/*
 * Exposes one venue row of the schedule database, found by its serial, as a DataObject that loads
 * its fields lazily on the first getter call. createWithUid reuses an object cached per uid in the
 * local store, so every lookup of the same venue, including the one Schedule.getVenue makes,
 * shares one hydrated instance. hydrate reads the whole row and picks columns by name, building
 * the location from the gps_lat and gps_long strings.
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
 * A venue (room, booth, building, ...) of the schedule db, table "venue". Per-user state
 * (favorites, notes, ...) is kept in the local store.
 */
public class Venue extends ScheduleDBObject {
    private static final String TAG = "eb.Venue";
    private static final String TABLE_NAME = "venue";

    private String mSubtitle;
    private String mOriginalSerial;
    private String mDetailsDisplayType;
    private Location mLocation;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // cached per uid, like TopFilter
        Store store = getStore();
        DataObject obj;
        // With a store, the cache is searched by uid and type name first. A new object is cached
        // only for a non-null uid; a null-uid object is marked hydrated so it never queries.
        // Without a store, each call returns a fresh uncached object.
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new Venue(uid);
                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new Venue(uid);
        }
        return obj;
    }

    protected Venue(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Venue.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_VENUE;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = getDb();
        // The venue's uid is its serial in the schedule db. A null uid or no loaded db gives
        // false.
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    @Nullable
    protected String getUidForOriginalSerial(@Nullable String originalSerial) {
        SqliteDB db = getDb();
        // Maps an original_serial back to the current serial. The result is null for a null input,
        // with no db, or when no row matches.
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
            // mValid is false when no db is loaded or no row has this serial. mHydrated is set
            // either way, so a failed lookup is not repeated.
            mValid = db != null && db.readFirstRow("SELECT * FROM " + TABLE_NAME + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor c) {
                    mName = SqliteDB.string(c, "name");
                    mSubtitle = SqliteDB.string(c, "subtitle");
                    mPictureUrl = SqliteDB.string(c, "picture_url");
                    mOriginalSerial = SqliteDB.string(c, "original_serial");
                    mDetailsDisplayType = SqliteDB.string(c, "details_display_type");
                    // The coordinates come from the gps_lat and gps_long columns as strings and
                    // are combined into one Location by LocationUtil.
                    mLocation = LocationUtil.fromStrings(SqliteDB.string(c, "gps_lat"), SqliteDB.string(c, "gps_long"));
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
        // Venues can always be favorited, like events.
        return true;
    }

    @Override
    @Nullable
    public Location getLocation() {
        if (!mHydrated) { hydrate(); }
        return mLocation;
    }

    @Override
    @Nullable
    public SqliteDB getDataExtensionsDb() {
        // Data extensions are read from the same schedule db and venue table as the venue itself.
        return getDb();
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return TABLE_NAME;
    }
}
