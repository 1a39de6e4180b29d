package com.pritelor.core.model;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.service.CalendarService;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpCache;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.services.LocationService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base class for model objects backed by the local database
 * <p/>
 * - helpers are instances with the HELPER_UID marker, used to create and find objects of a type
 * - per-user state (favorites, feedback, notes, ratings, ...) is kept in the associated Store
 * - whenever you need to modify state of an object, use save()
 */
public class DataObject {
    /**
     * These codes are the keys in the helper map and in getRelatedType(). Changing one breaks
     * lookups of data that uses the old code.
     */
    public static final String TYPE_AD = "ad";
    public static final String TYPE_AGENDA_ITEM = "ai";
    public static final String TYPE_ATTENDEE = "a";
    public static final String TYPE_ATTENDEE_CATEGORY = "ac";
    public static final String TYPE_BEACON_ACTION = "ba";
    public static final String TYPE_DATA_SET = "ds";
    public static final String TYPE_DATA_SET_CATEGORY = "dsc";
    public static final String TYPE_EVENT = "e";
    public static final String TYPE_EVENT_CATEGORY = "ec";
    public static final String TYPE_FEEDBACK_QUESTION = "fq";
    public static final String TYPE_FEEDBACK_SET = "fs";
    public static final String TYPE_FOOTFALL = "ff";
    public static final String TYPE_FRIEND = "f";
    public static final String TYPE_GAME_ACTION = "act";
    public static final String TYPE_GAME_ACTION_TYPE = "actt";
    public static final String TYPE_GAME_PLAYER = "actp";
    public static final String TYPE_GAME_RANK = "actr";
    public static final String TYPE_GAME_SECTION = "acts";
    public static final String TYPE_HTML = "html";
    public static final String TYPE_INDEX = "et";
    public static final String TYPE_INDEX_CATEGORY = "etc";
    public static final String TYPE_INTERACTIVE_NOTIF_ACTION = "ina";
    public static final String TYPE_INTRO = "intro";
    public static final String TYPE_LEAD = "l";
    public static final String TYPE_MAP_REGION = "mr";
    public static final String TYPE_MATCH = "mat";
    public static final String TYPE_MESSAGE = "msg";
    public static final String TYPE_NAVIGATION = "n";
    public static final String TYPE_NAVIGATION_SECTION = "ns";
    public static final String TYPE_POLL_QUESTION = "pq";
    public static final String TYPE_QUIZ = "q";
    public static final String TYPE_QUIZ_QUESTION = "qq";
    public static final String TYPE_REMOTE_ANNOTATION = "ra";
    public static final String TYPE_SCREEN = "scr";
    public static final String TYPE_SPONSOR = "s";
    public static final String TYPE_TAG = "t";
    public static final String TYPE_TOP_FILTER = "tf";
    public static final String TYPE_ATTENDEE_TOP_FILTER = "atf";
    public static final String TYPE_USER_PIN = "up";
    public static final String TYPE_VENUE = "v";
    public static final String TYPE_VENUE_CATEGORY = "vc";

    /**
     * name of the table for this object in the sqlite db
     */
    @Nullable
    public String getDbTableName() {
        return null;
    }

    @Nullable
    public String getDbTypeName() {
        return null;
    }

    /**
     * These empty results are shared by every caller, and the maps are mutable HashMaps. Writing
     * into one would change every later empty result.
     */
    public static final DataObject[] EMPTY_ARRAY = new DataObject[0];
    public static final HashMap<String, DataObject> EMPTY_MAP = new HashMap<String, DataObject>();
    public static final HashMap<String, DataObject[]> EMPTY_ARRAY_MAP = new HashMap<String, DataObject[]>();

    /**
     * REGISTRATION STATE
     */
    public static final int REGISTRATION_NO = 0;
    /**
     * A missing Store reports registration status 0, which is REGISTRATION_NO.
     */
    public static final int REGISTRATION_PENDING = 1;
    public static final int REGISTRATION_YES = 2;
    public static final int REGISTRATION_DECLINED = 3;

    /**
     * MATCHMAKER STATE
     */
    public static final int MATCHMAKER_NOT_SET = 0;
    /**
     * These double as favorite degrees when the favorite mode is FAVORITE_MODE_MATCHMAKER.
     */
    public static final int MATCHMAKER_YES = 1;
    public static final int MATCHMAKER_NO = 2;
    public static final int MATCHMAKER_MATCH = 3;

    /**
     * SESSION LIVE STATUS
     */
    public static final int SESSION_LIVE_STATUS_ACTIVE = 1;
    public static final int SESSION_LIVE_STATUS_INACTIVE = 0;
    public static final int SESSION_LIVE_STATUS_HIDDEN = -1;

    /**
     * FAVORITE MODE
     */
    public static final int FAVORITE_MODE_FLAG = 0;
    public static final int FAVORITE_MODE_SEQUENCE = 1;
    public static final int FAVORITE_MODE_MATCHMAKER = 2;

    /**
     * Detail header modes
     */
    public static final int DETAIL_HEADER_LAYOUT_DEFAULT = 0;
    public static final int DETAIL_HEADER_LAYOUT_WIDE = 1;
    public static final int DETAIL_HEADER_LAYOUT_WIDE_XL = 2;
    public static final int DETAIL_HEADER_LAYOUT_DATA_SET = 3;
    public static final int DETAIL_HEADER_LAYOUT_TITLE_NO_IMAGE = 4;
    public static final int DETAIL_HEADER_LAYOUT_DATA_SET_FULL = 5;
    public static final int DETAIL_HEADER_LAYOUT_EDIT_PROFILE = 6;
    public static final int DETAIL_HEADER_LAYOUT_CENTERED = 7;

    // sacred marker for objects that don't really exist
    public static final String HELPER_UID = "__helper__";

    // sacred marker for helpers that multiple underlying objects, ie the 'all events' object
    public static final String ALL_UID = "__all__";

    // helper class map, defined on demand
    private static HashMap<String, Class<?>> sHelperClassMap = null;

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  HELPER METHODS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Returns empty helper for class with given type
     * - type is related to type in server data graphs
     * see also: helperForTypeOrPath()
     *
     * @param type object type identifier for server graphs
     * @return DataObject empty helper of specific class (if in map)
     */
    public static DataObject helperForType(@Nullable String type) {
        return helperForTypeOrPath(type, null);
    }

    /**
     * Returns empty helper for class with given type and/or path
     * - type is related to type in server data graphs
     * - if specific type not found, path used
     *
     * @param type object type identifier for server graphs
     * @param path server path for the underlying class
     * @return DataObject empty helper of specific class (if in map)
     */
    @Nullable
    public static DataObject helperForTypeOrPath(@Nullable String type, @Nullable String path) {
        // define our map on demand
        if (sHelperClassMap == null) {
            // The map is built once on first use and kept for the life of the process. Type codes
            // and server paths share one key space. The paths start with "/", which keeps them
            // apart from the short codes. Bare names such as "event" and "index" are extra
            // aliases, so a new key must not reuse an existing one.
            HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
            map.put(TYPE_AD, Advertising.class);
            map.put(TYPE_AGENDA_ITEM, AgendaItem.class);
            map.put("/agenda_item", AgendaItem.class);
            map.put(TYPE_ATTENDEE, Attendee.class);
            map.put("attendee", Attendee.class);
            map.put("/attendee", Attendee.class);
            map.put(TYPE_ATTENDEE_CATEGORY, AttendeeCategory.class);
            map.put("/attendee_category", AttendeeCategory.class);
            map.put(TYPE_ATTENDEE_TOP_FILTER, AttendeeTopFilter.class);
            map.put(TYPE_BEACON_ACTION, BeaconAction.class);
            map.put("/beacon", BeaconAction.class);
            map.put(TYPE_DATA_SET, DataSet.class);
            map.put("/data_set", DataSet.class);
            map.put(TYPE_DATA_SET_CATEGORY, DataSetCategory.class);
            map.put("/data_set_category", DataSetCategory.class);
            map.put(TYPE_EVENT, Schedule.class);
            map.put("/event", Schedule.class);
            map.put("event", Schedule.class);
            map.put("schedule", Schedule.class);
            map.put(TYPE_EVENT_CATEGORY, ScheduleCategory.class);
            map.put("/event_category", ScheduleCategory.class);
            map.put(TYPE_FEEDBACK_QUESTION, FeedbackQuestion.class);
            map.put(TYPE_FEEDBACK_SET, FeedbackSet.class);
            map.put(TYPE_FOOTFALL, Footfall.class);
            map.put(TYPE_FRIEND, Friend.class);
            map.put("/friend", Friend.class);
            map.put(TYPE_GAME_ACTION, GameAction.class);
            map.put(TYPE_GAME_ACTION_TYPE, GameActionType.class);
            map.put("/game_action", GameActionType.class);
            map.put(TYPE_GAME_PLAYER, GamePlayer.class);
            map.put(TYPE_GAME_RANK, GameRank.class);
            map.put(TYPE_GAME_SECTION, GameSection.class);
            map.put(TYPE_HTML, HtmlPage.class);
            map.put(TYPE_INDEX, Index.class);
            map.put("/index", Index.class);
            map.put("event_type", Index.class);
            map.put("index", Index.class);
            map.put(TYPE_INDEX_CATEGORY, IndexCategory.class);
            map.put(TYPE_INTRO, Intro.class);
            map.put("/index_category", IndexCategory.class);
            map.put(TYPE_INTERACTIVE_NOTIF_ACTION, InteractiveNotifAction.class);
            map.put(TYPE_LEAD, Lead.class);
            map.put("/lead", Lead.class);
            map.put(TYPE_MAP_REGION, MapRegion.class);
            map.put(TYPE_MATCH, Match.class);
            map.put("/match", Match.class);
            map.put(TYPE_MESSAGE, Message.class);
            map.put(TYPE_NAVIGATION, NavigationItem.class);
            map.put(TYPE_NAVIGATION_SECTION, NavigationSection.class);
            map.put(TYPE_POLL_QUESTION, PollQuestion.class);
            map.put(TYPE_QUIZ, Quiz.class);
            map.put(TYPE_QUIZ_QUESTION, QuizQuestion.class);
            map.put("/quiz", Quiz.class);
            map.put(TYPE_REMOTE_ANNOTATION, RemoteAnnotation.class);
            map.put(TYPE_SCREEN, Screen.class);
            map.put(TYPE_SPONSOR, Sponsor.class);
            map.put(TYPE_TAG, Tag.class);
            map.put("/tag", Tag.class);
            map.put(TYPE_TOP_FILTER, TopFilter.class);
            map.put(TYPE_USER_PIN, UserPin.class);
            map.put(TYPE_VENUE, Venue.class);
            map.put("venue", Venue.class);
            map.put("/venue", Venue.class);
            map.put(TYPE_VENUE_CATEGORY, VenueCategory.class);
            map.put("/venue_category", VenueCategory.class);
            sHelperClassMap = map;
        }

        // The type is looked up first, and the path only when the type is null or unmapped. If
        // neither is mapped, helper(null) logs and returns a plain DataObject helper, so this
        // method never actually returns null.
        Class<?> cl = type == null ? null : sHelperClassMap.get(type);
        if (cl == null) {
            cl = path == null ? null : sHelperClassMap.get(path);
        }
        return helper(cl);
    }

