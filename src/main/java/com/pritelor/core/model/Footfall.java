/*
 * Stores position fixes (level, location, beacon major, timestamp and a deep-maps flag) as rows of
 * one SQLite table in the local store, with a per-store in-memory cache keyed by uid. Instances
 * come from createWithUid or log, are filled lazily from their row by hydrate on the first getter
 * call, and are written back by save, which update calls only when some field really changed.
 * cursorForFilters builds the filtered, sorted uid query, and findBestFootfallInPast uses it to
 * pick the most precise recent fix. migrate must have created the table before any read or write
 * succeeds.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class Footfall extends DataObject
{
    private static final String TAG = "eb.Footfall";

    public static final int MAX_RECORDS_TO_PRESERVE = 5;

    /**
     * Creates the table only when it is absent; errors are logged, not thrown, so a failed
     * creation surfaces later as logged query failures. Location is kept as three VARCHAR columns,
     * and the column order matches FIELDS and the eight placeholders in save.
     */
    static void
    migrate(Store store)
    {
        try
        {
           if(!store.tableExists(TABLE_NAME))
           {
               store.execute("CREATE TABLE " + TABLE_NAME + " (" +
                             "uid VARCHAR PRIMARY KEY NOT NULL," +
                             "level VARCHAR," +
                             "latitude VARCHAR," +
                             "longitude VARCHAR," +
                             "accuracy VARCHAR," +
                             "beacon_major VARCHAR," +
                             "timestamp TIME DEFAULT NULL," +
                             "is_deep_maps_config INTEGER DEFAULT 0" +
                             ")");
           };
        }
        catch(Exception e)
        {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    /**
     * Returns the store's cached instance for the uid when there is one, so callers share one
     * in-memory object per row. A null uid is never cached and is marked hydrated, so its getters
     * never query for a row that cannot exist. With no store, every call yields a new uncached
     * object.
     */
    @Override
    public
    @NonNull
    DataObject
    createWithUid(@Nullable String uid)
    {
        Store store = this.getStore();
        DataObject object = null;
        if(store != null){
            object = store.getCachedObject(uid, this.getDbTypeName());
            if(object == null)
            {
                object = new Footfall(uid);
                if(uid != null)
                {
                    store.setCachedObject(object);
                }else{
                    object.mHydrated = true;
                }
            };
        }else{
            object = new Footfall(uid);
        };
        return object;
    }

    protected
    Footfall(String uid)
    {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    public static @NonNull DataObject helper()
    {
        return helper(Footfall.class);
    };

    @Override
    public @Nullable String
    getDbTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public @Nullable String
    getDbTypeName()
    {
        // Type key passed with the uid for cache lookups in createWithUid.
        return "ff";
    };
    @Override
    public boolean
    existsInDb(String uid)
    {
        Store store = this.getStore();
        // A null uid or a missing store gives false without running a query.
        return (store != null && uid != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null);
    }

    @Override
    protected void
    hydrate()
    {
        // Runs at most once per object: mHydrated is set even when the store is missing, no row
        // matches or the query throws, so a failed load is not retried and mValid stays false.
        // When no row matches, fields keep whatever values were assigned before.
        if(!mHydrated){
            mValid = false;
            SqliteDB db = this.getStore();
            if(db == null){
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            };
            String scribe = this.getDbTableName();
            String qry = "SELECT level, latitude, longitude, accuracy, beacon_major, timestamp, is_deep_maps_config";
            qry += " FROM " + scribe + " WHERE uid = ?";
            Cursor cursor = null;
            try{
                cursor = db.query(qry, mUid);
                if(cursor.moveToNext())
                {
                    mLevel = SqliteDB.string(cursor, 0, null);
                    // Latitude, longitude and accuracy strings are rebuilt into one Location by
                    // LocationUtil.
                    mLocation = LocationUtil.fromStrings(SqliteDB.string(cursor, 1, null),
                                                         SqliteDB.string(cursor, 2, null),
                                                         SqliteDB.string(cursor, 3, null));
                    mBeaconMajor = SqliteDB.string(cursor, 4, null);
                    mTimestamp = SqliteDB.date(cursor, 5);
                    // Column 6 is the 0/1 integer, with false used when it cannot be read.
                    mIsDeepMapsConfig = SqliteDB.bool(cursor, 6, false);
                    mValid = true;
                };
            }catch(Exception e){
                Log.e(TAG, Log.currentMethodName() + " " + qry, e);
            }finally{
                // Closing in finally releases the cursor even when reading a column throws.
                if(cursor != null)
                {
                    try{
                        cursor.close();
                    }catch(SQLiteException e){
                        Log.e(TAG, Log.currentMethodName() + " close " + qry, e);
                    }
                };
            };
            mHydrated = true;
        };
    }
    public @Nullable String
    getLevel()
    {
        // Each getter may run the row query on its first call through hydrate.
        if(!mHydrated){this.hydrate();};
        return mLevel;
    }
    @Override
    public @Nullable Location
    getLocation()
    {
        if(!mHydrated){this.hydrate();};
        return mLocation;
    }
    public @Nullable String
    getBeaconMajor()
    {
        if(!mHydrated){this.hydrate();};
        return mBeaconMajor;
    }
    public @Nullable Date
    getTimestamp()
    {
        if(!mHydrated){this.hydrate();};
        return mTimestamp;
    }

    @Override
    protected void
    doResetTable(){
        Store store = this.getStore();
        if(store != null)
        {
            try{
                // WHERE 1 matches every row; the object cache is not touched, so cached instances
                // keep their in-memory fields.
                store.execute("DELETE FROM " + TABLE_NAME + " WHERE 1");
            }catch(Exception e){
                Log.e(this, Log.currentMethodName(), e);
            };
        };
    };

    @Override
    public void
    save()
    {
        Store store = this.getStore();
        try{
            if(store != null)
            {
                if(mDeleted){
                    // Dropping the object from the cache first means a later createWithUid for
                    // this uid builds a new object rather than returning the deleted one.
                    store.removeCachedObject(this);
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                }else{
                    // REPLACE rewrites the whole row, so the stored values are loaded first;
                    // otherwise fields never read would be written back as null.
                    if(!mHydrated){this.hydrate();};
                    // REPLACE inserts or overwrites by the uid primary key; latitude, longitude
                    // and accuracy all become null together when there is no location.
                    store.execute("REPLACE INTO " + TABLE_NAME + "(" + FIELDS + ") VALUES (?,?,?,?,?,?,?,?)",
                                  getUid(),
                                  mLevel,
                                  (mLocation == null) ? null : mLocation.getLatitude(),
                                  (mLocation == null) ? null : mLocation.getLongitude(),
                                  (mLocation != null) ? mLocation.getAccuracy() : null,
                                  mBeaconMajor,
                                  mTimestamp,
                                  mIsDeepMapsConfig);
                }
            };
        }catch(Exception e){
            Log.e(this, Log.currentMethodName(), e);
        };
    };

    /**
     * Compares each argument with the loaded value, assigns only the differing ones, and saves
     * once if any changed; the return value says whether a save happened. Locations use an
     * approximate comparison, so a tiny move may count as no change and is not stored. For
     * example, if only the timestamp differs, one field is assigned, save runs once and true is
     * returned.
     */
    public boolean
    update( @Nullable String level,
            @Nullable Location location,
            @Nullable String beaconMajor,
            @Nullable Date timestamp,
            boolean isDeepMapsConfig)
    {
        if(!mHydrated){this.hydrate();};
        boolean _updated = false;
        if(!StringUtil.nullOrEmptyEquals(mLevel, level))
        {
            _updated = true;
            mLevel = level;
        };
        if(!LocationUtil.isApproximatelyEqual(mLocation, location))
        {
            _updated = true;
            mLocation = location;
        };
        if(!StringUtil.nullOrEmptyEquals(mBeaconMajor, beaconMajor))
        {
            _updated = true;
            mBeaconMajor = beaconMajor;
        };
        if(!DateUtil.nullEquals(mTimestamp, timestamp))
        {
            _updated = true;
            mTimestamp = timestamp;
        };
        if(mIsDeepMapsConfig != isDeepMapsConfig)
        {
            _updated = true;
            mIsDeepMapsConfig = isDeepMapsConfig;
        };
        if(_updated){
            this.save();
        };
        return _updated;
    };

    /**
     * Builds SELECT DISTINCT ff.uid FROM footfall AS ff plus a WHERE clause and ORDER BY; the
     * listed sections are only logged and otherwise ignored. Returns null when there is no store
     * or the query throws.
     */
    @Override
    protected
    @Nullable Cursor
    cursorForFilters(@Nullable FilterSet set, DataObject.Sort sort, DataObject.Section section)
    {
        SqliteDB db = this.getStore();
        try{
            if(db != null)
            {
                String scribe = this.getDbTableName();
                String Q = "SELECT DISTINCT ff.uid";
                String W = "";
                String J = "";
                String G = "";
                String O = "";
                String L = "";
                ArrayList<Object> args = new ArrayList<>();

                switch(section)
                {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:{
                        Log.e(this, "Unsupported section " + section);
                        break;
                    }
                    default: break;
                };

                // With a filter set, the flag picks deep-maps or non-deep-maps rows; without one,
                // deep-maps rows are always excluded. The time window is half-open and the stop
                // bound is ignored unless a start is set. For example, start 10:00 and stop 10:05
                // with the flag false give WHERE ff.is_deep_maps_config != 1 AND ff.timestamp >= ?
                // AND ff.timestamp < ? with args [start, stop].
                if(set != null)
                {
                    // W is still empty here, so this always yields WHERE and the later appends
                    // yield AND.
                    W += ((W.length() == 0) ? " WHERE" : " AND");
                    if(set.isDeepMapsConfig)
                    {
                        W += " ff.is_deep_maps_config == 1";
                    }else{
                        W += " ff.is_deep_maps_config != 1";
                    };

                    Date _start = set.timeStart;
                    Date _stop = set.timeStop;
                    if(_start != null){
                        W += ((W.length() == 0) ? " WHERE" : " AND");
                        W += " ff.timestamp >= ?"; args.add(_start);
                        if(_stop != null)
                        {
                            W += " AND ff.timestamp < ?"; args.add(_stop);
                        };
                    };
                }else{
                    W += ((W.length() == 0) ? " WHERE" : " AND");
                    W += " ff.is_deep_maps_config != 1";
                };

                switch(sort)
                {
                    case SORT_DEFAULT:
                    case SORT_DATE:{
                        O += (O.length() > 0) ? "," : " ORDER BY";
                        O += " ff.timestamp, ff.uid";
                        break;
                    }
                    case SORT_DISTANCE:{
                        O += (O.length() > 0) ? "," : " ORDER BY";
                        // Accuracy is stored as VARCHAR, so it is cast to REAL to sort
                        // numerically; text order would put 10 before 9. The uid tie-break keeps
                        // equal accuracies in a fixed order.
                        O += " CAST(ff.accuracy AS REAL), ff.uid";
                        break;
                    }
                    case SORT_NAME:
                    case SORT_TIME_FROM_NOW:{
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                    }
                    default: break;
                };
                // Pieces are joined in SQL clause order; J, G and L stay empty here.
                Q += " FROM " + scribe + " AS ff"; /* <-- table from getDbTableName() */
                Q += J; /* <--- join inserts */
                Q += W; /* <--- here go WHERE and AND elements */
                Q += G; /* <--- GROUP BY elements */
                Q += O; /* <--- here go ORDER BY elements and their commas */
                Q += L; /* <--- LIMIT and OFFSET (not used yet) */
                return db.query(Q, args);
            };
        }catch(Exception e){
            Log.e(this, Log.currentMethodName(), e);
        };
        return null;
    }

    /**
     * Saved under a fresh uuid, stamped with the current time, and is_deep_maps_config is stored
     * false.
     */
    public static void
    log(String level, Location location, String beaconMajor)
    {
        // Built directly rather than through createWithUid, so the object is not cached; save then
        // hydrates against a uid with no row, which leaves the assigned fields in place.
        Footfall footfall = new Footfall(StringUtil.uuid());
        footfall.mLevel = level;
        footfall.mLocation = location;
        footfall.mBeaconMajor = beaconMajor;
        footfall.mTimestamp = Model.currentDateTime();
        footfall.save();
    };

    /**
     * Looks back secondsToLookBack seconds from now, so 60 gives the window [now-60s, now). Asks
     * for SORT_DISTANCE, which cursorForFilters orders by accuracy ascending, so the first result
     * is the fix with the smallest accuracy radius; null when the window has no rows.
     */
    public static
    @Nullable DataObject
    findBestFootfallInPast(int secondsToLookBack)
    {
        FilterSet search = new FilterSet();
        Date now = Model.currentDateTime();
        search.timeStart = DateUtil.addSeconds(now, -secondsToLookBack);
        search.timeStop = now;

        DataObject[] ffs = Footfall.helper().listForFilters(search, Sort.SORT_DISTANCE);
        return ffs.length == 0 ? null : ffs[0];
    };

    private static final String
    TABLE_NAME = "footfall";

    private static final java.lang.String
    FIELDS = "uid, level, latitude, longitude, accuracy, beacon_major, timestamp, is_deep_maps_config";

    private @Nullable String  mLevel;
    private @Nullable Location mLocation; // latitude, longitude, accuracy
    private @Nullable String  mBeaconMajor;
    private @Nullable Date    mTimestamp;
    /**
     * Written as the is_deep_maps_config column, which filters compare with 1.
     */
    private boolean mIsDeepMapsConfig;
};
