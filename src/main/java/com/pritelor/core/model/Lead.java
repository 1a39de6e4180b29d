/*
 * Models a lead as one row in the local store's lead table plus key/value rows in a companion
 * extensions table that shares its uid. Scalar columns load lazily through hydrate on first getter
 * access. Extensions load separately into a map, and names, picture, company and position are read
 * from that map. Setters change memory only until save, which upserts the row and rewrites the
 * extension rows; update and updateIsSynced call save themselves when something changed.
 * cursorForFilters and exportCsvKeys serve listing and export, and getAttendeeByBadge links a lead
 * to an attendee in the attendee database by badge code.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Lead extends DataObject {

    private static final String TAG = "eb.Lead";

    private static final String TABLE_NAME = "lead";
    private static final String DATA_EXTENSIONS_TABLE_NAME = "lead_data_extensions";

    // Some commonly used data extension keys
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PICTURE_URL = "picture_url";
    private static final String COMPANY = "company";
    private static final String POSITION = "position";

    /**
     * The same array instance is returned by every getAccessScope call.
     */
    private static final String[] ACCESS_SCOPE = {"lead"};
    
    /**
     * Creates each table only when it is absent, so this can run on every open while an existing
     * table keeps its schema. Failures are logged and swallowed, and a table not yet created then
     * stays missing.
     */
    static void migrate(Store localStore) {
        try {
            if (!localStore.tableExists(TABLE_NAME)) {
                localStore.execute("CREATE TABLE " + TABLE_NAME
                    + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "active INTEGER DEFAULT 1,"
                        + "met_date DATETIME DEFAULT NULL,"
                        + "pulled_private VARCHAR DEFAULT '0',"
                        + "badge_id VARCHAR DEFAULT NULL,"
                        + "synced VARCHAR DEFAULT '0'"
                    + ")");
            }
            if (!localStore.tableExists(DATA_EXTENSIONS_TABLE_NAME)) {
                localStore.execute("CREATE TABLE " + DATA_EXTENSIONS_TABLE_NAME
                    + " ("
                        + "uid VARCHAR NOT NULL,"
                        + "key VARCHAR NOT NULL,"
                        + "value VARCHAR DEFAULT NULL"
                    + ")");
                // The unique (uid,key) index lets REPLACE INTO in save overwrite an existing key
                // instead of adding a second row for it.
                localStore.execute("CREATE UNIQUE INDEX " + DATA_EXTENSIONS_TABLE_NAME + "_uid_key"
                    + " ON " + DATA_EXTENSIONS_TABLE_NAME + "(uid,key)");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }


    // Instance //

    private Date mMetDate;
    /**
     * These scalar fields mirror the lead table columns and hold stored values only after hydrate
     * has run, which is why each getter calls hydrate first.
     */
    private String mBadgeId;
    private boolean mIsActive;
    private boolean mIsSynced;
    private boolean mIsSyncedPrivate;
    /**
     * Loaded lazily by getDataExtensions; null means not loaded yet or no store, and once set it
     * holds unsaved edits until save writes them.
     */
    private HashMap<String, String> mDataExtensions;


    // Constructor //

    // Flyweight constructor
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Returns the store's cached instance for this uid and type name, so every caller shares
        // one object per lead. A new instance is cached unless uid is null; then it is marked
        // hydrated so it never queries the table with a null uid. Without a store a fresh,
        // uncached Lead is returned.
        Store db = getStore();
        if (db == null) {
            return new Lead(uid);
        } else {
            DataObject dobj = db.getCachedObject(uid, getDbTypeName());
            if (dobj == null) {
                dobj = new Lead(uid);
                if (uid != null) {
                    db.setCachedObject(dobj);
                } else {
                    // Cannot cache without a uid
                    dobj.mHydrated = true;
                }
            }
            return dobj;
        }
    }

    // For adding a new user-triggered lead
    public static Lead createAsNewManualLead() {
        // New uid, marked hydrated and valid so getters skip the database; the private flag starts
        // true and the met date stays null. Nothing is persisted until save is called.
        Lead result = new Lead(StringUtil.uuid());
        result.mHydrated = true;
        result.mValid = true;
        result.mIsActive = true;
        result.mIsSyncedPrivate = true;
        return result;
    }
    
    // For adding a new user-triggered lead from an attendee
    public static Lead createWithAttendee(@NonNull Attendee attendee) {
        // setDataExtensionValue first calls getDataExtensions, which queries the store for the
        // fresh uid and finds no rows, so the map starts with just these three values. The met
        // date is now and the private flag false, unlike the manual variant.
        Lead result = new Lead(StringUtil.uuid());
        result.setDataExtensionValue(FIRST_NAME, attendee.getNameFirst());
        result.setDataExtensionValue(LAST_NAME, attendee.getNameLast());
        result.setDataExtensionValue(PICTURE_URL, attendee.getPictureUrl());
        result.mHydrated = true;
        result.mValid = true;
        result.mIsActive = true;
        result.mMetDate = Model.currentDateTime();
        result.mIsSyncedPrivate = false;
        return result;
    }
    
    protected Lead(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(Lead.class);
    }


    // Data Object Override(s) //

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        // Used with the uid as the cache key in createWithUid.
        return "l";
    }

    @Override
    @Nullable
    public String getDetailsDisplayType() {
        return KV.CONFIG_leadgen_detail_display();
    }


    // Existence //

    @Override
    public boolean existsInDb(@Nullable String uid) {
        // Checks by selecting the uid itself; false for a null uid, a missing store or no matching
        // row.
        SqliteDB db = getStore();
        return (uid != null && db != null
                && db.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null);
    }


    // Hydration //

    @Override
    protected void hydrate() {
        // Runs once per object: mValid is cleared first and set again only when a row is found, so
        // a uid with no row ends hydrated but invalid. The hydrated flag is set even after a
        // failed query, so errors are not retried.
        if (!mHydrated) {
            mValid = false;
            SqliteDB db = getStore();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            }
            String sql = "SELECT active, met_date, pulled_private, badge_id, synced";
            sql += " FROM " + getDbTableName() + " WHERE uid = ?";
            Cursor cursor = null;
            try {
                cursor = db.query(sql, mUid);
                if (cursor.moveToNext()) {
                    // Columns are read by position in the same order as the SELECT list, so adding
                    // a column means changing both together.
                    int i = 0;
                    mIsActive = SqliteDB.bool(cursor, i++, false);
                    mMetDate = SqliteDB.date(cursor, i++);
                    mIsSyncedPrivate = SqliteDB.bool(cursor, i++, false);
                    mBadgeId = SqliteDB.string(cursor, i++, null);
                    mIsSynced = SqliteDB.bool(cursor, i++, false);
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                // A close failure is only logged so it cannot hide the result already read.
                if (cursor != null) { try { cursor.close(); } catch (SQLiteException e) { Log.e(TAG, Log.currentMethodName() + " close " + sql, e); } }
            }
            mHydrated = true;
        }
    }


    // Properties //

    @Override
    @Nullable public String getName() {
        // Built from the first and last name extensions, not from the lead table.
        return StringUtil.properName(getNameFirst(), getNameLast());
    }

    @Override
    @Nullable public String getNameFirst() {
        return getDataExtensionForKey(FIRST_NAME);
    }
    /**
     * Returns true only when the value differs under nullOrEmptyEquals; a null value removes the
     * key. Memory only, so save must follow to persist it.
     */
    public boolean updateNameFirst(String nameFirst) {
        boolean rval = false;
        if (!StringUtil.nullOrEmptyEquals(getNameFirst(), nameFirst)) {
            setDataExtensionValue(FIRST_NAME, nameFirst);
            rval = true;
        }
        return rval;
    }

    @Override
    @Nullable public String getNameLast() {
        return getDataExtensionForKey(LAST_NAME);
    }
    /**
     * Same pattern as updateNameFirst, for the last name.
     */
    public boolean updateNameLast(String nameLast) {
        boolean rval = false;
        if (!StringUtil.nullOrEmptyEquals(getNameLast(), nameLast)) {
            setDataExtensionValue(LAST_NAME, nameLast);
            rval = true;
        }
        return rval;
    }

    @Override
    @Nullable
    public String getDesc() {
        return getDataExtensionForKey("description");
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        return getDataExtensionForKey(PICTURE_URL);
    }

    @Override
    @Nullable
    public String getPictureBigUrl() {
        return getDataExtensionForKey("picture_big_url");
    }

    @Nullable
    public Date getMetDate() {
        if (!mHydrated) { hydrate(); }
        return mMetDate;
    }

    @Override
    @Nullable
    public String getCellSubtitle() {
        // Company, Position
        return StringUtil.properName(getDataExtensionForKey(COMPANY), getDataExtensionForKey(POSITION));
    }

    @Override
    @Nullable
    public String getHeaderSubtitle() {
        // Null when there is no met date, so no subtitle is shown; otherwise the localized met-on
        // text, a space and the UI-formatted date.
        String rval = null;
        Date metDate = getMetDate();
        if (metDate != null) {
            rval = Rx.s(R.string.met_on) + " " + DateUtil.uiDate(metDate);
        }
        return rval;
    }

    @Override
    @Nullable
    public DataObject getLead() {
        return this;
    }

    public boolean isSyncedPrivate() {
        if (!mHydrated) { hydrate(); }
        return mIsSyncedPrivate;
    }

    /**
     * Unlike updateIsSynced, this only changes the field and does not save. isSyncedPrivate
     * hydrates first, so the comparison uses the stored value.
     */
    public boolean updateIsSyncedPrivate(boolean val) {
        boolean rval = false;
        if (isSyncedPrivate() != val) {
            mIsSyncedPrivate = val;
            rval = true;
        }
        return rval;
    }

    public boolean isActive() {
        if (!mHydrated) { hydrate(); }
        return mIsActive;
    }

    @Nullable
    public String getBadgeId() {
        if (!mHydrated) { hydrate(); }
        return mBadgeId;
    }

    // Lead protocol

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    @Nullable
    public DataObject getAttendee() {
        return getAttendeeByBadge(getBadgeId(), getName(), getNameLast());
    }

    /**
     * Finds an attendee uid in the attendee database's data_extensions, matching the configured
     * badge-code key with this badge value, then loads that attendee. The result is kept only if
     * the last names or the full names agree under nullOrEmptyEquals; a badge hit whose attendee
     * differs in both gives null. A null or empty badge, or no attendee database, returns null.
     */
    public static DataObject getAttendeeByBadge(@Nullable String badgeId, @Nullable String name, @Nullable String nameLast) {
        DataObject rval = null;
        if (badgeId != null && badgeId.length() != 0) {
            SqliteDB db = Model.sharedInstance().getAttendeeDb();
            if (db != null) {
                String sql = "SELECT DISTINCT serial_ref FROM data_extensions WHERE key = ? AND value = ?";
                String key = KV.CONFIG_attendee_badge_code_dx_key();
                String attendeeUid = db.getString(sql, key, badgeId);
                if (attendeeUid != null) {
                    rval = Attendee.helper().findByUid(attendeeUid);
                    // Double check the name of the attendee
                    if (rval != null) {
                        if (StringUtil.nullOrEmptyEquals(nameLast, rval.getNameLast()) || StringUtil.nullOrEmptyEquals(name, rval.getName())) {
                            ; // found attendee
                        } else {
                            rval = null;
                        }
                    }
                }
            }
        }
        return rval;
    }

    // DataObject Override(s) //
    @Override
    public boolean getCellShowFavorite() {
        return false;
    }

    @Override
    public boolean getCellShowLeftImage() {
        return false;
    }

    @Override
    public boolean getCellShowTopRightImage() {
        return false;
    }

    @Override
    @Nullable
    public String[] getAccessScope() {
        return ACCESS_SCOPE;
    }

    @Override
    @Nullable
    public String getDataExtensionForKey(@Nullable String key) {
        // A null key gives null; otherwise the value is read from the lazily loaded map.
        return (key == null) ? null : getDataExtensions().get(key);
    }

    @Override
    @NonNull
    public HashMap<String, String> getDataExtensions() {
        if (mDataExtensions == null) {
            Store db = getStore();
            if (db != null) {
                mDataExtensions = db.getStringMap("SELECT key, value FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE uid = ?", getUid());
            }
        }
        // mDataExtensions stays null when there is no store and no value has been set, so a later
        // call tries the load again.
        return (mDataExtensions == null) ? StringUtil.EMPTY_MAP : mDataExtensions;
    }

    @Override
    public void setDataExtensionValue(@Nullable String key, @Nullable String value) {
        if (key != null) {
            // Loads the stored extensions first so that creating the map below does not hide rows
            // already in the table.
            getDataExtensions();
            if (mDataExtensions == null) {
                mDataExtensions = new HashMap<>();
            }
            if (value == null) {
                mDataExtensions.remove(key);
            } else {
                mDataExtensions.put(key, value);
            }
        }
    }

    @Override
    @Nullable
    public String stringPropertyForKey(@Nullable String key) {
        // badge_id is a table column, not an extension, so it is answered from the hydrated field;
        // every other key goes to the superclass.
        if (key.equals("badge_id")) {
            return getBadgeId();
        } else {
            return super.stringPropertyForKey(key);
        }
    }


    // Storage //

    @Override
    public void save() {
        // A deleted lead has its row and all its extension rows removed. Otherwise the lead is
        // hydrated first so unloaded fields are not written as defaults, the row is upserted, and
        // every extension row is deleted and rewritten so keys removed from the map leave the
        // table too. Errors are logged, not thrown.
        SqliteDB db = getStore();
        try {
            if (db != null) {
                if (mDeleted) {
                    db.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                    db.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    if (!mHydrated) { hydrate(); }
                    db.execute("REPLACE INTO " + TABLE_NAME
                        + "( uid, active, met_date, pulled_private, badge_id, synced )"
                        + " VALUES ( ?, ?, ?, ?, ?, ? )",
                        getUid(), mIsActive, mMetDate, mIsSyncedPrivate, mBadgeId, mIsSynced);
                    // Regenerate Data Extensions (load them first so they are not lost)
                    HashMap<String, String> dataExtensions = getDataExtensions();
                    // The map was captured before this delete; loading it afterwards would read an
                    // empty table and lose every extension.
                    db.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE uid = ?", getUid());
                    for (String key : dataExtensions.keySet()) {
                        db.execute("REPLACE INTO " + DATA_EXTENSIONS_TABLE_NAME + "(uid, key, value) VALUES (?,?,?)",
                                getUid(), key, dataExtensions.get(key));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }
    /**
     * Merges incoming values: hydrates, compares each field, applies the differences and saves
     * once if any changed, returning that flag. Only keys present in dex are updated; other
     * extensions stay as they are. Example: values identical except synced true changes only
     * mIsSynced, returns true and saves.
     */
    public boolean update(boolean active, @Nullable Date metDate, @Nullable String badgeId, @Nullable JSONObject dex, boolean synced, boolean isSyncedPrivate) {
        boolean rval = false;
        if (!mHydrated) { hydrate(); }
        if (mIsActive != active) {
            rval = true;
            mIsActive = active;
        }
        if (!DateUtil.nullEquals(mMetDate, metDate)) {
            rval = true;
            mMetDate = metDate;
        }
        if (!StringUtil.nullOrEmptyEquals(mBadgeId, badgeId)) {
            rval = true;
            mBadgeId = badgeId;
        }
        {
            if (dex != null) {
                for (Iterator iter = dex.keys(); iter.hasNext(); ) {
                    final String key = (String) iter.next();
                    final String value = JsonUtil.nullString(dex, key);
                    // The |= keeps an earlier true while every key is still processed.
                    rval |= updateDataExtensionValue(key, value);
                }
            }
        }
        if (mIsSynced != synced) {
            rval = true;
            mIsSynced = synced;
        }
        if (mIsSyncedPrivate != isSyncedPrivate) {
            rval = true;
            mIsSyncedPrivate = isSyncedPrivate;
        }
        if (rval) { save(); }
        return rval;
    }

    /**
     * Hydrates so the comparison uses the stored value, and saves only when the flag actually
     * changes.
     */
    public boolean updateIsSynced(boolean synced) {
        boolean rval = false;
        if (!mHydrated) { hydrate(); }
        if (mIsSynced != synced) {
            rval = true;
            mIsSynced = synced;
        }
        if (rval) { save(); }
        return rval;
    }

    @Override
    protected void doResetTable() {
        // Empties both tables but keeps their schema; objects already in the cache are not touched
        // here.
        SqliteDB db = getStore();
        if (db != null) {
            try {
                db.execute("DELETE FROM " + TABLE_NAME + " WHERE 1");
                db.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE 1");
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    // Export //

    @NonNull
    public ArrayList<HashMap<String, String>> exportCsvKeys() {
        // Builds ordered export columns, each a one-entry map from a key to a localized header,
        // with four fixed columns first.
        ArrayList<HashMap<String, String>> rval = new ArrayList<>();
        rval.add(StringUtil.mapValue(FIRST_NAME, Rx.s(R.string.csv_export_first_name)));
        rval.add(StringUtil.mapValue(LAST_NAME, Rx.s(R.string.csv_export_last_name)));
        rval.add(StringUtil.mapValue(PICTURE_URL, Rx.s(R.string.csv_export_picture)));
        rval.add(StringUtil.mapValue("met_date_str", Rx.s(R.string.met_on)));
        EventbaseDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            // Detail display rows for this lead's display type, in sort order, each naming a data
            // extension key.
            String sql = "SELECT header_title, data_extension_key, options FROM details_display"
                    + " WHERE type = ?"
                    + " AND data_extension_key IS NOT NULL"
                    + " ORDER BY sort_order";
            Cursor cursor = null;
            try {
                cursor = db.query(sql, getDetailsDisplayType());
                String header, key, title;
                while (cursor.moveToNext()) {
                    header = SqliteDB.string(cursor, 0, null);
                    key = SqliteDB.string(cursor, 1, null);
                    if (!TextUtils.isEmpty(key)) {
                        title = SqliteDB.string(cursor, 2, null);
                        // The title falls back from the options' subtitle_txt to placeholder, then
                        // title_txt, then the row header; a row with none of these adds no column.
                        // For example, an empty subtitle_txt and a placeholder of "Company name"
                        // gives the title "Company name".
                        JSONObject options = JsonUtil.jso(title);
                        title = JsonUtil.nullString(options, "subtitle_txt");
                        if (TextUtils.isEmpty(title)) title = JsonUtil.nullString(options, "placeholder");
                        if (TextUtils.isEmpty(title)) title = JsonUtil.nullString(options, "title_txt");
                        if (TextUtils.isEmpty(title)) title = header;
                        if (!TextUtils.isEmpty(title)) rval.add(StringUtil.mapValue(key, title));
                    }
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                if (cursor != null) { try { cursor.close(); } catch (Exception e) { Log.e(this, Log.currentMethodName() + " close", e); } }
            }
        }
        return rval;
    }

    // Filter and Sort //

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        // Builds a SELECT DISTINCT of lead uids and returns its cursor, or null when there is no
        // store or the query fails. The listed sections only log an error, and the query still
        // runs without sections.
        SqliteDB db = getStore();
        String sql = "";
        try {
            if (db != null) {
                final String table = getDbTableName();
                // Selector
                String select = "SELECT DISTINCT l.uid";
                // Main table
                String from = " FROM " + table + " AS l";
                // Joins
                String inner_join = "";
                // Where
                String where = "";
                // Order
                String order_by = "";
                // Args
                ArrayList<Object> args = new ArrayList<>();

                switch (section) {
                case SECTION_DEFAULT:
                case SECTION_NAME_INDEX:
                case SECTION_NAME_INDEX_FIRST_LETTER:
                case SECTION_ENTITY_NAME:
                case SECTION_WHATSON:
                    Log.e(this, "Unsupported section " + section);
                    break;
                }

                // Each filter adds WHERE for the first clause and AND after that, and adds its
                // argument in the same order as its placeholder.
                if (filters != null) {
                    String badgeId = filters.badgeId;
                    if (badgeId != null) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " l.badge_id = ?";
                        args.add(badgeId);
                    }
                    if (filters.isPrivate) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " l.pulled_private = 1";
                    }
                    if (filters.synced != null) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " l.synced = ?";
                        // The synced column holds text '0' or '1', so the boolean is bound as a
                        // string.
                        args.add(filters.synced ? "1" : "0");
                    }
                }

                switch (sort) {
                case SORT_DEFAULT:
                    // sort falls through
                case SORT_NAME:
                    if (order_by.length() > 0) {
                        order_by += ",";
                    } else {
                        order_by += " ORDER BY";
                    }
                    order_by += " l.uid";
                    break;
                case SORT_DATE:
                case SORT_DISTANCE:
                case SORT_TIME_FROM_NOW:
                    Log.e(this, "Unsupported sort " + sort);
                    break;
                default:
                    break;
                }

                sql = select;
                sql += from;
                sql += inner_join;
                sql += where;
                sql += order_by;
                return db.query(sql, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }
}