    /**
     * Returns empty helper for given class
     * - falls back to a plain DataObject helper if the class is null or can't be instantiated
     *
     * @param cl class to instantiate
     * @return DataObject helper object
     */
    @NonNull
    public static DataObject helper(@Nullable Class<?> cl) {
        if (cl == null) {
            Log.wtf(DataObject.class, Log.currentMethodName() + ": tried to get helper for NULL class, please register class in DataObject.helperForTypeOrPath");
        } else {
            try {
                // Every mapped subclass must declare a constructor taking a single String. It is
                // called here with HELPER_UID. Any failure, such as a missing constructor or an
                // exception inside it, is logged and falls through to the plain helper below.
                Constructor<?> ctor = cl.getDeclaredConstructor(String.class);
                return (DataObject) ctor.newInstance(new Object[]{HELPER_UID});
            } catch (Exception ex) {
                Log.wtf(cl.getSimpleName(), Log.currentMethodName(), ex);
            }
        }
        // The plain helper has no table name, so its guid is null. Its createWithUid() only logs
        // and returns more plain objects.
        return new DataObject(HELPER_UID, null);
    }

    /**
     * Returns object of the class with given type and the given uid
     *
     * @param type object type identifier for server graphs
     * @param uid  associated impartial object uid
     * @return DataObject object created by the helper for the type
     */
    @Nullable
    public static DataObject objectForType(String type, String uid) {
        DataObject helper = helperForType(type);
        return helper == null ? null : helper.createWithUid(uid);
    }

    /**
     * Returns true if the object represents an actual entity, ie.
     * - the object has a non-empty uid
     * - the object is not a helper or 'all' object (special markers)
     */
    public final boolean isReal() {
        // Null or empty uids, helpers and the ALL_UID marker are all rejected here.
        return mUid != null && mUid.length() > 0 && !HELPER_UID.equals(mUid) && !ALL_UID.equals(mUid);
    }

