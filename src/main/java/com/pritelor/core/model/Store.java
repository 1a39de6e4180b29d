/*
 * Stores per-user state for data objects in SQLite tables, including favorites, calendar links,
 * feedback answers, notes, ratings, tags, filters, matches, permissions and live-session flags.
 * Most feature methods first call dynamicTable, which builds a table name from the helper's table
 * name plus a TableType suffix and creates the table if it is missing, then run SQL through the
 * SqliteDB base. Several reads are mirrored in memory maps keyed by table name and then uid. A
 * miss loads the row once and stores the result, including null or "" for a missing row, so later
 * reads skip the database. Writers update the row and the same map under the same lock. Changes
 * the UI must show end in helper.notifyChanged, and favorite, note and permission changes also
 * reach Auth or a queued AuthAction.
 */
package com.pritelor.core.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for DB related stuff.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Store extends SqliteDB {

    /**
     * Attendance states as signed strings: present "1", pending "0", absent "-1".
     */
    public static final String FEEDBACK_ENTRY_ATTENDANCE_PRESENT = "1";
    public static final String FEEDBACK_ENTRY_ATTENDANCE_PENDING = "0";
    public static final String FEEDBACK_ENTRY_ATTENDANCE_ABSENT = "-1";
    /**
     * Used as a kv_key value in isFeedbackSubmitted, where rows stored under this key are left out
     * of the submitted count.
     */
    public static final String FEEDBACK_ENTRY_STATUS_REQUIRES_EVALUATION = "-1";

    /**
     * Fixes the database file name (through its uid) and the uid, name and alias handed to
     * SqliteDB; set once in the constructor.
     */
    private final Type mType;
    /**
     * Owner id placed in the file name of non-master stores; may be null.
     */
    private final String mPid;
    /**
     * Keyed by full dynamic table name; it is also the monitor that dynamicTable, reset and clear
     * all lock, so table creation cannot overlap a reset or clear.
     */
    private final HashMap<String, String> mDynamicTables = new HashMap<String, String>();
    /**
     * Type name from getDbTypeName, then uid, then object. resetMemoryCaches leaves it untouched;
     * it is emptied only through clearObjectCache.
     */
    private final HashMap<String, HashMap<String, DataObject>> mObjectCaches = new HashMap<String, HashMap<String, DataObject>>();
    /**
     * Table name, then uid, then calendar entry; a uid mapped to null records that the row was
     * looked up and not found.
     */
    private final HashMap<String, HashMap<String, CalendarCacheEntry>> mCalendarCache = new HashMap<String, HashMap<String, CalendarCacheEntry>>();
    /**
     * Same shape and null-for-missing rule as the calendar cache, holding favorite rows.
     */
    private final HashMap<String, HashMap<String, FaveCacheEntry>> mFavoritesCache = new HashMap<String, HashMap<String, FaveCacheEntry>>();
    /**
     * Built lazily by canFavorite from details display type to the favorite tab listing it; null
     * until first use and set back to null by resetMemoryCaches.
     */
    private HashMap<String, TabDefinition> mCanFavoriteCache = null;
    /**
     * Table name, then uid, then permission string; "" records that no permissions row exists, as
     * opposed to a uid not loaded yet.
     */
    private final HashMap<String, HashMap<String, String>> mUserPermissionsCache = new HashMap<String, HashMap<String, String>>();
    /**
     * One helper per table name for which getAccess ever returned nonzero, so resetAllAccess knows
     * which tables' permission and access caches to clear.
     */
    private final HashMap<String, DataObject> mAccessObjects = new HashMap<String, DataObject>();
    /**
     * Table name, then uid, then access level; a null value stands for access 0.
     */
    private final HashMap<String, HashMap<String, Integer>> mAccessCache = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Table name, then uid, then the Auth answer to whether registration is required.
     */
    private final HashMap<String, HashMap<String, Boolean>> mRegistrationRequiredCache = new HashMap<String, HashMap<String, Boolean>>();
    /**
     * Table name, then uid, then remaining registration spots. No database table backs it, and it
     * is guarded by the mRegistrationRequiredCache monitor rather than its own.
     */
    private final HashMap<String, HashMap<String, Integer>> mRegistrationSpotsCache = new HashMap<String, HashMap<String, Integer>>();
    private final HashMap<String, String> mDistanceCache = new HashMap<String, String>();
    /**
     * Ticket availability JSON keyed by event id; memory only and not cleared by
     * resetMemoryCaches.
     */
    private final HashMap<String, JSONObject> mTicketsAvailableCache = new HashMap<String, JSONObject>();
    /**
     * Table name, then uid, then the session-live joined value.
     */
    private final HashMap<String, HashMap<String, Integer>> mUserRadarCache = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Key is the object's class simple name, "_", and its details display type; the value comes
     * from Auth.
     */
    private final HashMap<String, Integer> mFavouriteModeCache = new HashMap<String, Integer>();
    /**
     * Lazily loaded event-to-friend-count map; null means not loaded yet, and resetFriendCounts
     * sets it back to null.
     */
    private HashMap<String, Integer> mEventFriendCountCache = null;

    private Object mFileCache;

    @Nullable
    public static File folder(Context context) {
        // Resolves to a "databases" folder inside the app folder. The result is null when there is
        // no app folder or the folder cannot be created, so every caller must handle null.
        File ret = FileUtil.getAppFolder(context);

        if (ret != null) {
            ret = new File(ret.getAbsolutePath() + File.separator + "databases" + File.separator);
            // exists() is checked first because mkdirs() returns false for a folder that already
            // exists, which would otherwise be logged as a failure.
            if (!ret.exists() && !ret.mkdirs()) {
                Log.e(Store.class, Log.currentMethodName() + " could not create " + ret);
                ret = null;
            }
        }
        return ret;
    }

    @Nullable
    public static File pathForTypeAndPid(Context context, Type type, @Nullable String pid) {
        File folder = folder(context);

        // Example: MASTER ignores pid and gives databases/master.sqlite. LOCAL with pid "42" gives
        // databases/42_local.sqlite, and LOCAL with a null pid gives databases/local.sqlite.
        return folder == null ? null :
                new File(folder.getAbsolutePath() + File.separator + (type == Type.MASTER || pid == null ? "" : pid + "_")  + type.getUid() + ".sqlite");
    }

    /**
     * Deletes every entry in the databases folder. Each failure is logged and the loop goes on, so
     * one locked file does not stop the rest.
     */
    public static void removeAllFiles(Context context) {
        File folder = folder(context);

        if (folder != null) {
            File[] files = folder.listFiles();

            // Walks the array from the end; ii is decremented before indexing, so the indices
            // visited run from length-1 down to 0.
            for (int ii=files.length; ii>0; ) {
                File file = files[--ii];

                try {
                    FileUtil.delete(file);
                } catch (Exception ex) {
                    Log.e(Store.class, Log.currentMethodName(), ex);
                }
            }
        }
    }

    /**
     * Passes the type's uid, name and alias to SqliteDB along with the file path and encryption
     * key; pid is kept only for getPid.
     */
    protected Store(Type type, File path, String encryptionKey, @Nullable String pid) {
        super(type.getUid(), type.getName(), type.getAlias(), path, encryptionKey);

        mType = type;
        mPid = pid;
    }

    public String getPid() {
        return mPid;
    }

    /**
     * Clears the per-table feature caches and the lazy favorite-tab map. Object, ticket and
     * friend-count caches are not touched here; they have their own clear or reset methods.
     */
    void resetMemoryCaches() {
        mDynamicTables.clear();
        mCanFavoriteCache = null;
        mCalendarCache.clear();
        mFavoritesCache.clear();
        mUserPermissionsCache.clear();
        mAccessObjects.clear();
        mAccessCache.clear();
        mRegistrationRequiredCache.clear();
        mRegistrationSpotsCache.clear();
        mUserRadarCache.clear();
        mFavouriteModeCache.clear();
    }

    /**
     * Reset the cache and the db
     */
    void reset() {
        // Holds the same monitor as dynamicTable, so no table is created between resetting the
        // database and dropping the caches that referred to it.
        synchronized (mDynamicTables) {
            resetDb();
            resetMemoryCaches();
        }
    }

    void clear() {
        synchronized (mDynamicTables) {
            // Same as reset, except the tables are emptied through clearAllTables instead of
            // resetDb.
            clearAllTables();
            resetMemoryCaches();
        }
    }

    /**
     * Hook for subclasses. open calls it on a new background thread after migrate has finished;
     * the default does nothing.
     */
    protected void asyncOpen() {}

    @Override
    public void open() {
        super.open();

        // migrate runs on the calling thread, so the schema is current before open returns and
        // before asyncOpen starts.
        migrate();

        // One plain thread is started per open call and nothing joins it, so asyncOpen may still
        // be running after open returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                asyncOpen();
            }
        }).start();
    }

    /**
     * Once opened, a store is maintained in memory; closing it is refused.
     */
    @Override
    public void close() {
        Log.e(this, "Do not close me, reallocate instead and I will close when I go out of memory");
        // The base stays open
    }

    /**
     * Enum with the different types of tables used for storing user data.
     * These are used to ensure a unique name for each table.
     */
    public enum TableType {
        /**
         * Each constant's string is the suffix that dynamicTable appends after the helper's table
         * name and an underscore; for example, USER_NOTE on table "session" gives
         * session_user_note.
         */
        CALENDAR("calendar"),
        DEEPMAPS_BEACON_CONFIG("beacon_deepmaps_config"),
        FAVORITE("favorite"),
        FEEDBACK("user_feedback"),
        FILTER("user_filter"),
        MATCHES("matches"),
        MESSAGE("message"),
        SESSION_LIVE("session_live"),
        TICKETS("event_tickets"),
        UA_TAG("ua_tag"),
        USER_NOTE("user_note"),
        USER_PERMISSIONS("user_permissions"),
        USER_RATING("user_rating"),
        USER_TAG("user_tag");

        private String mName;

        TableType(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            // dynamicTable builds table names through string concatenation, which calls this, so
            // changing a name points the store at a different, empty table.
            return mName;
        }
    }

    public enum Type {
        /**
         * The uid becomes part of the .sqlite file name from pathForTypeAndPid; the name and alias
         * go to the SqliteDB constructor.
         */
        MASTER("master", "Master", "master_db"),
        LOCAL("local", "Local", "local_db");

        private String mUid;
        private String mName;
        private String mAlias;

        Type(String uid, String name, String alias) {
            mUid = uid;
            mName = name;
            mAlias = alias;
        }

        public String getUid() {
            return mUid;
        }

        public String getName() {
            return mName;
        }

        public String getAlias() {
            return mAlias;
        }
    }

    /**
     * Called by open right after the base opens and before asyncOpen; subclasses bring the schema
     * of their tables up to date here.
     */
    protected abstract void migrate();
    /**
     * Return the dynamic table name for an object and a table type
     * e.g. tv_show_favorite
     *
     * The table is created on first use if it does not exist yet.
     */
    @NonNull
    public String dynamicTable(@Nullable DataObject helper, @NonNull TableType type) throws Exception {
        // Example: helper table "session" with FAVORITE gives "session_favorite", and a null
        // helper gives "main_favorite". For an unrecognised type the name is still returned, but
        // no table is created and only an error is logged.
        String ret = (helper == null ? "main" : helper.getDbTableName() ) + "_" + type;

        // Under this monitor two threads cannot both see tableExists false and issue the same
        // CREATE. Each case checks tableExists before creating, so repeated calls are harmless.
        synchronized (mDynamicTables) {
            if (!mDynamicTables.containsKey(ret)) {
                // create?
                switch (type) {
                    case FAVORITE:
                        // uid of the object we've "favorited" and the timestamp
                        if (!tableExists(ret)) {
                            // One row per uid. synced and evb_synced hold the strings '0' or '1',
                            // and queries test them directly with WHERE synced or WHERE NOT
                            // synced, relying on SQLite's numeric conversion.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "timestamp TIME NOT NULL," +
                                    "status INTEGER DEFAULT 0," +
                                    "reason VARCHAR DEFAULT NULL," +
                                    "synced VARCHAR DEFAULT '0'," +
                                    "degree INTEGER DEFAULT NULL," +
                                    "registration_status INTEGER DEFAULT NULL," +
                                    "evb_synced VARCHAR DEFAULT '0')");
                        }
                        break;

                    case SESSION_LIVE:
                        // uid of the session and whether the user joined it
                        if (!tableExists(ret)) {
                            // One row per session uid; joined defaults to 0 when a row is written
                            // without it.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "joined INTEGER DEFAULT 0)");
                        }
                        break;

                    case FILTER:
                        // uids of the objects whose filter is on, per context
                        if (!tableExists(ret)) {
                            // No primary key. The unique (context, uid) index makes setFilterOn's
                            // REPLACE keep at most one row per object per context.
                            execute("CREATE TABLE " + ret +
                                    " (context VARCHAR NOT NULL," +
                                    "uid VARCHAR NOT NULL)");
                            execute("CREATE UNIQUE INDEX " + ret + "_unique ON " + ret + "(context,uid)");
                        }
                        break;

                    case MATCHES:
                        // attendee's and tags create matches
                        if (!tableExists(ret)) {
                            // Attendee and tag repeat freely across rows; the two indexes serve
                            // lookups by attendee, as in getTagsWithAttendee, and by tag.
                            execute("CREATE TABLE " + ret +
                                    " (attendee INTEGER NOT NULL," +
                                    "tag INTEGER NOT NULL," +
                                    "sort_order INTEGER DEFAULT 0)");
                            execute("CREATE INDEX " + ret + "_att_idx ON " + ret + "(attendee)");
                            execute("CREATE INDEX " + ret + "_tag_idx ON " + ret + "(tag)");
                        }
                        break;

                    case CALENDAR:
                        // Tables where we keep track of all the events that we've added to our local calendar
                        if (!tableExists(ret)) {
                            // The numeric columns default to 0, which the getters report as not
                            // set. The title and subtitle columns are filled only by
                            // setReminderSeconds' insert.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "calendar_event_identifier INTEGER DEFAULT 0," +
                                    "reminder_seconds INTEGER DEFAULT 0," +
                                    "reminder_title VARCHAR DEFAULT NULL," +
                                    "reminder_subtitle VARCHAR DEFAULT NULL)");
                        }
                        break;

                    case MESSAGE:
                        // table where we keep track of the messages
                        if (!tableExists(ret)) {
                            // The unique (master_type, uid) index allows the same uid under
                            // different master types; parent_uid is indexed separately for lookups
                            // by parent.
                            execute("CREATE TABLE " + ret +
                                    " (master_type VARCHAR NOT NULL," +
                                    "uid VARCHAR NOT NULL," +
                                    "type INTEGER DEFAULT 0," +
                                    "sender VARCHAR DEFAULT NULL," +
                                    "recipient VARCHAR DEFAULT NULL," +
                                    "subject VARCHAR DEFAULT NULL," +
                                    "body VARCHAR DEFAULT NULL," +
                                    "status INTEGER DEFAULT 0," +
                                    "moderation INTEGER DEFAULT 0," +
                                    "timestamp TIME DEFAULT NULL," +
                                    "visible BOOL DEFAULT 1," +
                                    "synced VARCHAR DEFAULT '0'," +
                                    "parent_uid BOOL DEFAULT NULL," +
                                    "anonymous BOOL DEFAULT 0)");
                            execute("CREATE UNIQUE INDEX " + ret + "_unique ON " + ret + "(master_type,uid)");
                            execute("CREATE INDEX " + ret + "_parent_uid ON " + ret + "(parent_uid)");
                        }
                        break;

                    case USER_PERMISSIONS:
                        // permissions of the user per object
                        if (!tableExists(ret)) {
                            // At most one permission string per uid; setUserPermissions deletes
                            // the row instead of storing an empty value.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "permissions VARCHAR NOT NULL)");
                        }
                        break;

                    case FEEDBACK:
                        if (!tableExists(ret)) {
                            // The unique (uid, kv_key) index makes each REPLACE in setFeedback
                            // overwrite the earlier answer to the same question for the same
                            // object.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR NOT NULL," +
                                    "kv_key VARCHAR NOT NULL," +
                                    "kv_value VARCHAR DEFAULT NULL," +
                                    "timestamp TIME DEFAULT NULL," +
                                    "synced VARCHAR DEFAULT '0'," +
                                    "entity_uid VARCHAR DEFAULT 0," +
                                    "feedback_set_id VARCHAR DEFAULT 0)");
                            execute("CREATE UNIQUE INDEX " + ret + "_unique ON " + ret + "(uid,kv_key)");
                        }
                        break;

                    case USER_NOTE:
                        if (!tableExists(ret)) {
                            // One note per uid; an empty note is stored as NULL by setUserNote.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "note VARCHAR DEFAULT NULL," +
                                    "timestamp TIME DEFAULT NULL," +
                                    "synced VARCHAR DEFAULT '0')");
                        }
                        break;

                    case USER_RATING:
                        if (!tableExists(ret)) {
                            // rating stays NULL only if written that way; setUserRating deletes
                            // the row for a null rating instead.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "rating INTEGER DEFAULT NULL)");
                        }
                        break;

                    case USER_TAG:
                        if (!tableExists(ret)) {
                            // The unique (object_uid, tag) index lets each tag appear once per
                            // object.
                            execute("CREATE TABLE " + ret +
                                    " (object_uid VARCHAR NOT NULL," +
                                    "tag VARCHAR NOT NULL)");
                            execute("CREATE UNIQUE INDEX " + ret + "_unique ON " + ret + "(object_uid,tag)");
                        }
                        break;

                    case UA_TAG:
                        if (!tableExists(ret)) {
                            // tag is the primary key, so addUaTag's REPLACE keeps exactly one row
                            // per tag.
                            execute("CREATE TABLE " + ret +
                                    " (tag VARCHAR PRIMARY KEY)");
                        }
                        break;

                    case DEEPMAPS_BEACON_CONFIG:
                        if (!tableExists(ret)) {
                            // The beacon columns are declared as text; no method in this class
                            // reads or writes them.
                            execute("CREATE TABLE " + ret +
                                    " (uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "level VARCHAR," +
                                    "latitude VARCHAR," +
                                    "longitude VARCHAR," +
                                    "beacon_major VARCHAR)");
                        }
                        break;

                    default:
                        Log.e(this, Log.currentMethodName() + ": Unrecognized table type: " + type);
                }
            }
        }
        return ret;
    }

    @Nullable
    public String attachedDynamicTable(@Nullable DataObject helper, @NonNull TableType type) throws Exception {
        // Makes sure the table exists, then qualifies it with the store alias from getAlias (for
        // example local_db.session_favorite). The qualified form is for SQL that names the table
        // through the attached-database schema.
        String table = dynamicTable(helper, type);
        return getAlias() + "." + table;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // OBJECT CACHE
    ///////////////////////////////////////////////////////////////////////////////

    @Nullable
    DataObject getCachedObject(@Nullable String uid, @Nullable String tablename) {
        // Returns null for a null uid, a null table name or any miss. setCachedObject files
        // objects under helper.getDbTypeName(), so tablename must be that value to get a hit.
        DataObject ret = null;

        if (uid != null && tablename != null) {
            synchronized (mObjectCaches) {
                HashMap<String, DataObject> tmp = mObjectCaches.get(tablename);
                if (tmp != null) {
                    ret = tmp.get(uid);
                }
            }
        }
        return ret;
    }

    /**
     * Creates the type's map on first use and replaces any earlier object with the same uid.
     */
    void setCachedObject(@Nullable DataObject helper) {
        if (helper != null) {
            synchronized (mObjectCaches) {
                HashMap<String, DataObject> tmp = mObjectCaches.get(helper.getDbTypeName());

                if (tmp == null) {
                    tmp = new HashMap<String, DataObject>();
                    mObjectCaches.put(helper.getDbTypeName(), tmp);
                }
                tmp.put(helper.getUid(), helper);
            }
        }
    }

    void removeCachedObject(@Nullable DataObject helper) {
        if (helper != null) {
            synchronized (mObjectCaches) {
                HashMap<String, DataObject> tmp = mObjectCaches.get(helper.getDbTypeName());

                if (tmp != null) {
                    // A missing map means nothing of that type was ever cached, so there is
                    // nothing to remove.
                    tmp.remove(helper.getUid());
                }
            }
        }
    }

    void clearObjectCache() {
        synchronized (mObjectCaches) {
            // Drops every type's map at once.
            mObjectCaches.clear();
        }
    }

    void clearObjectCache(@Nullable DataObject helper) {
        if (helper != null) {
            synchronized (mObjectCaches) {
                HashMap<String, DataObject> tmp = mObjectCaches.get(helper.getDbTypeName());

                if (tmp != null) {
                    // Empties only the map for the helper's type and keeps the map object itself.
                    tmp.clear();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // CALENDAR
    ///////////////////////////////////////////////////////////////////////////////

    private static class CalendarCacheEntry {
        /**
         * In-memory copy of one calendar row. The setters change its fields in place, so anyone
         * holding the same entry sees the new identifier or seconds.
         */
        @Nullable
        private long mCalendarEventIdentifier;
        private double mReminderSeconds;

        public CalendarCacheEntry(final long calendarEventIdentifier, final double reminderSeconds) {
            mCalendarEventIdentifier = calendarEventIdentifier;
            mReminderSeconds = reminderSeconds;
        }
    }

    /**
     * Returns the live map for the helper's table, creating it if needed. With a null table name
     * it returns a throwaway map, so anything written to it is lost.
     */
    @NonNull
    private HashMap<String, CalendarCacheEntry> calendarCache(@NonNull DataObject helper) {
        HashMap<String, CalendarCacheEntry> ret;

        synchronized (mCalendarCache) {
            String dbTableName = helper.getDbTableName();
            if (dbTableName == null) {
                Log.e(this, Log.currentMethodName() + ": getDbTableName is null");
                ret = new HashMap<String, CalendarCacheEntry>();
            } else {
                ret = mCalendarCache.get(dbTableName);
                if (ret == null) {
                    ret = new HashMap<String, CalendarCacheEntry>();
                    mCalendarCache.put(dbTableName, ret);
                }
            }
        }
        return ret;
    }

    @Nullable
    private CalendarCacheEntry calendarCacheEntry(@NonNull DataObject helper) {
        CalendarCacheEntry ret = null;
        // The cache is consulted with containsKey rather than a null check, because null is stored
        // on purpose for objects without a row.
        String uid = helper.getUid();

        if (uid == null) {
            Log.e(this, Log.currentMethodName() + ": Object doesn't have an uid");
        } else {
            synchronized (mCalendarCache) {
                HashMap<String, CalendarCacheEntry> cache = calendarCache(helper);

                if (cache.containsKey(uid)) {
                    ret = cache.get(uid);
                } else {
                    Cursor cursor = null;

                    try {
                        String table = dynamicTable(helper, TableType.CALENDAR);
                        String query = "SELECT calendar_event_identifier, reminder_seconds FROM " + table + " WHERE uid = ?";
                        cursor = query(query, uid);
                        // uid is the primary key, so there is at most one row and only the first
                        // is read.
                        if (cursor.moveToNext()) {
                            ret = new CalendarCacheEntry(lng(cursor, 0), doubl(cursor, 1));
                        }
                        // Reached only when the query succeeded, so a missing row is cached as
                        // null, while an exception caches nothing and the next call queries again.
                        cache.put(uid, ret);
                    } catch (Exception ex) {
                        Log.e(this, Log.currentMethodName(), ex);
                    } finally {
                        // The cursor is closed in finally, so an exception while reading still
                        // releases it; a failure while closing is only logged.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (SQLiteException ex) {
                                Log.e(this, Log.currentMethodName() + " close", ex);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the object has no uid, no calendar row, or a row that never received an
     * identifier.
     */
    public long getCalendarEventIdentifier(@NonNull DataObject helper) {
        long ret = 0;
        CalendarCacheEntry entry = calendarCacheEntry(helper);
        if (entry != null) {
            ret = entry.mCalendarEventIdentifier;
        }
        return ret;
    }

    public void setCalendarEventIdentifier(@NonNull DataObject helper, long calendarEventIdentifier) {
        // The whole read-then-write runs under mCalendarCache. calendarCacheEntry locks the same
        // monitor again, which Java's reentrant monitors allow.
        synchronized (mCalendarCache) {
            try {
                String table = dynamicTable(helper, TableType.CALENDAR);
                CalendarCacheEntry oldEntry = calendarCacheEntry(helper);

                // No row yet: insert one and cache a fresh entry. Otherwise update the column and
                // change the cached entry in place.
                if (oldEntry == null) {
                    String query = "INSERT INTO " + table + "( uid, calendar_event_identifier ) VALUES ( ? , ? )";
                    execute(query, helper.getUid(), calendarEventIdentifier);
                    // Reminder seconds start at 0, matching the column default for the row just
                    // inserted.
                    CalendarCacheEntry entry = new CalendarCacheEntry(calendarEventIdentifier, 0);
                    HashMap<String, CalendarCacheEntry> cache = calendarCache(helper);
                    cache.put(helper.getUid(), entry);
                } else {
                    String query = "UPDATE " + table + " SET calendar_event_identifier = ? WHERE uid = ?";
                    execute(query, calendarEventIdentifier, helper.getUid());

                    ((CalendarCacheEntry) oldEntry).mCalendarEventIdentifier = calendarEventIdentifier;
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }

    /**
     * Returns 0 when there is no row; the cached entry keeps whatever setReminderSeconds last
     * stored.
     */
    public double getReminderSeconds(@NonNull DataObject helper) {
        double ret = 0;
        CalendarCacheEntry entry = calendarCacheEntry(helper);
        if (entry != null) {
            ret = entry.mReminderSeconds;
        }
        return ret;
    }

    public void setReminderSeconds(@NonNull DataObject helper, double reminderSeconds) {
        synchronized (mCalendarCache) {
            try {
                String table = dynamicTable(helper, TableType.CALENDAR);
                CalendarCacheEntry oldEntry = calendarCacheEntry(helper);

                if (oldEntry == null) {
                    // Clearing a reminder on an unlinked object writes nothing. Example: 0 with no
                    // row leaves table and cache unchanged, while 900 with no row inserts the
                    // seconds together with a title and subtitle.
                    if (reminderSeconds != 0) {
                        String query = "INSERT INTO " + table + "( uid, reminder_seconds, reminder_title, reminder_subtitle ) VALUES ( ? , ?, ?, ? )";
                        // The title is the object's name and the subtitle its formatted start
                        // time. The update branch changes only the seconds, so these keep the
                        // values from the first insert.
                        execute(query, helper.getUid(), reminderSeconds, helper.getName(), DateUtil.uiMonthDayTime(helper.getTimeStart(), true));
                        CalendarCacheEntry entry = new CalendarCacheEntry(0, reminderSeconds);
                        HashMap<String, CalendarCacheEntry> cache = calendarCache(helper);
                        cache.put(helper.getUid(), entry);
                    }
                } else {
                    String query = "UPDATE " + table + " SET reminder_seconds = ? WHERE uid = ?";
                    execute(query, reminderSeconds, helper.getUid());

                    ((CalendarCacheEntry) oldEntry).mReminderSeconds = reminderSeconds;
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }

    @Nullable
    public String getReminderTitle(@NonNull DataObject helper) {
        // Read straight from the table on each call; the calendar cache does not hold titles.
        String ret = null;

        try {
            String table = dynamicTable(helper, TableType.CALENDAR);
            String query = "SELECT reminder_title FROM " + table + " WHERE uid = ?";
            ret = getString(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    @Nullable
    public String getReminderSubtitle(@NonNull DataObject helper) {
        // Same uncached lookup as getReminderTitle, for the subtitle column.
        String ret = null;

        try {
            String table = dynamicTable(helper, TableType.CALENDAR);
            String query = "SELECT reminder_subtitle FROM " + table + " WHERE uid = ?";
            ret = getString(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // FAVORITE
    ///////////////////////////////////////////////////////////////////////////////

    private static class FaveCacheEntry {
        /**
         * Immutable snapshot of one favorite row; setFavorite replaces the whole entry instead of
         * changing it.
         */
        @Nullable
        private final Date mTimestamp;
        private final int mDegree;
        private final int mRegistrationStatus;
        @Nullable
        private final String mReason;

        public FaveCacheEntry(@Nullable Date timestamp, int degree, int registrationStatus, @Nullable String reason) {
            mTimestamp = timestamp;
            mDegree = degree;
            mRegistrationStatus = registrationStatus;
            mReason = reason;
        }
    }

    /**
     * Returns the live map for the helper's table; with a null table name it returns a throwaway
     * map, as calendarCache does.
     */
    @NonNull
    private HashMap<String, FaveCacheEntry> favoritesCache(@NonNull DataObject helper) {
        HashMap<String, FaveCacheEntry> ret;

        synchronized (mFavoritesCache) {
            String dbTableName = helper.getDbTableName();
            if (dbTableName == null) {
                Log.e(this, Log.currentMethodName() + ": getDbTableName is null");
                ret = new HashMap<String, FaveCacheEntry>();
            } else {
                ret = mFavoritesCache.get(dbTableName);
                if (ret == null) {
                    ret = new HashMap<String, FaveCacheEntry>();
                    mFavoritesCache.put(dbTableName, ret);
                }
            }
        }
        return ret;
    }

    @Nullable
    private FaveCacheEntry favoriteCacheEntry(@NonNull DataObject helper) {
        FaveCacheEntry ret = null;
        String uid = helper.getUid();

        if (uid == null) {
            Log.e(this, Log.currentMethodName() + ": Object doesn't have an uid");
        } else {
            synchronized (mFavoritesCache) {
                HashMap<String, FaveCacheEntry> cache = favoritesCache(helper);

                // A cached null means the object has no favorite row, and it is returned without
                // querying.
                if (cache.containsKey(uid)) {
                    ret = cache.get(uid);
                } else {
                    Cursor cursor = null;

                    try {
                        String table = dynamicTable(helper, TableType.FAVORITE);
                        String query = "SELECT timestamp, degree, registration_status, reason FROM " + table + " WHERE uid = ?";
                        cursor = query(query, uid);
                        if (cursor.moveToNext()) {
                            ret = new FaveCacheEntry(date(cursor, 0), integer(cursor, 1),
                                    integer(cursor, 2), string(cursor, 3, null));
                        }
                        // Stored only after a successful query, so a missing row is cached as null
                        // and an exception leaves the uid unloaded for a retry.
                        cache.put(uid, ret);
                    } catch (Exception ex) {
                        Log.e(this, Log.currentMethodName(), ex);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (SQLiteException ex) {
                                Log.e(this, Log.currentMethodName() + " close", ex);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public boolean canFavorite(@NonNull DataObject helper) {
        // The map is built once from Model's favorite tabs, skipping note tabs. A display type
        // listed under several tabs ends up mapped to the last of them. resetMemoryCaches forces a
        // rebuild.
        if (mCanFavoriteCache == null) {
            mCanFavoriteCache = new HashMap<String, TabDefinition>();
            TabDefinition[] allTabs = Model.sharedInstance().getFavoriteTabs();

            for (TabDefinition tab : allTabs) {
                if (tab.getType() != TabDefinition.Type.TAB_TYPE_NOTE) {
                    for (String typeName : tab.getTypes()) {
                        mCanFavoriteCache.put(typeName, tab);
                    }
                }
            }
        }
        // An object can be favorited only if its details display type appears in some non-note
        // favorite tab.
        return mCanFavoriteCache.containsKey(helper.getDetailsDisplayType());
    }

    @Nullable
    public Date getFavoriteTimestamp(@NonNull DataObject helper) {
        Date ret = null;
        FaveCacheEntry entry = favoriteCacheEntry(helper);
        if (entry != null) {
            ret = entry.mTimestamp;
        }
        return ret;
    }

    /**
     * 0 covers both "no row" and "row with degree 0". The list queries treat only degree != 0 as
     * favorited.
     */
    public int getFavoriteDegree(@NonNull DataObject helper) {
        int ret = 0;
        FaveCacheEntry entry = favoriteCacheEntry(helper);
        if (entry != null) {
            ret = entry.mDegree;
        }
        return ret;
    }

    public int getRegistrationStatus(@NonNull DataObject helper) {
        int ret = 0;
        FaveCacheEntry entry = favoriteCacheEntry(helper);
        if (entry != null) {
            ret = entry.mRegistrationStatus;
        }
        return ret;
    }

    @Nullable
    public String getRegistrationReason(@NonNull DataObject helper) {
        String ret = null;
        FaveCacheEntry entry = favoriteCacheEntry(helper);
        if (entry != null) {
            ret = entry.mReason;
        }
        return ret;
    }

    public void setFavorite(@NonNull DataObject helper, int degree, int registrationStatus, Activity activity, boolean sync) {
        // The local write is stamped now, has no reason and is marked unsynced; the sync action is
        // queued only when sync is true and the action is supported.
        setFavorite(helper, degree, registrationStatus, null, null, false);

        if (sync) {
            AuthAction action = new AuthAction(activity, AuthAction.Type.ACTION_FAVORITE_SYNC_UNSYNCED, helper, null);
            if (action.isSupported()) {
                action.enqueue();
            }
        }
    }

    public void setFavorite(@NonNull DataObject helper, int degree, int registrationStatus, Date timestamp, String reason, boolean synced) {
        synchronized (mFavoritesCache) {
            // The change check compares the helper's values before the REPLACE below, so follow-up
            // work runs only when degree or registration status really moves.
            boolean degreeOrRegistrationStatusDidChange = false;
            if (helper.getFavoriteDegree() != degree || helper.getRegistrationStatus() != registrationStatus) {
                degreeOrRegistrationStatusDidChange = true;
            }

            HashMap<String, FaveCacheEntry> cache = favoritesCache(helper);
            if (timestamp == null) {
                // A missing timestamp becomes the current system time, so every row carries a time
                // for the MAX(timestamp) queries.
                timestamp = Model.systemDateTime();
            }

            try {
                String table = dynamicTable(helper, TableType.FAVORITE);
                // REPLACE rewrites the whole row. Columns not listed, such as status and
                // evb_synced, return to their defaults on every write, which marks the row as not
                // synced to Eventbase again.
                String query = "REPLACE INTO " + table + "( uid, timestamp, degree, registration_status, reason, synced ) VALUES ( ?, ?, ?, ?, ?, ? )";
                // synced is written as the string "1" or "0", matching the VARCHAR column and the
                // WHERE synced tests.
                execute(query, helper.getUid(), timestamp, degree, registrationStatus, reason, synced ? "1" : "0");
                FaveCacheEntry entry = new FaveCacheEntry(timestamp, degree, registrationStatus, reason);
                cache.put(helper.getUid(), entry);

                if (degreeOrRegistrationStatusDidChange) {

                    // Degree 0 means unfavorited: the object is removed from the calendar and its
                    // reminder is cleared.
                    if (degree == 0) {
                        helper.addToCalendar(false);
                        helper.setReminderSeconds(0);
                    } else {
                        // When favorited, calendar entry and reminder are added only if the object
                        // supports them and the matching preference is on.
                        if (helper.canAddToCalendar() && Prefs.sharedInstance().getAddAllFavoritesToCalendar()) {
                            helper.addToCalendar(true);
                        }

                        if (helper.canBeReminded() && Prefs.sharedInstance().getRemindAllFavoritesSeconds() > 0) {
                            helper.setReminderSeconds(Prefs.sharedInstance().getRemindAllFavoritesSeconds());
                        }
                    }

                    // Any favorite change clears the object's stored permissions;
                    // setUserPermissions notifies Auth only if a value was there.
                    helper.setUserPermissions(null);
                    helper.notifyChanged();

                    // Mirror the change on the linked object (attendee <-> master type), leaving it unsynced
                    if (!synced) {
                        // Example: setting an attendee to degree 2 also sets its master type to
                        // degree 2, with the same timestamp, that object's own registration status
                        // and an unsynced flag. The getFavoriteDegree() != degree test stops the
                        // linked call from bouncing back once both hold the same degree.
                        DataObject alternativeObject;

                        if (helper instanceof Attendee) {
                            alternativeObject = helper.getMasterType();
                        } else {
                            alternativeObject = helper.getAttendee();
                        }

                        if (alternativeObject != null && alternativeObject.canBeFavorited() && alternativeObject.getFavoriteDegree() != degree) {
                            // The linked object is written through its own store, which may be a
                            // different Store instance from this one.
                            Store store = alternativeObject.getStore();

                            if (store != null) {
                                store.setFavorite(alternativeObject, degree, alternativeObject.getRegistrationStatus(), timestamp, null, false);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }

    /**
     * Marks every row of the helper's favorite table, not a single object.
     */
    public void setAllEventbaseFavoritesSynced(@NonNull DataObject helper) {
        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "UPDATE " + table + " SET evb_synced = '1'";
            execute(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    /**
     * ret stays false; true is returned only from inside the loop when a match is found.
     */
    public boolean hasCategoryBeenFavorited(@NonNull DataObject helper, @NonNull String guid) {
        boolean ret = false;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT uid FROM " + table + " WHERE degree != 0";
            // Every favorited uid is turned back into an object, so the cost grows with favorites
            // times categories.
            String[] uids = getStrings(query);

            for (String uid : uids) {
                DataObject obj = helper.findByUid(uid);

                // Only Index objects have their categories checked; other favorited objects never
                // match.
                if (obj instanceof Index) {
                    for (DataObject category : obj.getCategories()) {
                        if (guid.equals(category.getUid())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    /**
     * Returns objects whose row has a nonzero degree, or DataObject.EMPTY_ARRAY on failure, so
     * callers never get null.
     */
    @NonNull
    public DataObject[] getFavorites(@NonNull DataObject helper) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT uid FROM " + table + " WHERE degree != 0";
            String[] uids = getStrings(query);

            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    @NonNull
    public DataObject[] getAllFavorites(@NonNull DataObject helper, boolean onlyUnsynced) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);

            String query;

            if (onlyUnsynced) {
                // '0' converts to numeric 0 in SQLite, so NOT synced is true for rows written with
                // synced "0".
                query = "SELECT uid FROM " + table + " WHERE NOT synced";
            } else {
                query = "SELECT uid FROM " + table;
            }
            String[] uids = getStrings(query);

            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    /**
     * Same selection as getAllFavorites, returned in the map form built by
     * findAndMapObjectsForUids; falls back to DataObject.EMPTY_MAP on failure.
     */
    @NonNull
    public HashMap<String, DataObject> getAllFavoritesMap(@NonNull DataObject helper, boolean onlyUnsynced) {
        HashMap<String, DataObject> ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);

            String query;

            if (onlyUnsynced) {
                query = "SELECT uid FROM " + table + " WHERE NOT synced";
            } else {
                query = "SELECT uid FROM " + table;
            }
            String[] uids = getStrings(query);

            ret = helper.findAndMapObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_MAP;
        }
        return ret;
    }

    /**
     * Objects whose row is flagged synced, whatever their degree.
     */
    @NonNull
    public DataObject[] getAllSyncedFavorites(@NonNull DataObject helper) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT uid FROM " + table + " WHERE synced";
            String[] uids = getStrings(query);

            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    /**
     * Uses the separate evb_synced flag. Every setFavorite REPLACE sets it back to '0', and
     * setAllEventbaseFavoritesSynced sets it to '1' for all rows.
     */
    @NonNull
    public DataObject[] getUnsyncedEventbaseFavorites(@NonNull DataObject helper) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT uid FROM " + table + " WHERE NOT evb_synced";
            String[] uids = getStrings(query);

            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    /**
     * Example: degree 2 with onlyUnsynced true returns only rows at degree 2 still flagged '0'.
     */
    @NonNull
    public DataObject[] getFavoritesWithDegree(@NonNull DataObject helper, int degree, boolean onlyUnsynced) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);

            String query;
            if (onlyUnsynced) {
                query = "SELECT uid FROM " + table + " WHERE NOT synced AND degree = ?";
            } else {
                query = "SELECT uid FROM " + table + " WHERE degree = ?";
            }

            String[] uids = getStrings(query, degree);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    /**
     * Newest timestamp among rows flagged synced.
     */
    @Nullable
    public Date getMaxSyncedFavoriteTimestamp(DataObject helper) {
        Date ret = null;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";
            ret = getDate(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public boolean hasUnsyncedFavorites(DataObject helper) {
        boolean ret = false;

        try {
            String table = dynamicTable(helper, TableType.FAVORITE);
            String query = "SELECT uid FROM " + table + " WHERE NOT synced";

            ret = getInt(query) > 0;
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    /**
     * The helper only selects the table; every favorite row in that table is deleted.
     */
    public void resetFavorites(DataObject helper) {
        HashMap<String, FaveCacheEntry> cacheCopy;

        synchronized (mFavoritesCache) {
            HashMap<String, FaveCacheEntry> cache = favoritesCache(helper);

            // We clone the entire cache, we will have to take some actions on each entry...
            cacheCopy = (HashMap<String, FaveCacheEntry>) cache.clone();

            // The cache is emptied under the lock together with the delete. The callbacks below
            // run on the copy after the lock is released, so they never run while this thread
            // holds mFavoritesCache.
            cache.clear();

            try {
                String table = dynamicTable(helper, TableType.FAVORITE);
                // WHERE 1 matches every row.
                execute("DELETE FROM " + table + " WHERE 1");
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }

        // Only uids that were cached with a positive degree get their reminder cleared and a
        // change notification. Rows never loaded into memory are deleted without any callback.
        for (String uid : cacheCopy.keySet()) {
            FaveCacheEntry entry = cacheCopy.get(uid);

            if (entry != null && entry.mDegree > 0) {
                DataObject obj = helper.createWithUid(uid);
                obj.setReminderSeconds(0);
                obj.notifyChanged();
            }
        }
    }

    /**
     * The cache entry is removed along with the row, so the next lookup queries again and caches
     * null.
     */
    public void deleteFromFavorites(DataObject helper) {
        // Remove it from the favorites
        synchronized (mFavoritesCache) {
            HashMap<String, FaveCacheEntry> cache = favoritesCache(helper);
            cache.remove(helper.getUid());

            try {
                String table = dynamicTable(helper, TableType.FAVORITE);
                execute("DELETE FROM " + table + " WHERE uid = ?", helper.getUid());
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }

    /**
     * Example: a class named Session with display type talk gives the key Session_talk. The answer
     * from Auth is kept until resetMemoryCaches clears it.
     */
    public int getFavoriteMode(@NonNull DataObject obj) {
        int ret;

        String mapKey = obj.getClass().getSimpleName() + "_" + obj.getDetailsDisplayType();

        Integer retWrapper = mFavouriteModeCache.get(mapKey);

        if (retWrapper == null) {
            ret = Auth.sharedInstance().getFavoriteMode(obj);
            mFavouriteModeCache.put(mapKey, ret);
        } else {
            ret = retWrapper;
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // MATCHES
    ///////////////////////////////////////////////////////////////////////////////

    public void setMatches(@NonNull DataObject helper, @Nullable JSONArray jsa) {
        // Example: element 0 of type "attendee" with serial A and matched_tags [5,7] produces rows
        // (5, A, 0) and (7, A, 0).
        try {
            String table = dynamicTable(helper, TableType.MATCHES);
            // Earlier matches are dropped first, so the table holds only this response; a null or
            // empty array leaves it empty.
            execute("DELETE FROM " + table);

            for (int ii = 0, maxI = jsa == null ? 0 : jsa.length(); ii < maxI; ii++) {

                JSONObject jso = JsonUtil.nullJso(jsa, ii);
                String type = jso == null ? null : JsonUtil.nullString(jso, "type");

                // Elements of any other type, or that are not objects, are skipped but still use
                // up an index, so sort_order values can have gaps.
                if ("attendee".equals(type)) {

                    String serial = JsonUtil.nullString(jso, "serial");
                    JSONArray matchedTags = JsonUtil.nullJsa(jso, "matched_tags");

                    try {
                        // One transaction per attendee; endTransaction in finally runs even when
                        // an insert fails partway through the tags.
                        beginTransaction();
                        for (int jj = 0, maxJ = matchedTags == null ? 0 : matchedTags.length(); jj < maxJ; jj++) {
                            // sort_order is the attendee's position in the response, so matches()
                            // lists attendees in the order the server sent them.
                            execute("INSERT INTO " + table + " (tag, attendee, sort_order) VALUES (?, ?, ?)", matchedTags.get(jj), serial, ii);
                        }
                    } catch (Exception ex) {
                        Log.e(this, Log.currentMethodName(), ex);
                    } finally {
                        endTransaction();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    @NonNull
    public DataObject[] matches(@NonNull DataObject helper) {
        // Falls back to DataObject.EMPTY_ARRAY on any failure.
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.MATCHES);

            String query = "SELECT DISTINCT attendee FROM " + table;

            // Attendees hidden in Prefs are excluded through a NOT IN list built by
            // inStatementFromCollection.
            String[] hiddenMatches = Prefs.sharedInstance().getHiddenMatches();

            if (hiddenMatches != null && hiddenMatches.length > 0) {
                query += " WHERE attendee NOT IN (" + inStatementFromCollection(hiddenMatches) + ")";
            }

            // All rows of one attendee share its sort_order, so DISTINCT attendee with ORDER BY
            // sort_order gives a well-defined order.
            query += " ORDER BY sort_order";

            String[] attendees = getStrings(query);

            ret = helper.findObjectsForUids(attendees);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    @NonNull
    public DataObject[] getTagsWithAttendee(@NonNull Attendee attendee) {
        DataObject[] ret;

        try {
            // The table is found through the attendee, but the uids are resolved as Tag objects.
            String table = dynamicTable(attendee, TableType.MATCHES);
            String query = "SELECT tag FROM " + table + " WHERE attendee = ? ORDER BY sort_order";
            String[] tags = getStrings(query, attendee.getUid());

            ret = Tag.helper().findObjectsForUids(tags);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // FEEDBACK
    ///////////////////////////////////////////////////////////////////////////////

    public static class FeedbackEntry {
        /**
         * One stored answer: question key, the values decoded from the JSON array, timestamp,
         * entity uid and feedback set id.
         */
        @NonNull
        private final String mKey;
        @Nullable
        private final String[] mValue;
        @Nullable
        private final Date mTimestamp;
        @Nullable
        private final String mEntityUid;
        @Nullable
        private final String mSetUid;

        public FeedbackEntry(@NonNull String key, @Nullable String[] value, @Nullable Date timestamp, @Nullable String entityUid, @Nullable String setUid) {
            mKey = key;
            mValue = value;
            mTimestamp = timestamp;
            mEntityUid = entityUid;
            mSetUid = setUid;
        }

        @Override
        public String toString() {
            // Example: key q1, values a and b, set s gives FeedbackEntry:q1:a,b:s. With null
            // values the set id is left out: FeedbackEntry:q1:.
            return getClass().getSimpleName() + ":" + mKey + ":" + (mValue == null ? "" : TextUtils.join(",", mValue) + ":" + mSetUid);
        }

        @Override
        public boolean equals(Object obj) {
            // Timestamp and entity uid take no part in equality; key, values and set id are
            // compared with nullOrEmptyEquals.
            boolean ret = false;

            if (obj instanceof FeedbackEntry) {
                FeedbackEntry cast = (FeedbackEntry) obj;
                ret = mKey.equals(cast.mKey) && StringUtil.nullOrEmptyEquals(mValue, cast.mValue) && StringUtil.nullOrEmptyEquals(mSetUid, cast.mSetUid);
            }
            return ret;
        }

        @NonNull
        public String getKey() {
            return mKey;
        }

        @Nullable
        public String[] getValue() {
            return mValue;
        }

        @Nullable
        public Date getTimestamp() {
            return mTimestamp;
        }

        @Nullable
        public String getEntityUid() {
            return mEntityUid;
        }

        @Nullable
        public String getSetUid() {
            return mSetUid;
        }
    }

    public boolean isFeedbackSubmitted(@NonNull DataObject helper) {
        boolean ret = true;

        // Multiple questions on the same form!
        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            // Counts synced rows of this uid under any key other than the requires-evaluation
            // code. Example: the marker row written by setFeebackSubmittedExternally has synced
            // "1" and another key, so it makes the result true.
            String query = "SELECT COUNT(*) FROM " + table + " WHERE uid = ? AND synced AND kv_key != ?";
            ret = getInt(query, helper.getUid(), FEEDBACK_ENTRY_STATUS_REQUIRES_EVALUATION) > 0;
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            // Any failure reports not submitted.
            ret = false;
        }
        return ret;
    }

    @Nullable
    public Date getFeedbackTimestamp(@NonNull DataObject helper, @Nullable String key) {
        // A null key returns null without touching the database.
        if (key != null) {
            try {
                String table = dynamicTable(helper, TableType.FEEDBACK);
                String query = "SELECT timestamp FROM " + table + " WHERE uid = ? AND kv_key = ?";

                return getDate(query, helper.getUid(), key);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }

        return null;
    }

    @NonNull
    public String[] getFeedback(@NonNull DataObject helper, @Nullable String key) {
        // Looks up the answer without filtering on entity.
        return getFeedback(helper, key, null);
    }

    @NonNull
    public String[] getFeedback(@NonNull DataObject helper, @Nullable String key, @Nullable DataObject entity) {
        if (key != null) {
            try {
                // Without an entity, (uid, kv_key) is unique, so at most one row matches; with an
                // entity, entity_uid must match as well.
                String table = dynamicTable(helper, TableType.FEEDBACK);
                String query = "SELECT kv_value FROM " + table;

                if (entity == null) {
                    query += " WHERE uid = ? AND kv_key = ?";
                } else {
                    query += " WHERE uid = ? AND kv_key = ? AND entity_uid = ?";
                }

                String json = entity == null ? getString(query, helper.getUid(), key) : getString(query, helper.getUid(), key, entity.getUid());

                // Values are stored as JSON array text; for example ["a","b"] decodes to {"a",
                // "b"}. A NULL column leaves json null.
                if (json != null) {
                    JSONArray jsa = new JSONArray(json);
                    return JsonUtil.stringArray(jsa);
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        // StringUtil.EMPTY_ARRAY covers a null key, a missing row, a NULL value and any parse
        // failure alike.
        return StringUtil.EMPTY_ARRAY;
    }

    public void setFeedback(@NonNull DataObject helper, @Nullable String uid, @Nullable String[] value, boolean synced, @Nullable String entityUid, @Nullable String setUid) {
        // Delegates with a null timestamp, which the full overload replaces with the current time.
        setFeedback(helper, uid, value, null, synced, entityUid, setUid);
    }

    public void setFeedback(@NonNull DataObject helper, @Nullable String key, @Nullable String[] value, @Nullable Date timestamp, boolean synced, @Nullable String entityUid, @Nullable String setUid) {
        String[] origValue = getFeedback(helper, key);
        boolean changed = !StringUtil.nullOrEmptyEquals(origValue, value);

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);

            // A missing timestamp becomes the current system time.
            if (timestamp == null) {
                timestamp = Model.systemDateTime();
            }

            String query = "REPLACE INTO " + table + "( uid, kv_key, kv_value, timestamp, synced, entity_uid, feedback_set_id ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";

            // A null or empty value is stored as NULL, so it reads back from getFeedback as an
            // empty array. A null entityUid is written as "0", matching the column default.
            execute(query, helper.getUid(), key, value == null || value.length == 0 ? null : JsonUtil.jsa(value), timestamp, synced ? "1" : "0", entityUid == null ? "0" : entityUid, setUid);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    public void setFeebackSubmittedExternally(@NonNull DataObject helper) {
        // Writes a marker row under the key __submitted_externally__ with no value.
        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);

            String query = "REPLACE INTO " + table + "( uid, kv_key, kv_value, timestamp, synced, entity_uid, feedback_set_id ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";

            // Flagged synced "1", so the marker counts in isFeedbackSubmitted and is left out of
            // unsynced uploads from getAllFeedbackEntries.
            execute(query, helper.getUid(), "__submitted_externally__", null, Model.systemDateTime(), "1", "0", "0");
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    @NonNull
    public HashMap<String, String[]> getFeedbackMap(@NonNull DataObject helper) {
        // Returns an empty map on failure instead of null.
        HashMap<String, String[]> ret = new HashMap<String, String[]>();
        Cursor cursor = null;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            // Rows with NULL values are skipped, so only answered keys appear.
            String query = "SELECT kv_key, kv_value FROM " + table + " WHERE kv_value NOT NULL";

            cursor = query(query);

            while (cursor.moveToNext()) {
                String key = string(cursor, 0, null);
                String json = string(cursor, 1, null);

                JSONArray jsa = json == null ? null : new JSONArray(json);

                // Rows of all uids in the table are read; when two rows share a kv_key, the one
                // the cursor returns later replaces the earlier one in the map.
                ret.put(key, JsonUtil.stringArray(jsa));
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (SQLiteException ex) {
                    Log.e(this, Log.currentMethodName() + " close", ex);
                }
            }
        }
        return ret;
    }

    @NonNull
    public HashMap<String, ArrayList<FeedbackEntry>> getAllFeedbackEntries(@NonNull DataObject helper, boolean onlyUnsynced) {
        // Result maps each object uid to its entries and is empty on failure.
        HashMap<String, ArrayList<FeedbackEntry>> ret = new HashMap<String, ArrayList<FeedbackEntry>>();
        Cursor cursor = null;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT uid, kv_key, kv_value, timestamp, entity_uid, feedback_set_id FROM " + table;

            if (onlyUnsynced) {
                // With onlyUnsynced, rows flagged "1", including the external-submission marker,
                // are left out.
                query += " WHERE NOT synced";
            }

            cursor = query(query);

            while (cursor.moveToNext()) {
                String uid = string(cursor, 0, null);

                // Rows whose uid no longer exists in the object table are skipped entirely.
                if (helper.existsInDb(uid)) {
                    ArrayList<FeedbackEntry> list = ret.get(uid);

                    if (list == null) {
                        list = new ArrayList<FeedbackEntry>();
                        ret.put(uid, list);
                    }

                    String key = string(cursor, 1, null);
                    String json = string(cursor, 2, null);
                    JSONArray jsa = json == null ? null : new JSONArray(json);
                    Date timestamp = date(cursor, 3);
                    String entityUid = string(cursor, 4, null);
                    String setUid = string(cursor, 5, null);

                    // Rows with a null key are dropped, but the uid's list was already created, so
                    // a uid can map to an empty list.
                    if (key != null) {
                        list.add(new FeedbackEntry(key, JsonUtil.stringArray(jsa), timestamp, entityUid, setUid));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (SQLiteException ex) {
                    Log.e(this, Log.currentMethodName() + " close", ex);
                }
            }
        }
        return ret;
    }

    @NonNull
    public DataObject[] getFeedbackObjectsForQuestionUid(@NonNull DataObject helper, String questionUid) {
        // Every object with a row for the question, whatever its answer; EMPTY_ARRAY on failure.
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT DISTINCT uid FROM " + table + " WHERE kv_key = ?";
            String[] uids = getStrings(query, questionUid);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    @NonNull
    public DataObject[] getFeedbackObjectsForQuestionAndValue(@NonNull DataObject helper, String questionUid, String[] value) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT DISTINCT uid FROM " + table + " WHERE kv_key = ? AND kv_value = ?";

            // NOTE: We can't safely use inStatementFromCollection in this case, we just have to do exact compares

            JSONArray jsa = JsonUtil.jsa(value);
            String[] uids = getStrings(query, questionUid, JsonUtil.stringArray(jsa));

            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    public float getFeedbackTotalForQuestionUid(@NonNull DataObject helper, String questionUid) {
        // Example: stored values ["4"] and ["3.5"] add up to 7.5. Only the first element of each
        // array counts, and empty arrays and NULL rows are skipped.
        float ret = 0;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT kv_value FROM " + table + " WHERE kv_key = ?";
            String[] values = getStrings(query, questionUid);

            for (String value : values) {
                if (value != null) {
                    JSONArray jsa = new JSONArray(value);

                    if (jsa.length() > 0) {
                        // A value that does not parse as a float throws; the catch below returns
                        // the total summed up to that row.
                        ret += Float.parseFloat(jsa.getString(0));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    @Nullable
    public Date getMaxSyncedFeedbackTimestamp(@NonNull DataObject helper) {
        // Newest timestamp among synced feedback rows.
        Date ret = null;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";

            ret = getDate(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public boolean hasUnsyncedFeedback(@NonNull DataObject helper) {
        boolean ret = false;

        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "SELECT uid FROM " + table + " WHERE NOT synced";

            ret = getInt(query) > 0;
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public void resetFeedback(DataObject helper) {
        // Deletes every feedback row in the helper's table, for all objects.
        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "DELETE FROM " + table + " WHERE 1";
            execute(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    public void deleteFromFeedback(DataObject helper) {
        // Deletes every answer of this one object.
        try {
            String table = dynamicTable(helper, TableType.FEEDBACK);
            String query = "DELETE FROM " + table + " WHERE uid = ?";
            execute(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // PERMISSIONS
    ///////////////////////////////////////////////////////////////////////////////

    @NonNull
    private HashMap<String, String> userPermissionsCache(@NonNull DataObject helper) {
        // Returns the live map for the helper's table, creating it on first use.
        HashMap<String, String> ret;

        synchronized (mUserPermissionsCache) {
            ret = mUserPermissionsCache.get(helper.getDbTableName());
            if (ret == null) {
                ret = new HashMap<String, String>();
                mUserPermissionsCache.put(helper.getDbTableName(), ret);
            }
        }
        return ret;
    }

    @Nullable
    public String getUserPermissions(@NonNull DataObject helper) {
        // The cached "" marks a known missing row and is turned into null for the caller; an
        // actual null means not loaded yet.
        String ret;

        synchronized (mUserPermissionsCache) {
            HashMap<String, String> cache = userPermissionsCache(helper);
            ret = cache.get(helper.getUid());

            if (ret == null) {
                try {
                    String table = dynamicTable(helper, TableType.USER_PERMISSIONS);
                    String query = "SELECT permissions FROM " + table + " WHERE uid = ?";
                    ret = getString(query, helper.getUid());

                    // A missing row is cached as "" so it is not queried again; on an exception
                    // nothing is cached.
                    cache.put(helper.getUid(), ret == null ? "" : ret);
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }
            } else if (ret.length() == 0) {
                ret = null;
            }
        }
        return ret;
    }

    void setUserPermissions(@NonNull DataObject helper, @Nullable String value) {
        // The old value comes from getUserPermissions, which also loads the cache before the
        // compare.
        String oldValue = getUserPermissions(helper);
        boolean notify = !StringUtil.nullOrEmptyEquals(oldValue, value);

        if (notify) {
            synchronized (mUserPermissionsCache) {
                try {
                    HashMap<String, String> cache = userPermissionsCache(helper);

                    String table = dynamicTable(helper, TableType.USER_PERMISSIONS);

                    // Null or empty deletes the row instead of storing an empty string, keeping ""
                    // as a cache-only marker.
                    if (value == null || value.length() == 0) {
                        execute("DELETE FROM " + table + " WHERE uid = ?", helper.getUid());
                    } else {
                        String query = "REPLACE INTO " + table + "( uid, permissions ) VALUES ( ?, ? )";
                        execute(query, helper.getUid(), value);
                    }

                    // The cache is updated only after the SQL succeeds; if the SQL throws, the old
                    // cached value stays.
                    cache.put(helper.getUid(), value == null || value.length() == 0 ? "" : value);
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }
            }
        }

        // Auth and listeners are told outside the lock, and only when the value really changed.
        if (notify) {
            Auth.sharedInstance().permissionsChanged(helper);
            helper.notifyChanged();
        }
    }

    @NonNull
    private HashMap<String, Integer> accessCache(@NonNull DataObject helper) {
        // Returns the live map for the helper's table, creating it on first use.
        HashMap<String, Integer> ret;

        synchronized (mAccessCache) {
            ret = mAccessCache.get(helper.getDbTableName());
            if (ret == null) {
                ret = new HashMap<String, Integer>();
                mAccessCache.put(helper.getDbTableName(), ret);
            }
        }
        return ret;
    }

    int getAccess(@NonNull DataObject helper) {
        // Returns 0 when the object has no uid; that case is neither cached nor sent to Auth.
        int ret = 0;

        synchronized (mAccessCache) {
            String uid = helper.getUid();

            if (uid != null) {
                HashMap<String, Integer> cache = accessCache(helper);

                if (cache.containsKey(uid)) {
                    // No access is cached as null
                    Integer cached = cache.get(uid);
                    ret = cached == null ? 0 : cached;
                } else {
                    // Auth decides from the object and its access restriction; the answer is
                    // cached for this uid, so Auth is asked once per object until a reset.
                    ret = Auth.sharedInstance().getAccess(helper, helper.getAccessRestriction());

                    if (ret != 0) {
                        // Only one helper per table is kept; a later one replaces it, which is
                        // enough because resetPermissionsAndAccess uses the helper just to find
                        // the table.
                        mAccessObjects.put(helper.getDbTableName(), helper);
                        cache.put(uid, ret);
                    } else {
                        // Example: Auth returns 0, null is cached, and the next call returns 0
                        // through the containsKey branch without asking Auth.
                        cache.put(uid, null);
                    }
                }
            }
        }
        return ret;
    }

    public void resetAllAccess() {
        // Tables whose objects only ever got access 0 are not in mAccessObjects, so their cached
        // zeros survive this reset.
        for (DataObject helper : mAccessObjects.values()) {
            resetPermissionsAndAccess(helper);
        }
    }

    public void resetPermissionsAndAccess(DataObject helper) {
        // Empties the permission cache and table for the helper's table, then its access cache,
        // each under its own monitor.
        synchronized (mUserPermissionsCache) {
            HashMap<String, String> cache = userPermissionsCache(helper);
            cache.clear();

            try {
                String table = dynamicTable(helper, TableType.USER_PERMISSIONS);
                String query = "DELETE FROM " + table + " WHERE 1";
                execute(query);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        synchronized (mAccessCache) {
            HashMap<String, Integer> cache = accessCache(helper);

            cache.clear();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // REGISTRATION
    ///////////////////////////////////////////////////////////////////////////////

    @NonNull
    private HashMap<String, Boolean> registrationRequiredCache(@NonNull DataObject helper) {
        // Returns the live map for the helper's table, creating it on first use.
        HashMap<String, Boolean> ret;

        synchronized (mRegistrationRequiredCache) {
            ret = mRegistrationRequiredCache.get(helper.getDbTableName());
            if (ret == null) {
                ret = new HashMap<String, Boolean>();
                mRegistrationRequiredCache.put(helper.getDbTableName(), ret);
            }
        }
        return ret;
    }

    public boolean isRegistrationRequired(@NonNull DataObject helper) {
        // Returns false without consulting the cache when the register action is not supported.
        boolean ret = false;
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_REGISTER, helper);

        if (action.isSupported()) {
            synchronized (mRegistrationRequiredCache) {
                HashMap<String, Boolean> cache = registrationRequiredCache(helper);
                String uid = helper.getUid();

                if (uid != null) {
                    if (cache.containsKey(uid)) {
                        // Example: Auth answers true once for uid 7, and later calls return true
                        // from the cache until resetMemoryCaches.
                        ret = cache.get(uid);
                    } else {
                        ret = Auth.sharedInstance().isRegistrationRequired(helper);
                        cache.put(uid, ret);
                    }
                }
            }
        }
        return ret;
    }

    @NonNull
    private HashMap<String, Integer> registrationSpotsCache(@NonNull DataObject helper) {
        // Guarded by mRegistrationRequiredCache, the same monitor used by getRegistrationSpots and
        // setRegistrationSpots.
        HashMap<String, Integer> ret;

        synchronized (mRegistrationRequiredCache) {
            ret = mRegistrationSpotsCache.get(helper.getDbTableName());
            if (ret == null) {
                ret = new HashMap<String, Integer>();
                mRegistrationSpotsCache.put(helper.getDbTableName(), ret);
            }
        }
        return ret;
    }

    @Nullable
    public Integer getRegistrationSpots(@NonNull DataObject helper) {
        // Memory only: null until setRegistrationSpots stores a value, and always null when
        // registration is not required.
        Integer ret = null;

        if (helper.isRegistrationRequired()) {
            synchronized (mRegistrationRequiredCache) {
                HashMap<String, Integer> cache = registrationSpotsCache(helper);
                String uid = helper.getUid();
                ret = cache.get(uid);
            }
        }
        return ret;
    }

    public void setRegistrationSpots(@NonNull DataObject helper, @Nullable Integer value) {
        if (helper.getUid() != null && helper.isRegistrationRequired()) {
            synchronized (mRegistrationRequiredCache) {
                // The old value is read before the overwrite; getRegistrationSpots locks the same
                // monitor again, which is reentrant. Example: 5 to 5 does not notify, 5 to 4 does,
                // null to 0 does.
                boolean notify = !Util.nullEquals(getRegistrationSpots(helper), value);
                HashMap<String, Integer> cache = registrationSpotsCache(helper);
                cache.put(helper.getUid(), value);
                if (notify) {
                    helper.notifyChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // NOTES
    ///////////////////////////////////////////////////////////////////////////////

    @Nullable
    public Date getUserNoteTimestamp(@NonNull DataObject helper) {
        // Timestamp of the note row, present even when the note text is NULL.
        Date ret = null;

        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            String query = "SELECT timestamp FROM " + table + " WHERE uid = ?";
            ret = getDate(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    @Nullable
    public String getUserNote(@NonNull DataObject helper) {
        // Null when there is no row or the note was cleared to NULL.
        String ret = null;

        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            String query = "SELECT note FROM " + table + " WHERE uid = ? AND note NOT NULL";
            ret = getString(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public void setUserNote(@NonNull DataObject helper, @Nullable String value, @Nullable Activity activity, boolean remote) {
        // Unchanged notes write nothing and queue nothing.
        String oldValue = helper.getUserNote();
        boolean changed = !StringUtil.nullOrEmptyEquals(oldValue, value);

        if (changed) {
            // Stored unsynced with the current time, so getUserNotes(…, true) picks it up.
            setUserNote(helper, value, (Date) null, false);

            if (remote) {
                AuthAction action = new AuthAction(activity, AuthAction.Type.ACTION_NOTE_SYNC_UNSYNCED, helper, null);

                // Queued only when the action is supported and the user is logged in; otherwise
                // the note stays local and unsynced.
                if (action.isSupported() && action.isLoggedIn()) {
                    action.enqueue();
                }
            }
        }
    }

    public void setUserNote(@NonNull DataObject helper, @Nullable String value, final Date timestamp, final boolean synced) {
        // This overload always writes; the comparison only decides whether listeners are notified.
        String oldValue = helper.getUserNote();
        boolean changed = !StringUtil.nullOrEmptyEquals(oldValue, value);

        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            String query = "REPLACE INTO " + table + "( uid, note, timestamp, synced ) VALUES ( ?, ?, ?, ? )";
            // An empty note is stored as NULL, and a null timestamp becomes the current system
            // time.
            execute(query, helper.getUid(), value == null || value.length() == 0 ? null : value, timestamp == null ? Model.systemDateTime() : timestamp, synced);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }

        if (changed) {
            helper.notifyChanged();
        }
    }

    @NonNull
    public DataObject[] getUserNotes(@NonNull DataObject helper, boolean onlyUnsynced) {
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            // With onlyUnsynced, rows whose note was cleared to NULL are included too; otherwise
            // only rows holding text come back.
            String query = "SELECT uid FROM " + table + (onlyUnsynced ? " WHERE NOT synced" : " WHERE note NOT NULL");
            String[] uids = getStrings(query);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    @Nullable
    public Date getMaxSyncedUserNoteTimestamp(DataObject helper) {
        // Newest timestamp among synced note rows.
        Date ret = null;

        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            String query = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";
            ret = getDate(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public void resetUserNotes(DataObject helper) {
        // Deletes every note in the helper's table.
        try {
            String table = dynamicTable(helper, TableType.USER_NOTE);
            String query = "DELETE FROM " + table + " WHERE 1";
            execute(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // RATING
    ///////////////////////////////////////////////////////////////////////////////

    @Nullable
    public Double getUserRating(@NonNull DataObject helper) {
        // Null when there is no row; ratings are read from the table each time and not cached.
        Double ret = null;

        try {
            String table = dynamicTable(helper, TableType.USER_RATING);
            String query = "SELECT rating FROM " + table + " WHERE uid = ?";
            ret = getDouble(query, helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        return ret;
    }

    public void setUserRating(@NonNull DataObject helper, @Nullable Double rating) {
        try {
            String table = dynamicTable(helper, TableType.USER_RATING);
            // Read before the write so the presence change can be detected below.
            Double oldRating = getUserRating(helper);

            // A null rating deletes the row instead of storing NULL.
            if (rating == null) {
                String query = "DELETE FROM " + table + " WHERE uid = ?";
                execute(query, helper.getUid());
            } else {
                String query = "REPLACE INTO " + table + "( uid, rating ) VALUES ( ?, ? )";
                execute(query, helper.getUid(), rating);
            }

            // Notifies only when a rating appears or disappears. Example: null to 3.0 notifies,
            // while 3.0 to 4.0 does not.
            if ((oldRating == null) ? rating != null : rating == null) {
                helper.notifyChanged();
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    @NonNull
    public DataObject[] getUserRatings(@NonNull DataObject helper) {
        // Every object with a rating row; EMPTY_ARRAY on failure.
        DataObject[] ret;

        try {
            String table = dynamicTable(helper, TableType.USER_RATING);
            String query = "SELECT uid FROM " + table;
            String[] uids = getStrings(query);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = DataObject.EMPTY_ARRAY;
        }
        return ret;
    }

    public void resetUserRatings(DataObject helper) {
        // Deletes every rating in the helper's table.
        try {
            String table = dynamicTable(helper, TableType.USER_RATING);
            String query = "DELETE FROM " + table + " WHERE 1";
            execute(query);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // USER TAGS
    ///////////////////////////////////////////////////////////////////////////////

    @Nullable
    public String[] getUserTags(@NonNull DataObject helper) {
        String[] ret;

        try {
            String table = dynamicTable(helper, TableType.USER_TAG);
            ret = getStrings("SELECT tag FROM " + table + " WHERE object_uid = ?", helper.getUid());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            // Unlike most getters here, failure returns null rather than an empty array.
            ret = null;
        }
        return ret;
    }

    public void setUserTags(@NonNull DataObject helper, @Nullable String[] value) {
        try {
            String table = dynamicTable(helper, TableType.USER_TAG);

            // The whole tag set is replaced: the old tags go first, and a null value leaves the
            // object with none.
            execute("DELETE FROM " + table + " WHERE object_uid = ?", helper.getUid());

            final String query = "INSERT INTO " + table + " (tag, object_uid) VALUES (?, ?)";
            if (value != null) {
                for (String tag : value) {
                    // A tag repeated in value breaks the (object_uid, tag) unique index; the
                    // exception is logged and the tags after it are not inserted.
                    execute(query, tag, helper.getUid());
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // FILTERS
    ///////////////////////////////////////////////////////////////////////////////

    private static final String GLOBAL_CONTEXT = "__global__";

    /**
     * A null or non-real context object maps to the shared "__global__" context; otherwise its
     * guid is the context.
     */
    @Nullable
    private String contextForObj(@Nullable DataObject helper) {
        return helper == null || !helper.isReal() ? GLOBAL_CONTEXT : helper.getGuid();
    }

    public String[] getFiltersForObj(@NonNull DataObject helper, @Nullable DataObject contextObject) {
        // uids of objects whose filter is on in that context; EMPTY_ARRAY on failure.
        String[] ret;

        try {
            String table = dynamicTable(helper, TableType.FILTER);
            String query = "SELECT uid FROM " + table + " WHERE context = ?";
            ret = getStrings(query, contextForObj(contextObject));
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            ret = StringUtil.EMPTY_ARRAY;
        }
        return ret;
    }

    public void resetFiltersForObj(@NonNull DataObject helper, @Nullable DataObject contextObject) {
        try {
            String table = dynamicTable(helper, TableType.FILTER);
            // A null context object deletes filters for every context, while other methods read
            // null as the global context only.
            if (contextObject == null) {
                execute("DELETE FROM " + table + " WHERE 1");
            } else {
                execute("DELETE FROM " + table + " WHERE context = ?", contextForObj(contextObject));
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    public boolean isFilterOn(@NonNull DataObject helper, @Nullable DataObject contextObject) {
        boolean ret = false;

        try {
            String table = dynamicTable(helper, TableType.FILTER);
            String query = "SELECT uid FROM " + table + " WHERE context = ? AND uid = ?";
            String filter = getString(query, contextForObj(contextObject), helper.getUid());
            // On means a row exists for (context, uid); any failure reads as off.
            ret = filter != null && filter.length() > 0;
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }

        return ret;
    }

    public void setFilterOn(@NonNull DataObject helper, @Nullable DataObject contextObject, boolean on) {
        try {
            String table = dynamicTable(helper, TableType.FILTER);

            // Off, or a helper that is not real, deletes the row, so non-real objects never have
            // filters stored.
            if (on && helper.isReal()) {
                String query = "REPLACE INTO " + table + "( context, uid ) VALUES ( ?, ? )";
                execute(query, contextForObj(contextObject), helper.getUid());
            } else {
                String query = "DELETE FROM " + table + " WHERE context = ? AND uid = ?";
                execute(query, contextForObj(contextObject), helper.getUid());
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    public int getFilterMatchCount(@NonNull DataObject[] helpers, @Nullable DataObject contextObject) {
        int ret = 0;

        // An empty array returns 0 without touching the database.
        if (helpers.length > 0) {
            try {
                DataObject helper = helpers[0];
                String table = dynamicTable(helper, TableType.FILTER);
                // The table comes from the first helper, so the count is meaningful only when all
                // helpers share that table.
                String query = "SELECT COUNT(uid) FROM " + table + " WHERE context = ? AND uid IN (" + FilterSet.inStatementFromCollection(helpers) + ")";

                ret = getInt(query, contextForObj(contextObject));
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // TICKETS
    ///////////////////////////////////////////////////////////////////////////////

    @Nullable
    public JSONObject getTicketsAvailable(@NonNull String eventbriteId) {
        // Memory only; null for an unknown id or when null was stored.
        synchronized (mTicketsAvailableCache) {
            return mTicketsAvailableCache.get(eventbriteId);
        }
    }

    public void setTicketsAvailable(@NonNull String eventbriteId, @Nullable JSONObject value) {
        // A null value is stored as is, and getTicketsAvailable cannot tell it from a missing id.
        synchronized (mTicketsAvailableCache) {
            mTicketsAvailableCache.put(eventbriteId, value);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // USER RADAR
    ///////////////////////////////////////////////////////////////////////////////

    @NonNull
    private HashMap<String, Integer> userRadarCache(@NonNull DataObject helper) {
        // Returns the live map for the helper's table, creating it on first use.
        HashMap<String, Integer> ret;

        synchronized (mUserRadarCache) {
            ret = mUserRadarCache.get(helper.getDbTableName());
            if (ret == null) {
                ret = new HashMap<String, Integer>();
                mUserRadarCache.put(helper.getDbTableName(), ret);
            }
        }
        return ret;
    }

    public int getSessionLiveJoined(@NonNull DataObject helper) {
        int ret;

        synchronized (mUserRadarCache) {
            HashMap<String, Integer> cache = userRadarCache(helper);

            // Only int values are ever put, so a present key never unboxes a null.
            if (cache.containsKey(helper.getUid())) {
                ret = cache.get(helper.getUid());
            } else {
                ret = 0;

                try {
                    String table = dynamicTable(helper, TableType.SESSION_LIVE);
                    String query = "SELECT joined FROM " + table + " WHERE uid = ?";
                    ret = getInt(query, helper.getUid());
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }

                // The result is cached even after a failed query, as 0, so the database is not
                // asked again until a reset.
                cache.put(helper.getUid(), ret);
            }
        }
        return ret;
    }

    public void setSessionLiveJoined(@NonNull DataObject helper, int value) {
        // A null uid writes nothing and caches nothing.
        String identifier = helper.getUid();

        if (identifier != null) {
            synchronized (mUserRadarCache) {
                try {
                    String table = dynamicTable(helper, TableType.SESSION_LIVE);
                    String query = "REPLACE INTO " + table + "( uid, joined ) VALUES ( ?, ? )";
                    execute(query, identifier, value);
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }

                // The cache is updated even if the write failed, so memory can hold a value the
                // table lacks.
                HashMap<String, Integer> cache = userRadarCache(helper);
                cache.put(identifier, value);
            }
        }
    }

    public void clearSessionLive(@NonNull DataObject helper) {
        synchronized (mUserRadarCache) {
            try {
                String table = dynamicTable(helper, TableType.SESSION_LIVE);
                String query = "DELETE FROM " + table + " WHERE 1";
                execute(query);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
            // Clears the live-session caches of every table, while only the helper's table is
            // deleted from the database.
            mUserRadarCache.clear();
        }
    }

    void resetPolls(@NonNull DataObject helper) {
        // Resets the poll question table through PollQuestion's own helper.
        PollQuestion.helper().resetTable();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // UA_TAGS
    ///////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    HashSet<String> getUaTags(@NonNull DataObject helper) {
        HashSet<String> ret;

        try {
            String table = dynamicTable(helper, TableType.UA_TAG);
            ret = getStringSet("SELECT tag FROM " + table);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
            // Failure returns the shared StringUtil.EMPTY_SET.
            ret = StringUtil.EMPTY_SET;
        }
        return ret;
    }

    void addUaTag(@NonNull DataObject helper, @NonNull String tag) {
        try {
            String table = dynamicTable(helper, TableType.UA_TAG);

            // REPLACE on the tag primary key makes adding an existing tag a no-op.
            execute("REPLACE INTO " + table + "( tag ) VALUES ( ? )", tag);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    void addUaTags(@NonNull DataObject helper, @NonNull HashSet<String> addTags) {
        // Each tag is a separate statement with no transaction, so a failure part way through
        // keeps the tags added before it.
        for (String tag : addTags) {
            addUaTag(helper, tag);
        }
    }

    void removeUaTag(@NonNull DataObject helper, @NonNull String tag) {
        try {
            String table = dynamicTable(helper, TableType.UA_TAG);

            // Removing a tag that is not there changes nothing.
            execute("DELETE FROM " + table + " WHERE tag = ?", tag);
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    void removeUaTags(@NonNull DataObject helper, @NonNull HashSet<String> removeTags) {
        // Each tag is deleted with its own statement and its own error handling.
        for (String tag : removeTags) {
            removeUaTag(helper, tag);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // FRIEND COUNT
    ///////////////////////////////////////////////////////////////////////////////

    // Friend counts are only known for schedules; they are cached until reset.
    public int getFriendCount(@NonNull DataObject helper) {
        int ret = 0;

        // Any object other than a Schedule gets 0.
        if (helper instanceof Schedule) {
            if (mEventFriendCountCache == null) {
                // The counts for all events are loaded in one call and then served from memory.
                mEventFriendCountCache = ((Friend)Friend.helper()).getEventFriendCounts();
            }

            // If the load returned null the cache stays null, so the next call tries loading
            // again.
            if (mEventFriendCountCache != null) {
                Integer cachedVal = mEventFriendCountCache.get(helper.getUid());

                if (cachedVal != null) {
                    ret = cachedVal;
                }
            }
        }

        return ret;
    }

    public void resetFriendCounts() {
        // Forces the next getFriendCount to reload all counts.
        mEventFriendCountCache = null;
    }
}
