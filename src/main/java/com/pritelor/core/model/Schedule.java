/*
 * Exposes one event row of the schedule database, found by its serial, as a DataObject whose
 * fields load lazily on the first getter call. createWithUid reuses an object cached per uid in
 * the local store, so every lookup of the same event shares one hydrated instance. hydrate reads
 * the whole row and picks columns by name. The venue is resolved on demand from the stored venue
 * serial. Ticket counts are read from the local store by the event's eventbrite_id.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.Date;

import org.json.JSONObject;

/**
 * An event (session) of the schedule db, table "event". Per-user state (favorites, notes, ...) is
 * kept in the local store.
 */
public class Schedule extends ScheduleDBObject {
    private static final String TAG = "eb.Schedule";
    private static final String TABLE_NAME = "event";

    private String mSubtitle;
    private String mOriginalSerial;
    private Date mTimeStart;
    private Date mTimeStop;
    private String mVenueUid;
    private String mAccessRestriction;
    private String mAccessEffect;
    private String mDetailsDisplayType;
    private String mEventBriteId;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // cached per uid, like TopFilter
        Store store = getStore();
        DataObject obj;
        // With a store, the cache is searched by uid and type name first. A new object is cached
        // only when the uid is non-null; a null-uid object is marked hydrated instead, so it never
        // queries for a row. Without a store, a fresh uncached object is returned on each call.
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new Schedule(uid);
                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new Schedule(uid);
        }
        return obj;
    }

    protected Schedule(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Schedule.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_EVENT;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = getDb();
        // The uid of an event is its serial in the schedule db. A null uid or no loaded db gives
        // false.
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    @Nullable
    protected String getUidForOriginalSerial(@Nullable String originalSerial) {
        SqliteDB db = getDb();
        // Maps an original_serial back to the current serial. The result is null for a null input,
        // when no db is loaded, or when no row matches.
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
                    // The time columns are located by index because SqliteDB.date takes one. A
                    // negative index means this schedule db has no such column, and the time stays
                    // null.
                    int index = c.getColumnIndex("time_start");
                    mTimeStart = index < 0 ? null : SqliteDB.date(c, index);
                    index = c.getColumnIndex("time_stop");
                    mTimeStop = index < 0 ? null : SqliteDB.date(c, index);
                    // Only the venue's serial is kept. getVenue looks the venue up when asked.
                    mVenueUid = SqliteDB.string(c, "venue");
                    mAccessRestriction = SqliteDB.string(c, "access_restriction");
                    mAccessEffect = SqliteDB.string(c, "access_effect");
                    mDetailsDisplayType = SqliteDB.string(c, "details_display_type");
                    mEventBriteId = SqliteDB.string(c, "eventbrite_id");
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
    public Date getTimeStart() {
        if (!mHydrated) { hydrate(); }
        return mTimeStart;
    }

    @Override
    @Nullable
    public Date getTimeStop() {
        if (!mHydrated) { hydrate(); }
        return mTimeStop;
    }

    @Override
    @Nullable
    public DataObject getVenue() {
        if (!mHydrated) { hydrate(); }
        // The venue is looked up on each call and not kept here. A null venue serial returns null
        // without a lookup.
        return mVenueUid == null ? null : Venue.helper().findByUid(mVenueUid);
    }

    @Override
    protected boolean doTypeHasAccessRestriction() {
        // Events always report that their type carries access restrictions. The actual values come
        // from the access_restriction and access_effect columns.
        return true;
    }

    @Override
    @Nullable
    public String getAccessRestriction() {
        if (!mHydrated) { hydrate(); }
        return mAccessRestriction;
    }

    @Override
    @Nullable
    public String getAccessEffect() {
        if (!mHydrated) { hydrate(); }
        return mAccessEffect;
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

    @Override
    @Nullable
    public SqliteDB getDataExtensionsDb() {
        // Data extensions are read from the same schedule db and event table as the event itself.
        return getDb();
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return TABLE_NAME;
    }

    // * * * TICKETS (availability is loaded from Eventbrite into the store) * * *

    @Override
    @Nullable
    public String getEventBriteId() {
        if (!mHydrated) { hydrate(); }
        return mEventBriteId;
    }

    @Override
    public boolean getSupportsEventBrite() {
        String id = getEventBriteId();
        // A null id and an empty string both mean the event does not support Eventbrite.
        return id != null && id.length() > 0;
    }

    /**
     * Tickets left (total minus sold), 0 when unknown
     */
    @Override
    public int getTicketsAvailable() {
        String id = getEventBriteId();
        Store store = getStore();
        JSONObject jso = id == null || store == null ? null : store.getTicketsAvailable(id);
        // optInt yields 0 for a missing key. Example: total 100 and sold 97 gives 3; total 50 and
        // sold 52 gives -2, which is clamped to 0; a missing total with sold 5 also gives 0.
        return jso == null ? 0 : Math.max(0, jso.optInt("quantity_total") - jso.optInt("quantity_sold"));
    }
}