    /**
     * override by descendants
     * <p/>
     * creates an object of the same type with the given uid
     *
     * @param uid child object uid
     * @return DataObject empty child object
     */
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Every subclass reachable through the helper map must override this method. Otherwise
        // lookups produce plain DataObjects that have no table name.
        Log.e(this, "createWithUid must be implemented in descendant of DataObject");
        return new DataObject(uid, null);
    }

    /**
     * Constructs object with given uid, the store is weakly referenced
     */
    protected DataObject(@Nullable String uid, @Nullable Store store) {
        mUid = uid;
        // Only a weak reference to the Store is kept, so this object does not keep its Store
        // alive. Once the Store is collected, every per-user getter below returns its empty, zero
        // or null default, and every setter does nothing.
        mStore = store == null ? null : new WeakReference<Store>(store);
    }

    /**
     * Each fragment starts with a space so it can be appended straight after a previous token.
     * _LIMIT_ also ends with one, ready for the number that follows.
     */
    protected static final String _WHERE = " WHERE";

    protected static final String _ORDER_BY = " ORDER BY";
    protected static final String _AND = " AND";
    protected static final String _LIMIT_ = " LIMIT ";

    /**
     * Defines the kind of sorting that a caller desires
     */
    public enum Sort {
        SORT_NONE("none"),

        SORT_DEFAULT("default"),

        SORT_NAME("name"),

        SORT_DATE("date"),

        SORT_DISTANCE("distance"),

        SORT_TIME_FROM_NOW("time_from_now");

        @Override
        public String toString() {
            // This returns the short name, for example "time_from_now" for SORT_TIME_FROM_NOW.
            return mName;
        }

        private String mName;

        private Sort(String name) {
            mName = name;
        }
    }

    /**
     * Defines the kind of grouping that the caller desires
     */
    public enum Section {
        SECTION_NONE, // no sections

        SECTION_DEFAULT, // the default section implementation, don't pass in

        SECTION_NAME_INDEX, // by name index

        SECTION_NAME_INDEX_FIRST_LETTER, // by first char of the section name

        SECTION_ENTITY_NAME, // by the name of the dominant entity to group by, ie. sponsor

        SECTION_WHATSON // specific to the whats on feature
    }

    /**
     * delete() sets mDeleted before calling save().
     */
    protected boolean mDeleted;
    protected boolean mValid;
    protected String mUid;
    protected WeakReference<Store> mStore;

    // is refreshed with hydrate()
    protected boolean mHydrated;

    // cached objects
    protected Integer mHeaderLayout;
    protected Integer mKMLParsers;

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  ENTITY
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    // store is weak referenced
    @Nullable
    public Store getStore() {
        // This returns null if the Store was never set or has already been collected.
        return mStore == null ? null : mStore.get();
    }

    /**
     * Unique identifier of object (db & memory)
     * <p/>
     * - composite of table name and uid
     * - null if either is missing
     */
    @Nullable
    public String getGuid() {
        String tableName = getDbTableName();
        // The guid joins table name and uid with ":::". For example, table "events" and uid "42"
        // give "events:::42". equals() and hashCode() rely on it, so an object without a table
        // name or uid only equals itself.
        return mUid == null || tableName == null ? null : tableName + ":::" + mUid;
    }

    /**
     * Unique identifier of object within entity type (db)
     */
    @Nullable
    public String getUid() {
        return mUid;
    }

    @Override
    public String toString() {
        // Once hydrated, the text adds the serial in parentheses followed by the name.
        String result = getClass().getSimpleName() + ": " + mUid;
        if (mHydrated) {
            result += "(" + getOriginalSerial() + ")" + this.getName();
        }
        return result;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  FIND / EXISTS - static-style methods
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Returns object with specified uid if it exists in the db
     * <p/>
     * see also: existsInDb()
     *
     * @param uid associated impartial object uid
     * @return DataObject object, or null if not in db
     */
    @Nullable
    public final DataObject findByUid(@Nullable String uid) {
        // The base existsInDb() always returns false, so on the base class this and every find
        // method built on it find nothing. Subclasses must override existsInDb().
        return existsInDb(uid) ? this.createWithUid(uid) : null;
    }

    /**
     * Returns list of objects with specified uids that exist in the db
     * <p/>
     * see also: findByUid()
     *
     * @param uids associated impartial object uids
     * @return DataObject[] object list
     */
    @NonNull
    public final DataObject[] findByUids(@Nullable String[] uids) {
        if (uids == null) {
            return EMPTY_ARRAY;
        } else {
            ArrayList<DataObject> arr = new ArrayList<DataObject>();
            for (String uid : uids) {
                DataObject obj = findByUid(uid);
                if (obj != null) {
                    arr.add(obj);
                }
            }
            DataObject[] result = new DataObject[arr.size()];
            return arr.toArray(result);
        }
    }

    /**
     * Returns true if there is an object with the given uid in the db, and false otherwise
     * <p/>
     * see also: findByUid()
     *
     * @param uid associated impartial object uid
     * @return boolean true if object exists
     */
    public boolean existsInDb(@Nullable String uid) {
        return false;
    }

    /**
     * Returns uids from DataObject array
     */
    @NonNull
    public static String[] uids(@Nullable DataObject[] objs) {
        // A null array gives an empty result. Every element must be non-null, since getUid() is
        // called on each one.
        int count = objs == null ? 0 : objs.length;
        String[] result = new String[count];
        for (int ii = 0; ii < count; ii++) {
            result[ii] = objs[ii].getUid();
        }
        return result;
    }

    /**
     * findObjectsForUids
     *
     * @param uids String list of uids
     * @return DataObject[] list of objects
     */
    @NonNull
    public DataObject[] findObjectsForUids(@NonNull String[] uids) {
        // Unlike findByUids(), uids must not be null here. Duplicate uids produce duplicate
        // objects, and uids that are not found are left out.
        ArrayList<DataObject> result = new ArrayList<DataObject>(uids.length);

        for (String uid : uids) {
            DataObject obj = this.findByUid(uid);
            if (obj != null) {
                result.add(obj);
            }
        }

        return result.toArray(new DataObject[result.size()]);
    }

    /**
     * findAndMapObjectsForUids
     *
     * @param uids String list of uids
     * @return HashMap<String,DataObject> uid mapped list of objects
     */
    @NonNull
    public HashMap<String, DataObject> findAndMapObjectsForUids(@NonNull String[] uids) {
        // Duplicate uids collapse into a single entry. Uids that are not found have no key at all.
        HashMap<String, DataObject> result = new HashMap<String, DataObject>(uids.length);

        for (String uid : uids) {
            DataObject obj = this.findByUid(uid);
            if (obj != null) {
                result.put(uid, obj);
            }
        }

        return result;
    }

    /**
     * Code you scanned, if applicable
     * - ie. badge code
     * - see also: findByOriginalSerial
     */
    @Nullable
    public String getOriginalSerial() {
        return null;
    }

    /**
     * Returns object with the given originalSerial
     *
     * @param originalSerial associated impartial object originalSerial
     * @return DataObject associated object
     */
    @Nullable
    public DataObject findByOriginalSerial(@Nullable String originalSerial) {
        String uid = this.getUidForOriginalSerial(originalSerial);
        // A null or empty uid for the serial means no object was found.
        return uid == null || uid.length() <= 0 ? null : createWithUid(uid);
    }

    /**
     * - see also: findByOriginalSerial
     */
    @Nullable
    protected String getUidForOriginalSerial(@Nullable String originalSerial) {
        return null;
    }

    /**
     * Regex that can be used to capture data embedded inside ie. a QR code
     * <p/>
     * defaults to the configured scanner capture regex, subclasses may override
     *
     * @return regex String
     */
    public String originalSerialScannerCaptureRegex() {
        return KV.CONFIG_scanner_capture_regex();
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  ARRAYS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * hydrate
     * <p/>
     * override (and call super.hydrate()) to load whatever state this object should keep in memory
     */
    protected void hydrate() {
        // Overrides call super first. mValid is set to true here, so a subclass can set it back to
        // false afterwards when its data is missing.
        mHydrated = true;
        mValid = true;
    }

    public boolean isValid() {
        if (!mHydrated) {
            this.hydrate();
        }
        // The object is hydrated lazily on the first call. Helpers and objects with a null or
        // empty uid are never valid, whatever mValid says.
        return mValid && !HELPER_UID.equals(mUid) && mUid != null && mUid.length() > 0;
    }

    /**
     * Save state of entity to database
     */
    public void save() {
    }

    public final void delete() {
        // The order matters here. mDeleted is set before save(), so an overriding save() can see
        // the deletion. The favorite is then removed from the Store under the same lock.
        synchronized (this) {
            mDeleted = true;
            this.save();

            Store store = mStore == null ? null : mStore.get();
            if (store != null) {
                store.deleteFromFavorites(this);
            }
        }
        // Observers are notified after the monitor is released, so their callbacks never run while
        // this object's lock is held.
        this.notifyChanged();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else {
                // The classes must match exactly. An instance of a subclass never equals an
                // instance of its parent, even when both have the same guid.
                if (obj.getClass() == this.getClass()) {
                    String guid = this.getGuid();
                    String objGuid = ((DataObject) obj).getGuid();
                    result = guid != null && guid.equals(objGuid);
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        String guid = getGuid();
        // A null guid hashes to 0, which stays consistent with equals() treating such objects as
        // equal only to themselves.
        return guid == null ? 0 : guid.hashCode();
    }

    /**
     * Perform custom steps to reset an entity table, ie. drop an associated helper table
     */
    protected void doResetTable() {
    }

    /**
     * Deletes every row of the given local store tables (a subclass's doResetTable); a failure is
     * logged.
     */
    protected void deleteStoreRows(@NonNull String... tables) {
        Store store = getStore();
        if (store != null) {
            try {
                for (String table : tables) {
                    store.execute("DELETE FROM " + table + " WHERE 1");
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * Reset entity (removing all records in corresponding db table)
     */
    public void resetTable() {
        // The subclass's own table cleanup runs first, and then the per-user state held in the
        // Store is cleared.
        doResetTable();
        resetFavorites();
        resetFeedback();
        resetUserNotes();
        resetUserRatings();
        resetPermissionsAndAccess();
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  PERMISSIONS / ACCESS
    // *
    // *  - permissions are like roles
    // *  - access restrictions are marked using an access bit mask
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getUserPermissions() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getUserPermissions(this);
    }

    public void setUserPermissions(String permissions) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setUserPermissions(this, permissions);
        }
    }

    /**
     * Indicates whether the entity type implements access restrictions or not
     */
    protected boolean doTypeHasAccessRestriction() {
        return false;
    }

    /**
     * Helper method to check restriction in db
     */
    public boolean getTypeHasAccessRestriction() {
        return Model.sharedInstance().getTypeHasAccessRestriction(this);
    }

    /**
     * returns access scope to which access restriction applies
     */
    @Nullable
    public String[] getAccessScope() {
        return null;
    }

    @Nullable
    public String getAccessRestriction() {
        return null;
    }

    @Nullable
    public JSONObject getAccessRestrictionsJso() {
        // The restriction is kept as JSON text. Unparsable text is logged and treated as no
        // restriction.
        String restriction = getAccessRestriction();
        if (restriction != null) {
            try {
                return new JSONObject(restriction);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        return null;
    }

    @Nullable
    public String getAccessEffect() {
        return null;
    }

    public int getAccess() {
        // The Store is asked only when the type has access restrictions. Otherwise access is 0,
        // meaning neither disabled nor hidden.
        if (getTypeHasAccessRestriction()) {
            Store store = mStore == null ? null : mStore.get();
            return store == null ? 0 : store.getAccess(this);
        }
        return 0;
    }

    public boolean getAccessDisabled() {
        // Bit value 1 marks the object disabled and bit value 2 marks it hidden. Access 3 sets
        // both.
        return (getAccess() & 1) != 0;
    }

    public boolean getAccessHidden() {
        return (getAccess() & 2) != 0;
    }

    public void resetPermissionsAndAccess() {
        Store store = mStore == null ? null : mStore.get();
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  REGISTRATION
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getRegistrationRequirement() {
        return null;
    }

    public boolean isRegistrationRequired() {
        Store store = mStore == null ? null : mStore.get();
        return store != null && store.isRegistrationRequired(this);
    }

    @Nullable
    public Integer getRegistrationSpots() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getRegistrationSpots(this);
    }

    public void setRegistrationSpots(@Nullable Integer spots) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setRegistrationSpots(this, spots);
        }
    }

    /**
     * Enqueues a registration status request for this object
     */
    public void refreshRegistrationStatus(@Nullable Activity activity) {
        new AuthAction(activity, AuthAction.Type.ACTION_REGISTRATION_STATUS, this, null).enqueue();
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  NAME / IDENTIFICATION
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getName() {
        return null;
    }

    @Nullable
    public String getNameFirst() {
        return null;
    }

    @Nullable
    public String getNameLast() {
        return null;
    }

    /**
     * last name, or name when there is no last name
     */
    @Nullable
    public String getNameLastOrName() {
        // An empty last name falls back to the full name, just as null does.
        String result = getNameLast();
        if (result == null || result.length() == 0) {
            result = getName();
        }
        return result;
    }

    /**
     * name used for indexing, override in descendants
     */
    @Nullable
    public String getNameIndex() {
        return null;
    }

    /**
     * subtitle of identification
     */
    @Nullable
    public String getSubtitle() {
        return null;
    }

    /**
     * sort order value, override in descendants
     */
    @Nullable
    public String getSortOrder() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  CELLS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * definitive description for mobile
     */
    @Nullable
    public String getDesc() {
        return null;
    }

    @Nullable
    public String getDescHtml() {
        return getDesc();
    }

    @Nullable
    public String getCellTitle() {
        return getName();
    }

    @Nullable
    public String getCellSubtitle() {
        return getSubtitle();
    }

    private static final String STAR = "★";

    @Nullable
    public String starify(@Nullable String s) {
        if (s != null) {
            Double rating = getUserRating();
            if (rating != null) {
                // Ratings are rounded half up to whole stars. 2.6 gives "★★★ Title", 3.4 gives
                // three stars and 3.5 gives four. A rating below 0.5 gives no stars, leaving the
                // text preceded by a single space.
                int starCount = (int) (rating + 0.5);
                String stars = "";
                for (int ii = 0; ii < starCount; ii++) {
                    stars += STAR;
                }
                return stars + " " + s;
            }
        }
        return s;
    }

    /**
     * cell title prefixed with the user rating as a row of stars
     */
    @Nullable
    public String getCellTitleWithStars() {
        String result = getCellTitle();
        return starify(result);
    }

    /**
     * cell subtitle prefixed with the user rating as a row of stars
     */
    @Nullable
    public String getCellSubtitleWithStars() {
        String result = getCellSubtitle();
        return starify(result);
    }

    /**
     * Returns value of object that is intended to be edited by a user
     *
     * @return String edit value
     */
    @Nullable
    public String getEditableValue() {
        // by default we use cellTitle as the editable value
        return this.getCellTitle();
    }

    /**
     * Property defines whether a favorite shortcut will be presented as an option on this type
     */
    public boolean getCellShowFavorite() {
        return false;
    }

    public boolean getCellShowImage() {
        return true;
    }

    public boolean getCellShowLeftImage() {
        return false;
    }

    public boolean getCellShowTopRightImage() {
        return false;
    }

    public boolean getCellShowCommonFavsImage() {
        return false;
    }

    public int getCellTitleLines() {
        return 1;
    }

    public int getCellSubtitleLines() {
        return 1;
    }

    @Nullable
    public String getDisplayStyle() {
        return null;
    }

    @Nullable
    public String getLeftImageUrl() {
        return null;
    }

    @Nullable
    public String getTopRightImageUrl() {
        return null;
    }

    @Nullable
    public String getTopRightImageBigUrl() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  HEADER
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getHeaderTitle() {
        return getName();
    }

    @Nullable
    public String getHeaderSubtitle() {
        return getSubtitle();
    }

    @Nullable
    public DataObject getHeaderParentObj() {
        return null;
    }

    public boolean getHeaderShowParentObj() {
        return false;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  DETAILS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getBadgeText() {
        return null;
    }

    @Nullable
    public String getQrText() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  TILES
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getTilesBgUrl() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  TIME
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public Date getTimeStart() {
        return null;
    }

    @Nullable
    public Date getTimeStop() {
        return null;
    }

    @Nullable
    public Date getTimeStopDefaulted() {
        Date result = getTimeStop();
        // When no stop time is set, it defaults to one hour after the start. For example, a 10:00
        // start gives 11:00.
        return result == null ? DateUtil.addHours(getTimeStart(), 1) : result;
    }

    /**
     * Time display override
     */
    @Nullable
    public String getTimeDisplay() {
        return null;
    }

    /**
     * For objects that have start and stop time, allows time stop to be ignored in time display
     * - defaults to false
     */
    public boolean getIgnoreTimeStop() {
        return false;
    }

    /**
     * Returns default start time and date display
     * - depends on CONFIG_start_stop_time_display
     */
    @NonNull
    public String getStartTimeAndDateDisplay() {
        // check for override
        String result = this.getTimeDisplay();

        // inspects CONFIG_start_stop_time_display, if a range is required then use uiMonthDayRange(),
        // else uiMonthDayTime() when not required
        if (result == null || result.length() <= 0) {
            // A range is shown only when the config asks for one and the subclass does not ignore
            // the stop time.
            if (KV.CONFIG_start_stop_time_display() && !getIgnoreTimeStop()) {
                result = DateUtil.uiMonthDayRange(getTimeStart(), this.getTimeStop(), true);
            } else {
                result = DateUtil.uiMonthDayTime(getTimeStart(), true);
            }
        }

        return result;
    }

    /**
     * Returns default start date display
     * <p/>
     * - call getStartTimeDisplay() if you also need to display time for date
     */
    @NonNull
    public String getStartDateDisplay() {
        return DateUtil.uiMonthDay(getTimeStart());
    }

    /**
     * Returns default start time display
     */
    @NonNull
    public String getStartTimeDisplay() {
        // check for override
        String result = this.getTimeDisplay();

        // inspects CONFIG_start_stop_time_display, if a range is required then use uiTimeRange(),
        // else uiTime() when not required
        if (result == null || result.length() <= 0) {
            // A time range is shown whenever the config asks for one. getIgnoreTimeStop() is not
            // consulted here.
            if (KV.CONFIG_start_stop_time_display()) {
                result = DateUtil.uiTimeRange(getTimeStart(), getTimeStop(), true);
            } else {
                result = DateUtil.uiTime(getTimeStart(), true);
            }
        }

        return result;
    }

    /**
     * returns sibling with the least start time
     */
    @Nullable
    public DataObject getFirstByTimeStart() {
        return null;
    }

    /**
     * returns sibling with the largest start time
     */
    @Nullable
    public DataObject getLastByTimeStart() {
        return null;
    }

    /**
     * returns sibling with the latest stop time
     */
    @Nullable
    public DataObject getLastByTimeStop() {
        return null;
    }

    public boolean doesTimeConflict(DataObject obj) {
        Date start1 = getTimeStart();
        Date stop1 = getTimeStop();
        // A null obj passes null start and stop times on to DateUtil.timeRangesConflict().
        Date start2 = obj == null ? null : obj.getTimeStart();
        Date stop2 = obj == null ? null : obj.getTimeStop();
        return DateUtil.timeRangesConflict(start1, stop1, start2, stop2);
    }

    /**
     * TBA (schedule to be announced)
     */
    public boolean isTBA() {
        return false;
    }

    public boolean isEnded() {
        Date timeStop = this.getTimeStop();
        // An object without a stop time never counts as ended.
        return timeStop != null && Model.currentDateTime().after(timeStop);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  TICKETS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getTicketsUrl() {
        return null;
    }

    /**
     * returns true if the ticketsUrl is valid
     */
    public boolean hasTickets() {
        return StringUtil.isValidUrl(getTicketsUrl());
    }

    public boolean isFree() {
        return false;
    }

    @Nullable
    public String getPrice() {
        return null;
    }

    @Nullable
    public DataObject[] getEventsWithTickets() {
        return null;
    }

    public boolean getSupportsEventBrite() {
        return false;
    }

    @Nullable
    public String getEventBriteId() {
        return null;
    }

    public int getTicketsAvailable() {
        return 0;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  LINKS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getLinkUrl() {
        return null;
    }

    @Nullable
    public String getWebsiteLink() {
        return null;
    }

    @Nullable
    public String getTwitterLink() {
        return null;
    }

    @Nullable
    public String getFacebookLink() {
        return null;
    }

    @Nullable
    public String getHashtag() {
        return null;
    }

    @Nullable
    public String getPhone() {
        return null;
    }

    @Nullable
    public String getEmail() {
        return null;
    }

    @Nullable
    public String getContactRequestEmail() {
        return null;
    }

    @Nullable
    public String getLinkedInLink() {
        return null;
    }

    @Nullable
    public String getFlickrLink() {
        return null;
    }

    @Nullable
    public String getAdditionalWebsiteLink() {
        return null;
    }

    @Nullable
    public String getRateLink() {
        return null;
    }

    @Nullable
    public String getMusicLink() {
        return null;
    }

    @Nullable
    public String getVideoLink() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  DATA EXTENSIONS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public SqliteDB getDataExtensionsDb() {
        // Unless a subclass overrides these, every data extension lookup logs an error and returns
        // its empty default.
        Log.e(this, Log.currentMethodName() + " not supported");
        return null;
    }

    @Nullable
    public String getDataExtensionsTableName() {
        Log.e(this, Log.currentMethodName() + " not supported");
        return null;
    }

    @Nullable
    public String getDetailsDisplayType() {
        Log.e(this, Log.currentMethodName() + " not supported");
        return null;
    }

    @Nullable
    public JSONObject getDetailsDisplayOptions(String style) {
        JSONObject result = null;
        String where = "";

        String type = getDetailsDisplayType();
        // With no display type, rows whose type is NULL or empty are matched instead. In that case
        // the query has one placeholder fewer, and the branch at the getString call must pass one
        // argument fewer to match.
        if (type == null) {
            where = "(type IS NULL OR type = '')";
        } else {
            where = "type = ?";
        }

        String sql = "SELECT options FROM details_display WHERE data_extension_key = ? AND " + where;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        String tmp_result = null;
        if (db != null) {
            // style binds to data_extension_key. Options are read from the schedule db, whatever
            // getDataExtensionsDb() returns.
            tmp_result = type == null ? db.getString(sql, style) : db.getString(sql, style, type);
            if (tmp_result != null) {
                try {
                    result = new JSONObject(tmp_result);
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
            }
        }
        return result;
    }

    @Nullable
    public String getDetailsDisplayTitleForStyle(@Nullable String style) {
        return null;
    }

    @Nullable
    public String getDataExtensionForKey(@Nullable String key) {
        String result = null;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            // IFNULL prefers value over link. An empty result is turned into null, so callers only
            // need to test for null.
            result = db.getString("SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", tableName, key, mUid);
            if (result == null || result.length() == 0) {
                result = null;
            }
        }

        return result;
    }

    @NonNull
    public String[] getDataExtensionsForKey(@Nullable String key) {
        String[] result = StringUtil.EMPTY_ARRAY;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            // values for the key across all objects of the table
            result = db.getStrings("SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND key = ?", tableName, key);
        }

        return result;
    }

    public void setDataExtensionValue(@Nullable String key, @Nullable String value) {
    }

    @Nullable
    public String getDataExtensionTitleForKey(@Nullable String key) {
        String result = null;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            result = db.getString("SELECT title FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", tableName, key, mUid);
        }

        return result;
    }

    @Nullable
    public String getDataExtensionAssumedUniqueLinkForKey(@Nullable String key) {
        String result = null;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            result = db.getString("SELECT link FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", tableName, key, mUid);
        }

        return result;
    }

    @Nullable
    public String getDataExtensionFirstLinkForKey(@Nullable String key) {
        String result = null;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            // first by sort order, link preferred over value
            result = db.getString("SELECT COALESCE(link, value) FROM data_extensions WHERE serial_ref = ? AND table_name = ? AND key = ? ORDER BY sort_order LIMIT 1", mUid, tableName, key);
        }

        return result;
    }

    @Nullable
    public String getDataExtensionForTitle(@Nullable String title) {
        String result = null;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && title != null) {
            // The title matches as a substring inside SQLite's LIKE, which compares ASCII letters
            // without regard to case.
            result = db.getString("SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND title LIKE ? AND serial_ref = ?", tableName, "%" + title + "%", this.mUid);
            if (result == null || result.length() == 0) {
                result = null;
            }
        }

        return result;
    }

    public boolean updateDataExtensionValue(@Nullable String key, @Nullable String value) {
        boolean result = false;

        // pull old value out
        String old = getDataExtensionForKey(key);

        // check if new value or value has changed
        if (((old != null && old.length() > 0) || (value != null && value.length() > 0)) && (old == null || !old.equals(value))) {
            setDataExtensionValue(key, value);
            result = true;
        }

        return result;
    }

    @NonNull
    public HashMap<String, String> getDataExtensions() {
        // The shared StringUtil.EMPTY_MAP is returned when there is no table or db, so the result
        // must not be modified.
        HashMap<String, String> result = StringUtil.EMPTY_MAP;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null) {
            // Only key and value are read. The link column is not part of this map.
            result = db.getStringMap("SELECT `key`, value FROM data_extensions WHERE table_name = ? AND serial_ref = ?", tableName, mUid);
        }

        return result;
    }

    @NonNull
    public HashMap<String, String> getDataExtensionIndexOnKey(@Nullable String key) {
        HashMap<String, String> result = StringUtil.EMPTY_MAP;

        String tableName = this.getDataExtensionsTableName();
        SqliteDB db = this.getDataExtensionsDb();

        if (tableName != null && db != null && key != null) {
            result = db.getStringMap("SELECT serial_ref, value FROM data_extensions WHERE table_name = ? AND key = ?", tableName, key);
        }

        return result;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  JSON DATA EXTENSIONS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    // cache for json data extensions
    private static HttpCache sJsonDataExtensionCache = null;

    public boolean hasJsonDataExtensions() {
        return false;
    }

    @NonNull
    public HttpCache getJsonDataExtensionCache() {
        // A single cache is created on first use and shared by every DataObject. "token" is
        // registered as a non-cached parameter before the first use.
        if (sJsonDataExtensionCache == null) {
            sJsonDataExtensionCache = new HttpCache(Model.sharedInstance().getContext(), 32, "data_extensions_json");
            sJsonDataExtensionCache.addNonCachedParam("token");
        }
        return sJsonDataExtensionCache;
    }

    @Nullable
    public String getJsonDataExtensionsUrl() {
        return null;
    }

    /**
     * json data extensions path
     * - url path for path on disk
     * - ensure the file exists
     */
    @Nullable
    public File getJsonDataExtensionsPath() {
        File result = null;

        String url = this.getJsonDataExtensionsUrl();
        if (StringUtil.isValidUrl(url)) {
            result = this.getJsonDataExtensionCache().dataPathForUrlString(url);
            // This returns null when the cached file is absent. The method does not fetch it.
            result = result != null && result.exists() ? result : null;
        }

        return result;
    }

    /**
     * Attempt to get json data extensions from cache file
     *
     * @return JSONObject representation of data extensions
     */
    @Nullable
    public JSONObject getJsonDataExtensions() {
        JSONObject result = null;

        if (this.hasJsonDataExtensions()) {
            File jsonPath = this.getJsonDataExtensionsPath();
            if (jsonPath != null) {
                try {
                    byte[] data = FileUtil.read(jsonPath);
                    if (data != null) {
                        // The file is decoded as UTF-8. Read or parse errors are logged and give
                        // null.
                        String utf8 = new String(data, "UTF-8");
                        result = JsonUtil.jso(utf8);
                    }
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }
            }
        }

        return result;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  PICTURES
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public String getBackgroundColorUrl() {
        return null;
    }

    @Nullable
    public String getPictureUrl() {
        return null;
    }

    @Nullable
    public String getPictureBigUrl() {
        return null;
    }

    @Nullable
    public String getPictureBlurUrl() {
        return null;
    }

    @Nullable
    public String getPictureOverlayUrl() {
        return null;
    }

    @Nullable
    public String getPinPictureUrl() {
        return null;
    }

    @NonNull
    public Point getFrameSize() {
        return new Point(0, 0);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  LOCATION
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * returns uid of the venue whatever it may be
     * by default it returns the venue uid on the current
     * data object, but override for floorplans and what not
     */
    @Nullable
    public String getVenueUid() {
        DataObject venue = getVenue();
        return venue == null ? null : venue.getUid();
    }

    @Nullable
    public DataObject getVenue() {
        return null;
    }

    @NonNull
    public DataObject[] getFloorplans() {
        return EMPTY_ARRAY;
    }

    @Nullable
    public Location getLocation() {
        return null;
    }

    @Nullable
    public String getDistanceString() {
        // The distance is measured from the object's location to the current device location.
        return LocationService.distance(this.getLocation(), Model.currentLocation());
    }

    @Nullable
    public String getAddress() {
        // The non-null parts are joined with ", ". For example, street "1 Main" with city null and
        // zip "A1" gives "1 Main, A1". When every part is null, the result is null rather than "".
        StringBuilder sb = new StringBuilder();

        String street = getAddressStreet();
        if (street != null) {
            sb.append(street);
        }

        String city = getAddressCity();
        if (city != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(city);
        }

        String province = getAddressProvince();
        if (province != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(province);
        }

        String zip = getAddressZip();
        if (zip != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(zip);
        }

        return sb.length() == 0 ? null : sb.toString();
    }

    @Nullable
    public String getAddressShort() {
        return getAddressStreet();
    }

    @Nullable
    public String getAddressLong() {
        // The long form is the same, but adds the country before the zip.
        StringBuilder sb = new StringBuilder();

        String street = getAddressStreet();
        if (street != null) {
            sb.append(street);
        }

        String city = getAddressCity();
        if (city != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(city);
        }

        String province = getAddressProvince();
        if (province != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(province);
        }

        String country = getAddressCountry();
        if (country != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(country);
        }

        String zip = getAddressZip();
        if (zip != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(zip);
        }

        return sb.length() == 0 ? null : sb.toString();
    }

    @Nullable
    public String getAddressName() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getName();
    }

    /**
     * These address getters delegate to getVenue(). A subclass whose getVenue() could return this
     * must override them, or the calls recurse without end.
     */
    @Nullable
    public String getAddressStreet() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getAddressStreet();
    }

    @Nullable
    public String getAddressCity() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getAddressCity();
    }

    @Nullable
    public String getAddressProvince() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getAddressProvince();
    }

    @Nullable
    public String getAddressCountry() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getAddressCountry();
    }

    @Nullable
    public String getAddressZip() {
        DataObject venue = this.getVenue();
        return venue == null ? null : venue.getAddressZip();
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  FLOORPLANS & MAPS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @NonNull
    public DataObject[] getMapOverlays() {
        return EMPTY_ARRAY;
    }

    @Nullable
    public DataObject getMapRegion() {
        return null;
    }

    public boolean shouldShowDeepMap() {
        return false;
    }

    @Nullable
    public String[] getKmlUrls() {
        return null;
    }

    @Nullable
    public String getRemoteAnnotationsImageUrl() {
        return getDataExtensionForKey("remote_annotations_resource");
    }

    @Nullable
    public String getRemoteAnnotationsTitle() {
        return this.getDataExtensionForKey("remote_annotations_title");
    }

    // global tracking pins url, falling back to the remote annotations url data extension
    @Nullable
    public String getRemoteAnnotationsUrl() {
        // The global tracking pins URL, when non-empty, takes precedence over the per-object data
        // extension.
        String result = KV.API_url_tracking_pins();
        if (result == null || result.length() <= 0) {
            result = this.getDataExtensionForKey("remote_annotations_url");
        }
        return result;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - DETAILS SECTIONS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @NonNull
    public DataObject[] getDetailSections(boolean minimalUi, boolean editing) {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - FAVE
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Returns attendee associated with this object
     */
    @Nullable
    public DataObject getAttendee() {
        return Auth.sharedInstance().getAttendee(this);
    }

    public boolean isMyself() {
        return Auth.sharedInstance().isMyself(this);
    }

    @Nullable
    public DataObject getLead() {
        return null;
    }

    /**
     * returns related object of the given type (event, first index item or venue)
     */
    @Nullable
    public DataObject getRelatedType(@Nullable String type) {
        DataObject result = null;
        // Only the TYPE_EVENT, TYPE_INDEX and TYPE_VENUE codes are recognized. For index, only the
        // first item is returned, and any other type gives null.
        if (TYPE_EVENT.equals(type)) {
            result = this.getEvent();
        } else if (TYPE_INDEX.equals(type)) {
            DataObject[] indexItems = this.getIndexItems();
            result = indexItems.length == 0 ? null : indexItems[0];
        } else if (TYPE_VENUE.equals(type)) {
            result = this.getVenue();
        }
        return result;
    }

    @Nullable
    public DataObject getMasterType() {
        return null;
    }

    public boolean shouldShowMasterType() {
        return false;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - HAS ONE
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * parent object, override in descendants
     */
    @Nullable
    public DataObject getParentObj() {
        return null;
    }

    /**
     * Return parent objects
     */
    @NonNull
    public DataObject[] getParentObjs() {
        return EMPTY_ARRAY;
    }

    /**
     * Any non dominant parent relationships
     */
    @NonNull
    public DataObject[] getParentRelationships() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - HAS MANY
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @NonNull
    public DataObject[] getSiblings() {
        return EMPTY_ARRAY;
    }

    public int getChildCount() {
        // The full child array is built just to count it.
        return getChildren().length;
    }

    @NonNull
    public DataObject[] getChildren() {
        return EMPTY_ARRAY;
    }

    public boolean supportsGrandchildren() {
        return true;
    }

    /**
     * @return DataObject[] related objects
     */
    @NonNull
    public DataObject[] getRelated() {
        return EMPTY_ARRAY;
    }

    /**
     * Returns participants, override in descendants
     *
     * @return DataObject[] participants
     */
    @NonNull
    public DataObject[] getParticipants() {
        return EMPTY_ARRAY;
    }

    @NonNull
    public HashMap<String, DataObject[]> getParticipantsByEntity() {
        return EMPTY_ARRAY_MAP;
    }

    @NonNull
    public HashMap<String, DataObject[]> getGroupedSchedule() {
        return EMPTY_ARRAY_MAP;
    }

    @NonNull
    public HashMap<String, DataObject[]> getActualGroupedIndexes() {
        return EMPTY_ARRAY_MAP;
    }

    @NonNull
    public HashMap<String, DataObject[]> getGroupedIndexes() {
        return EMPTY_ARRAY_MAP;
    }

    @NonNull
    public DataObject[] getSiblingsSortedByTime() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - HABTM
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * originating top filter
     */
    @Nullable
    public DataObject getTopFilter() {
        return null;
    }

    @Nullable
    public DataObject getPrimaryCategory() {
        DataObject[] cats = getCategories();
        // The primary category is simply the first one in getCategories() order.
        return cats.length == 0 ? null : cats[0];
    }

    public boolean hasCategories() {
        return getCategories().length > 0;
    }

    @NonNull
    public DataObject[] getCategories() {
        return EMPTY_ARRAY;
    }

    @NonNull
    public String getCategoriesNames() {
        StringBuilder result = new StringBuilder();
        DataObject[] cats = getCategories();
        int count = cats.length;
        for (int ii = 0; ii < count; ii++) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(cats[ii].getName());
        }
        return result.toString();
    }

    @NonNull
    public String getGroupedCategoryNames() {
        return "";
    }

    /**
     * count of objects in this category
     */
    public int getCategorizedCount() {
        // The full categorized array is built just to count it.
        return getCategorized().length;
    }

    /**
     * Returns objects in this category
     *
     * @return DataObject[] categorized objects
     */
    @NonNull
    public DataObject[] getCategorized() {
        return EMPTY_ARRAY;
    }

    @NonNull
    public DataObject[] getSponsors() {
        return EMPTY_ARRAY;
    }

    @NonNull
    public DataObject[] getDocuments() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - BELONGS TO & PERFORMS FOR
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public DataObject getEvent() {
        return null;
    }

    @Nullable
    public DataObject getCurrentEvent() {
        // A margin of 0 means no extra time around the event.
        return this.getCurrentEvent(0);
    }

    @Nullable
    public DataObject getCurrentEvent(long timeMargin) {
        return null;
    }

    @NonNull
    public DataObject[] getScheduleItems() {
        return EMPTY_ARRAY;
    }

    @NonNull
    public DataObject[] getIndexItems() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  RELATIONSHIPS - RATED
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public Float getRating() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  FAVORITE
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Object that gets favorited, this by default
     */
    @Nullable
    public DataObject getFaveObj() {
        // Subclasses may redirect favoriting to another object. Callers should favorite this
        // result rather than the object itself.
        return this;
    }

    /**
     * override for your types
     */
    public boolean canBeFavorited() {
        return false;
    }

    /**
     * override for your types
     */
    public boolean canEditFavorite() {
        return true;
    }

    public void canEditFavoriteDialog() {
        Auth.sharedInstance().editFavoriteDialog(this);
    }

    /**
     * Timestamp of the favorite, if any
     */
    @Nullable
    public Date getFavoriteTimestamp() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getFavoriteTimestamp(this);
    }

    public int getFavoriteMode() {
        Store store = mStore == null ? null : mStore.get();
        // Without a Store the mode is 0, which equals FAVORITE_MODE_FLAG.
        return store == null ? 0 : store.getFavoriteMode(this);
    }

    public int getFavoriteDegree() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? 0 : store.getFavoriteDegree(this);
    }

    public int getRegistrationStatus() {
        Store store = mStore == null ? null : mStore.get();
        // Without a Store the status is 0, which equals REGISTRATION_NO.
        return store == null ? 0 : store.getRegistrationStatus(this);
    }

    public boolean isFavorite() {
        // Any positive degree counts as a favorite, including matchmaker degrees 1 through 3.
        return getFavoriteDegree() > 0;
    }

    @NonNull
    public DataObject[] getFavorites() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getFavorites(this);
    }

    @NonNull
    public DataObject[] getAllFavorites(boolean unsyncedOnly) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getAllFavorites(this, unsyncedOnly);
    }

    @NonNull
    public HashMap<String, DataObject> getAllFavoritesMap(boolean unsyncedOnly) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_MAP : store.getAllFavoritesMap(this, unsyncedOnly);
    }

    @NonNull
    public DataObject[] getAllSyncedFavorites() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getAllSyncedFavorites(this);
    }

    @NonNull
    public DataObject[] getFavoritesWithDegree(int degree, boolean unsyncedOnly) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getFavoritesWithDegree(this, degree, unsyncedOnly);
    }

    @NonNull
    public DataObject[] getUnsyncedEventbaseFavorites() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getUnsyncedEventbaseFavorites(this);
    }

    public boolean hasUnsyncedFavorites() {
        Store store = mStore == null ? null : mStore.get();
        return store != null && store.hasUnsyncedFavorites(this);
    }

    @Nullable
    public DataObject getFirstConflict() {
        // Favorites are scanned in the order the Store returns them, and the first overlap wins.
        // This object is skipped by comparing uids only, not guids.
        if (mUid != null) {
            DataObject[] favorites = getFavorites();
            int count = favorites.length;
            for (int ii = 0; ii < count; ii++) {
                DataObject object = favorites[ii];

                // this is not the same event
                if (!mUid.equals(object.getUid())) {

                    // do and return on first conflict
                    if (doesTimeConflict(object)) {
                        return object;
                    }

                }
            }
        }
        return null;
    }

    public void resetFavorites() {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.resetFavorites(this);
        }
    }

    /**
     * Returns title of favorite for the current degree and mode of object
     * <p/>
     * see also: getFavoriteTitleForDegree()
     *
     * @return String title for current degree of object
     */
    @Nullable
    public String getFavoriteDegreeTitle() {
        return this.getFavoriteTitleForDegree(this.getFavoriteDegree(), this.getFavoriteMode());
    }

    /**
     * Returns title of favorite of degree for given mode, from semantics configuration
     *
     * @param degree favorite degree
     * @param mode   favorite mode
     * @return String title of degree for mode
     */
    @Nullable
    public String getFavoriteTitleForDegree(int degree, int mode) {
        String result = null;

        switch (mode) {
            case FAVORITE_MODE_FLAG:
            case FAVORITE_MODE_SEQUENCE:
                // Flag and sequence modes share the same two titles. Degree 0 shows the "add"
                // title, and any other degree shows the "added" title.
                result = (degree == 0 ? KV.SEMANTICS_detail_event_type_favorite_add() : KV.SEMANTICS_detail_event_type_favorite_added());
                break;

            case FAVORITE_MODE_MATCHMAKER:
                // In matchmaker mode the degree holds one of the MATCHMAKER_* values. Any other
                // value is logged and gives null.
                switch (degree) {
                    case MATCHMAKER_NOT_SET:
                        result = KV.SEMANTICS_matchmaker_not_set();
                        break;

                    case MATCHMAKER_YES:
                        result = KV.SEMANTICS_matchmaker_yes();
                        break;

                    case MATCHMAKER_NO:
                        result = KV.SEMANTICS_matchmaker_no();
                        break;

                    case MATCHMAKER_MATCH:
                        result = KV.SEMANTICS_matchmaker_match();
                        break;

                    default:
                        Log.e(this, Log.currentMethodName() + " degree out of range for matchmaker");
                        break;
                }
                break;

            // An unknown mode gives no title.
            default:
                break;
        }

        return result;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  USER REMINDER
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean canBeReminded() {
        // only objects that have not started yet
        Date timeStart = this.getTimeStart();
        // The start must be strictly after now. An object starting exactly now cannot be reminded.
        return timeStart != null && timeStart.compareTo(Model.currentDateTime()) > 0;
    }

    /**
     * returns time this reminder is set for
     */
    public double getReminderSeconds() {
        Store store = getStore();
        return store == null ? 0 : store.getReminderSeconds(this);
    }

    public void setReminderSeconds(double reminderSeconds) {
        Store store = getStore();
        if (store != null) {
            store.setReminderSeconds(this, reminderSeconds);
        }
    }

    @Nullable
    public String getReminderTitle() {
        Store store = getStore();
        return store == null ? null : store.getReminderTitle(this);
    }

    @Nullable
    public String getReminderSubtitle() {
        Store store = getStore();
        return store == null ? null : store.getReminderSubtitle(this);
    }

    public boolean hasReminder() {
        // A stored value of 0, or a missing Store, means no reminder is set.
        return this.getReminderSeconds() != 0;
    }

    /**
     * date that is the given seconds before start time
     */
    @Nullable
    public Date getReminderDate(double seconds) {
        Date timeStart = this.getTimeStart();
        // Zero, negative or missing values give null. The fractional part of the seconds is
        // dropped, so 900.7 gives the start minus 900 seconds, that is 15 minutes.
        return timeStart != null && seconds > 0 ? DateUtil.addSeconds(timeStart, -(int) seconds) : null;
    }

    /**
     * Reminders are set on all favorites, including those that have not been synced.
     */
    public void remindAllFavorites(int seconds) {
        DataObject[] favorites = getAllFavorites(false);
        int count = favorites.length;
        for (int ii = 0; ii < count; ii++) {
            favorites[ii].setReminderSeconds(seconds);
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  ADD TO CALENDAR
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean canAddToCalendar() {
        return this.getTimeStart() != null;
    }

    public boolean isInCalendar() {
        // An identifier of 0, which is also what a missing Store gives, means the object is not in
        // the calendar.
        return getCalendarEventIdentifier() != 0;
    }

    public long getCalendarEventIdentifier() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? 0 : store.getCalendarEventIdentifier(this);
    }

    public void setCalendarEventIdentifier(long calendarEventIdentifier) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setCalendarEventIdentifier(this, calendarEventIdentifier);
        }
    }

    public void addToCalendar(boolean add) {
        if (add) {
            CalendarService.sharedInstance().addToCalendar(this);
        } else {
            CalendarService.sharedInstance().removeFromCalendar(this);
        }
    }

    public void addAllFavoritesToCalendar(boolean add) {
        DataObject[] faves = getAllFavorites(false);
        for (DataObject obj : faves) {
            obj.addToCalendar(add);
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  FEEDBACK
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean canFeedback() {
        return true;
    }

    @NonNull
    public String[] getFeedback(@Nullable String key) {
        return getFeedback(key, null);
    }

    /**
     * Get the value(s) of the feedback
     * - always returns an array
     */
    @NonNull
    public String[] getFeedback(@Nullable String key, @Nullable DataObject entity) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? StringUtil.EMPTY_ARRAY : store.getFeedback(this, key, entity);
    }

    @Nullable
    public Date getFeedbackTimestamp(@Nullable String key) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getFeedbackTimestamp(this, key);
    }

    public void setFeedback(@Nullable String key, @Nullable String[] value, boolean sync, @Nullable String entity_id, @Nullable String set_id) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setFeedback(this, key, value, sync, entity_id, set_id);
        }
    }

    /**
     * All feedback of this object
     *
     * @return a map keyed by feedback question
     */
    @NonNull
    public HashMap<String, String[]> getFeedbackMap() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? StringUtil.EMPTY_ARRAY_MAP : store.getFeedbackMap(this);
    }

    @Nullable
    public DataObject getFeedbackSetFromDataExtensions(String dataExtensionKey) {
        // When the data extension is absent or empty, the lookup falls back to the feedback set
        // named in details_display.
        String setUid = getDataExtensionForKey(dataExtensionKey);
        if (setUid == null || setUid.length() == 0) {
            // fall back to the feedback set on details_display
            return getFeedbackSetFromDetailsDisplay();
        }
        return FeedbackSet.helper().createWithUid(setUid);
    }

    @Nullable
    public DataObject getFeedbackSetFromDetailsDisplay() {
        DataObject result = null;
        JSONObject options = this.getDetailsDisplayOptions("feedback");
        // org.json's optString() returns "" for a missing key, so the length check also covers
        // options that have no "feedback" entry.
        String setUid = options == null ? null : options.optString("feedback");
        if (setUid != null && setUid.length() != 0) {
            result = FeedbackSet.helper().createWithUid(setUid);
        }
        return result;
    }

    public boolean isFeedbackSubmitted() {
        Store store = mStore == null ? null : mStore.get();
        return store != null && store.isFeedbackSubmitted(this);
    }

    public void resetFeedback() {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.resetFeedback(this);
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  USER NOTES
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean hasUserNote() {
        String result = getUserNote();
        return result != null && result.length() > 0;
    }

    @Nullable
    public String getUserNote() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getUserNote(this);
    }

    @Nullable
    public String getUserNoteHtml() {
        String result = this.getUserNote();
        if (result != null) {
            // Only "\n" is replaced with a line break.
            result = result.replaceAll("\n", "<br />");
        }
        return result;
    }

    @Nullable
    public Date getUserNoteTimestamp() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? null : store.getUserNoteTimestamp(this);
    }

    public void setUserNote(@Nullable String note, @Nullable Activity activity) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setUserNote(this, note, activity, true);
        }
    }

    @NonNull
    public DataObject[] getUserNotes(boolean unsyncedOnly) {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? EMPTY_ARRAY : store.getUserNotes(this, unsyncedOnly);
    }

    public void resetUserNotes() {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.resetUserNotes(this);
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  USER RATINGS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean hasUserRating() {
        return this.getUserRating() != null;
    }

    @Nullable
    public Double getUserRating() {
        Store store = this.getStore();
        return store == null ? null : store.getUserRating(this);
    }

    public void setUserRating(Double rating) {
        Store store = this.getStore();
        if (store != null) {
            store.setUserRating(this, rating);
        }
    }

    /**
     * WARNING: may return many ratings, better to use getUserRating
     */
    @NonNull
    public DataObject[] getUserRatings() {
        Store store = this.getStore();
        return store == null ? EMPTY_ARRAY : store.getUserRatings(this);
    }

    public void resetUserRatings() {
        Store store = this.getStore();
    }

    public boolean isVoting() {
        String detailDisplayType = this.getDetailsDisplayType();
        return KV.CONFIG_voting_details_display_type().equals(detailDisplayType);
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  FRIENDS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public int getFriendCount() {
        Store store = this.getStore();
        return store == null ? 0 : store.getFriendCount(this);
    }

    @NonNull
    public DataObject[] getFriends() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  DOMAIN SPECIFIC SETUPS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public int getSessionLiveJoined() {
        Store store = mStore == null ? null : mStore.get();
        return store == null ? 0 : store.getSessionLiveJoined(this);
    }

    public void setSessionLiveJoined(int status) {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.setSessionLiveJoined(this, status);
        }
    }

    public void clearSessionLive() {
        Store store = mStore == null ? null : mStore.get();
        if (store != null) {
            store.clearSessionLive(this);
        }
    }

    public boolean isSessionLiveOpen() {
        // tba are assumed not to be ready until not tba anymore
        if (this.isTBA()) {
            return false;
        }

        Date start = this.getTimeStart();

        if (start == null) {
            return false;
        }

        // A start time is required, but a stop time is not: getTimeStopDefaulted() supplies one
        // from the start when it is missing.
        Date begin = DateUtil.addSeconds(start, KV.CONFIG_session_live_open_buffer_seconds());
        Date end = DateUtil.addSeconds(this.getTimeStopDefaulted(), KV.CONFIG_session_live_close_buffer_seconds());
        Date now = Model.currentDateTime();

        // The session is open from start plus CONFIG_session_live_open_buffer_seconds() through
        // the defaulted stop plus CONFIG_session_live_close_buffer_seconds(), and both ends count
        // as open. For example, start 10:00 with no stop time gives a stop of 11:00. An open
        // buffer of -600 then opens at 09:50, and a close buffer of 300 closes at 11:05. A
        // negative buffer moves that edge earlier.
        return now.compareTo(begin) >= 0 && now.compareTo(end) <= 0;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  MATCHMAKER
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @Nullable
    public HashMap<String, String> getMatches() {
        return null;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  TAGs
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    @NonNull
    public DataObject[] getTags() {
        return EMPTY_ARRAY;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  WHAT'S ON
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Whether this object should be shown in what's on
     */
    public boolean isShow_whatson() {
        return false;
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // *
    // *  EVENTS
    // *
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * notifies observers that this object changed
     */
    public void notifyChanged() {
        DataObjectStatus.notify(this);
    }


    /**
     * Used for arbitrary property access when we don't know class at compile time
     * <p/>
     * descendants should override and call super for anything they can't handle, ie.
     * return super.objectPropertyForKey(key)
     */
    @Nullable
    public Object objectPropertyForKey(@Nullable String key) {
        // Keys therefore resolve as type codes, such as "e", "et" or "v", unless an override
        // handles them first.
        return this.getRelatedType(key);
    }

    @Nullable
    public String stringPropertyForKey(@Nullable String key) {
        // Some keys have aliases: "first_name", "last_name" and "description" resolve like their
        // counterparts. Unknown keys give null.
        if ("name".equals(key)) {
            return this.getName();
        } else if ("name_first".equals(key) || "first_name".equals(key)) {
            return this.getNameFirst();
        } else if ("name_last".equals(key) || "last_name".equals(key)) {
            return this.getNameLast();
        } else if ("picture_url".equals(key)) {
            return this.getPictureUrl();
        } else if ("desc".equals(key) || "description".equals(key)) {
            return this.getDesc();
        } else {
            return null;
        }
    }

    /**
     * Used by subclasses to get cursors only
     */
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        Log.e(this, Log.currentMethodName() + " not implemented");
        return null;
    }

    /**
     * listForFilters
     *
     * @param filters the filters
     * @return DataObject[] result
     */
    @NonNull
    public DataObject[] listForFilters(@Nullable FilterSet filters, Sort sort) {
        // Plain lists are never sectioned.
        Cursor cursor = cursorForFilters(filters, sort, Section.SECTION_NONE);
        return listForCursor(cursor, false);
    }

    /**
     * Returns DataObject array from cursor, first col name must be uid, cursor is closed
     *
     * @param cursor      DB cursor with uid as value in first col
     * @param checkExists if the exists check should be done
     * @return DataObject[] list of data objects associated with cursor
     */
    @NonNull
    public DataObject[] listForCursor(@Nullable Cursor cursor, boolean checkExists) {
        ArrayList<DataObject> result = new ArrayList<>();
        if (cursor != null) {
            try {
                // The uid must be in column 0. Blank uids are logged and skipped. When checkExists
                // is true, each row costs one existsInDb() query.
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);
                    if (uid != null && uid.length() != 0) {
                        if (!checkExists || existsInDb(uid)) {
                            DataObject obj = this.createWithUid(uid);
                            result.add(obj);
                        }
                    } else {
                        Log.e(this, "Should never receive NULL uid");
                    }
                }
            } catch (Exception ex) {
                // An exception part way through keeps the rows already collected. The partial list
                // is returned rather than an empty one.
                Log.e(this, Log.currentMethodName(), ex);
            } finally {
                try {
                    // The cursor is always closed here, so callers must not reuse it after passing
                    // it in.
                    cursor.close();
                } catch (Exception cex) {
                    Log.e(this, Log.currentMethodName() + " close", cex);
                }
            }
        }
        return result.toArray(new DataObject[result.size()]);
    }

    /**
     * Run the same query to produce a sectioned list of data
     *
     * @param filters            the filters, may be null
     * @param sort               define a custom sort order property
     * @param section            the sectioning requirements
     * @param defaultSectionName name for rows without a section name
     * @return SectionedList built from database data
     */
    @NonNull
    public SectionedList sectionedListForFilters(FilterSet filters, Sort sort, Section section, String defaultSectionName) {
        return this.sectionedListForFilters(filters, sort, section, defaultSectionName, null);
    }

    /**
     * Run the same query to produce a sectioned list of data
     *
     * @param filters            the filters, may be null
     * @param sort               define a custom sort order property
     * @param section            the sectioning requirements
     * @param defaultSectionName name for rows without a section name
     * @param sectionHelper      if given, creates section objects from section names
     * @return SectionedList built from database data
     */
    @NonNull
    public SectionedList sectionedListForFilters(FilterSet filters, Sort sort, Section section, String defaultSectionName, DataObject sectionHelper) {
        Cursor cursor = cursorForFilters(filters, sort, section);
        SectionedList result = new SectionedList();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);
                    if (uid != null && uid.length() != 0) {
                        // get section title
                        String sectionTitle = section == Section.SECTION_NONE ? null : cursor.getString(1);

                        if (sectionTitle == null || sectionTitle.length() == 0) {
                            sectionTitle = defaultSectionName;
                        }

                        if (section == Section.SECTION_NAME_INDEX_FIRST_LETTER) {
                            // For example, a section title of "Keynotes" becomes the section "K".
                            sectionTitle = sectionTitle.substring(0, 1);
                        }

                        // section object from the helper if given, otherwise the plain title
                        Object key = sectionTitle == null || sectionTitle.length() == 0 ? null : sectionHelper == null ? sectionTitle : sectionHelper.createWithUid(sectionTitle);

                        // skip rows without a section
                        if (key != null) {
                            DataObject obj = this.createWithUid(uid);
                            result.add(obj, key);
                        }
                    } else {
                        Log.e(this, "Should never receive NULL uid");
                    }
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception cex) {
                    Log.e(this, Log.currentMethodName() + " close", cex);
                }
            }
        }
        return result;
    }

    /**
     * mapForFilters - returns uid mapped objects for the filters
     *
     * @param filters FilterSet
     * @return HashMap of objects keyed by uid
     */
    @NonNull
    public HashMap<String, DataObject> mapForFilters(@Nullable FilterSet filters) {
        // Maps are built without any sort and without sections.
        Cursor cursor = cursorForFilters(filters, Sort.SORT_NONE, Section.SECTION_NONE);
        return mapForCursor(cursor, false);
    }

    /**
     * mapForCursor - returns uid mapped objects from cursor, cursor is closed
     *
     * @param cursor      DB cursor with uid as value in first col
     * @param checkExists if the exists check should be done
     * @return HashMap of objects keyed by uid
     */
    @NonNull
    public HashMap<String, DataObject> mapForCursor(@Nullable Cursor cursor, boolean checkExists) {
        HashMap<String, DataObject> result = new HashMap<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);
                    if (uid != null && uid.length() != 0) {
                        // This mirrors listForCursor(), but the result is keyed by uid.
                        if (!checkExists || existsInDb(uid)) {
                            DataObject obj = this.createWithUid(uid);
                            // A duplicate uid replaces the earlier entry, so the map may hold
                            // fewer objects than the cursor has rows.
                            result.put(uid, obj);
                        }
                    } else {
                        Log.e(this, "Should never receive NULL uid");
                    }
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            } finally {
                try {
                    cursor.close();
                } catch (Exception cex) {
                    Log.e(this, Log.currentMethodName() + " close", cex);
                }
            }
        }
        return result;
    }
}
