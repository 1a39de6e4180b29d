/*
 * Keeps a local encrypted SQLite copy of the user's social-network friends, the favorites each
 * friend shares, and the links between friends' social ids and attendee serials. It also drives
 * the flow that turns the feature on and refreshes it. getInstance opens the single
 * DatabaseHelper, and every query goes through getDb. Activation runs as a chain of callbacks:
 * social id and email, then server authorization, then the profile flag, then the friend list
 * (saveAllFriendsToDb), then the server's shared favorites (saveFriendsSchedToDb). sync re-enters
 * that chain at the first missing step and throttles repeat runs. The read methods join Friends,
 * Favorites and friend_attendee_links to answer which friends favorited an event and which events
 * the user shares with an attendee.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.ShareMyScheduleFriend;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the database helper. Its public and static methods also share state through
 * Prefs, PrefsGlobal and the Sync flags.
 */
public class ShareMySchedule {

    /**
     * Profile field sent to the server: enable writes "1" and disable writes "0".
     */
    public static final String PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED = "share_my_schedule";

    /**
     * The friend id column is named "_id", the column name Android cursor adapters look up, so
     * Friends cursors can feed adapters directly.
     */
    public static final String FRIENDS_COL_SN_ID = "_id";
    public static final String FRIENDS_COL_NAME = "name";
    public static final String FRIENDS_COL_THUMB_URL = "thumb_url";
    public static final String FRIENDS_COL_PIC_URL = "pic_url";
    /**
     * 1 when the server reported this friend as sharing a schedule, 0 otherwise. Rows inserted by
     * saveAllFriendsToDb start at the column default 0.
     */
    public static final String FRIENDS_COL_SHARE = "share";

    /**
     * Favorites columns: the favorited object's serial, its type name (queries here filter on
     * "event"), and the owning friend's social id.
     */
    public static final String FAVORITES_COL_FRIEND_SN_ID = "friend_sn_id";
    public static final String FAVORITES_COL_SERIAL = "serial";
    public static final String FAVORITES_COL_TABLE_NAME = "table_name";

    /**
     * Link table columns pairing an attendee serial with a social network id. Favorites join to it
     * by matching friend_sn_id against social_network_id.
     */
    public static final String COL_SOCIAL_NETWORK_ID = "social_network_id";
    public static final String COL_ATTENDEE_ID = "attendee_id";

    /**
     * The composite primary key (serial, table_name, friend_sn_id) lets a friend hold a given
     * serial of a given type only once. Several friends can still share the same serial.
     */
    public static final String FAVORITES_CREATE_TABLE = "CREATE TABLE Favorites ( "
            + FAVORITES_COL_SERIAL + " TEXT, "
            + FAVORITES_COL_TABLE_NAME
            + " TEXT, " + FAVORITES_COL_FRIEND_SN_ID
            + " TEXT, PRIMARY KEY ("
            + FAVORITES_COL_SERIAL + "," + FAVORITES_COL_TABLE_NAME + ","
            + FAVORITES_COL_FRIEND_SN_ID + "));";

    public static final String FRIENDS_CREATE_TABLE =
            "CREATE TABLE Friends ( "
                    + FRIENDS_COL_SN_ID + " TEXT PRIMARY KEY, "
                    + FRIENDS_COL_NAME + " TEXT, "
                    + FRIENDS_COL_THUMB_URL + " TEXT, "
                    + FRIENDS_COL_PIC_URL + " TEXT, "
                    + FRIENDS_COL_SHARE + " INT DEFAULT(0));";

    /**
     * The primary key is the pair, so one attendee may be linked to several social ids and one
     * social id to several attendees.
     */
    public static final String FRIEND_ATTENDEE_LINKS_CREATE = "CREATE TABLE friend_attendee_links (" +
            COL_ATTENDEE_ID + " TEXT NOT NULL , " +
            COL_SOCIAL_NETWORK_ID + " TEXT NOT NULL , " +
            "PRIMARY KEY (" + COL_ATTENDEE_ID + ", " + COL_SOCIAL_NETWORK_ID + "))";


    public static final String FAVORITES_TABLE_NAME = "Favorites";
    public static final String FRIENDS_TABLE_NAME = "Friends";
    public static final String FRIEND_ATTENDEE_LINKS_TABLE_NAME = "friend_attendee_links";

    private static final String DATABASE_NAME = "sharemysched.db";
    /**
     * Version 2 added friend_attendee_links. DatabaseHelper.onUpgrade creates that table for
     * databases still at version 1.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String TAG = ShareMySchedule.class.getSimpleName();

    // JSON
    private static final String JSON_USER = "user";
    private static final String JSON_ID = "id";

    /**
     * Per-user pref read by isFilterOn and written by setFilter.
     */
    private static final String PREF_SCHEDULE_FILTER_ON = "pref_schedule_filter_on";
    /**
     * Wall-clock millis of the last successful schedule sync. A value of 0 (never synced) turns
     * off the throttle in sync.
     */
    private static final String PREF_SHARE_MY_SCHED_LAST_SYNC = "pref_share_my_sched_last_sync";

    /**
     * Created in open() and used by getDb(). It stays null until getInstance has run.
     */
    private DatabaseHelper mDbHelper;

    private static ShareMySchedule instance;

    /**
     * Lazy, synchronized singleton. The first call builds the instance and opens the helper with
     * the context from Controller, so callers must reach getDb only through this instance.
     */
    public static synchronized ShareMySchedule getInstance() {

        if (instance == null) {

            instance = new ShareMySchedule();
            instance.open(Controller.getContext());
        }

        return instance;
    }

    /** Find the attendee corresponding to the given social network id. Will return {@code null} if the social network id is not linked to an attendee. */
    @Nullable
    public Attendee getAttendeeFromSocialId(String socialId) {

        // Only the first matching link row is used. If the social id is linked to several
        // attendees, the others are ignored.
        Cursor cursor = getDb().query(FRIEND_ATTENDEE_LINKS_TABLE_NAME, new String[]{COL_ATTENDEE_ID}, COL_SOCIAL_NETWORK_ID + " = ?", new String[]{socialId}, null, null, null);

        Attendee attendee = null;

        if (cursor.moveToFirst()) {
            // The attendee_id column is TEXT but read with getLong, so a stored value such as "42"
            // becomes serial 42.
            attendee = new Attendee(cursor.getLong(0));
        }

        cursor.close();

        return attendee;
    }

    /** Check if the given attendee is a friend. */
    public boolean isFriend(Attendee attendee) {

        // The serial is turned into its decimal string to match the TEXT column, e.g. serial 42 is
        // compared as "42". Any link row for that attendee makes it a friend.
        Cursor cursor = getDb().query(FRIEND_ATTENDEE_LINKS_TABLE_NAME, new String[]{COL_ATTENDEE_ID}, COL_ATTENDEE_ID + " = ?", new String[]{attendee.serial() + ""}, null, null, null);

        boolean isFriend = cursor.getCount() > 0;

        cursor.close();

        return isFriend;
    }

    /**
     * Small holder carrying the new enabled state of the feature as a plain public flag.
     */
    public static class OnShareMyScheduleStatusChanged {
        public boolean isEnabled;

        public OnShareMyScheduleStatusChanged(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }
    }

    // Parcelable holder for the friend data returned by the social network
    public static class Friend implements Parcelable {
        /**
         * Identity of the friend. equals and hashCode use only this field, so it must be non-null
         * for them to work.
         */
        public String id;
        public String name;
        public String thumbnailUrl;
        public String pictureUrl;

        public Friend(String id) {
            this.id = id;
        }

        public Friend(String id, String name, String thumbnailUrl, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.thumbnailUrl = thumbnailUrl;
            this.pictureUrl = pictureUrl;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Changing either method
         * requires changing the other.
         */
        public Friend(Parcel in) {
            id = in.readString();
            name = in.readString();
            thumbnailUrl = in.readString();
            pictureUrl = in.readString();
        }

        @Override
        public boolean equals(Object o) {
            // Two Friend objects are equal when their ids match, whatever their name or picture
            // URLs. This matches hashCode, so sets and maps de-duplicate by id.
            return o instanceof Friend && ((Friend) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(thumbnailUrl);
            dest.writeString(pictureUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
            @Override
            public Friend createFromParcel(Parcel in) {
                return new Friend(in);
            }

            @Override
            public Friend[] newArray(int size) {
                return new Friend[size];
            }
        };

        @Override
        public String toString() {
            // Output like "abc:Jane" is for logs. It is not the stored key format.
            return id + ":" + name;
        }

        /** Returns the part of the friend id that follows the ":::" delimiter. */
        public String getOriginalId() {
            // For an id such as "x:::123" this gives "123". With more delimiters only the second
            // piece is returned, and an id without ":::" throws ArrayIndexOutOfBoundsException.
            return id.split(":::")[1];
        }
    }

    /**
     * Returns every attendee_id in the link table as a string, in cursor order. An attendee linked
     * to several social ids appears once per link.
     */
    public List<String> getAttendeeIds() {
        ArrayList<String> ids = new ArrayList<>();

        Cursor cursor = getDb().query(FRIEND_ATTENDEE_LINKS_TABLE_NAME, new String[]{COL_ATTENDEE_ID}, null, null, null, null, null);

        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /** Given a list of attendee serials, this method will return a list containing all those who are friends. */
    public List<Attendee> getFriendsFrom(List<String> serialsOfJoinedAttendees) {

        // Builds one "?" per serial so values are bound rather than inlined. For three serials
        // this gives "?,?,?", matching the three-element serialArgs array.
        String placeholders = TextUtils.join(",", Collections.nCopies(serialsOfJoinedAttendees.size(), "?"));
        String[] serialArgs = serialsOfJoinedAttendees.toArray(new String[serialsOfJoinedAttendees.size()]);
        ArrayList<Attendee> commonAttendees = new ArrayList<>();
        // Each link row whose attendee_id matches is returned, so an attendee linked to several
        // social ids can appear more than once.
        Cursor cursor = getDb().rawQuery("SELECT "+COL_ATTENDEE_ID+" FROM "+FRIEND_ATTENDEE_LINKS_TABLE_NAME+" WHERE "+COL_ATTENDEE_ID+" in ("+placeholders+")", serialArgs);

        while (cursor.moveToNext()) {
            commonAttendees.add(new Attendee(cursor.getLong(0)));
        }

        cursor.close();

        return commonAttendees;
    }

    /**
     * Creates the three tables in a fresh database. clearDatabase also calls this, so the schema
     * is defined only by the three CREATE constants.
     */
    private static void createDbTables(SQLiteDatabase db) {
        // Create db tables
        db.execSQL(FRIENDS_CREATE_TABLE);
        db.execSQL(FAVORITES_CREATE_TABLE);
        db.execSQL(FRIEND_ATTENDEE_LINKS_CREATE);
    }

    /**
     * Drops and recreates all tables on the singleton's database, losing all friends, favorites
     * and links.
     */
    public void clearDatabase() {
        // Delete all db tables and re-create them
        clearDatabase(getDb());
    }

    /**
     * DROP TABLE IF EXISTS makes this work even when a table was never created, e.g.
     * friend_attendee_links on an old schema.
     */
    private static void clearDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FRIEND_ATTENDEE_LINKS_TABLE_NAME);
        createDbTables(db);
    }

    /**
     * Opens sharemysched.db at DATABASE_VERSION. onCreate runs for a new file, onUpgrade when the
     * stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDbTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cases are meant to fall through, so later version steps can be added below case 1
            // and run in order. Versions other than 1 need no change.
            switch (oldVersion) {
                case 1:
                    // Add the friend_attendee_links table
                    db.execSQL(FRIEND_ATTENDEE_LINKS_CREATE);
                default:
            }
        }
    }

    /**
     * Any earlier helper is closed before it is replaced, so calling open twice does not leave two
     * open handles.
     */
    private void open(Context ctx) {
        close();
        mDbHelper = new DatabaseHelper(ctx);
    }

    private void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Every query in this class comes through here. It depends on mDbHelper having been set by
     * open(), which getInstance guarantees.
     */
    public SQLiteDatabase getDb() {
        return mDbHelper.getReadableDatabase("");
    }

    /**
     * Runs inside one transaction. Each friend's favorites are written by its own saveToDb, then
     * the share flag is set to 1 for the returned ids and 0 for every other row.
     */
    private void saveFriendsSchedToDb(ArrayList<ShareMyScheduleFriend> friendsSched) {
        SQLiteDatabase db = getDb();

        db.beginTransaction();

        ArrayList<String> friendsFbId = new ArrayList<>();

        // friendsFbId collects the ids of friends the server returned, whose share flag becomes 1.
        for (ShareMyScheduleFriend friendSched : friendsSched) {
            // Quotes are doubled so the id can be placed inside an SQL string literal
            friendsFbId.add(String.valueOf(friendSched.getSocialNetworkI()).replace("'", "''"));
            friendSched.saveToDb(db);
        }

        ContentValues values = new ContentValues();

        values.put(FRIENDS_COL_SHARE, 1);

        // Update share to 1 for the ones who do share
        String friendsIdIn = TextUtils.join("','", friendsFbId);
        // The ids are inlined as a quoted list. For ids a and b the clause is "_id IN ('a','b')",
        // and the NOT IN update below uses the same list.
        db.update(FRIENDS_TABLE_NAME, values, FRIENDS_COL_SN_ID + " IN ('" + friendsIdIn + "')", null);

        values.put(FRIENDS_COL_SHARE, 0);

        // Update share to 0 for the others
        db.update(FRIENDS_TABLE_NAME, values, FRIENDS_COL_SN_ID + " NOT IN ('" + friendsIdIn
                + "')", null);

        // Marking the transaction successful before endTransaction commits every write above.
        // Without it endTransaction would roll them all back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces the whole Friends table with the given list in one transaction. Every share flag
     * falls back to 0 until saveFriendsSchedToDb runs. Favorites and links are left alone.
     */
    private void saveAllFriendsToDb(List<Friend> friends) {
        SQLiteDatabase db = getDb();

        db.beginTransaction();

        // Deleting first lets friends missing from the new list disappear, so the table always
        // mirrors the latest friend list.
        db.delete(FRIENDS_TABLE_NAME, null, null);

        for (Friend friend : friends) {
            ContentValues values = new ContentValues();
            values.put(FRIENDS_COL_SN_ID, friend.id);
            values.put(FRIENDS_COL_NAME, friend.name);
            values.put(FRIENDS_COL_THUMB_URL, friend.thumbnailUrl);
            values.put(FRIENDS_COL_PIC_URL, friend.pictureUrl);
            db.insert(FRIENDS_TABLE_NAME, null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Loader over friends flagged share = 1, sorted by name. The projection keeps the id under the
     * "_id" alias that adapters expect.
     */
    public SqlCursorLoader getFriendsWhoShareCursorLoader(Context ctx) {
        return new SqlCursorLoader(ctx, getDb(), FRIENDS_TABLE_NAME, new String[]{
                FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME, FRIENDS_COL_THUMB_URL, FRIENDS_COL_PIC_URL
        }, FRIENDS_COL_SHARE + " = 1", null, FRIENDS_COL_NAME);
    }

    /**
     * Same projection and sort as the sharing loader, but limited to friends whose share flag is
     * 0.
     */
    public SqlCursorLoader getFriendsWhoDontShareCursorLoader(Context ctx) {
        return new SqlCursorLoader(ctx, getDb(), FRIENDS_TABLE_NAME, new String[]{
                FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME, FRIENDS_COL_THUMB_URL, FRIENDS_COL_PIC_URL
        }, FRIENDS_COL_SHARE + " = 0", null, FRIENDS_COL_NAME);
    }

    /**
     * Returns the event serials one friend has favorited. Rows of other types are skipped by
     * binding "event" as the table_name.
     */
    public Long[] getFriendFavoriteSerials(String friendId) {
        Cursor cursor = getDb().query(FAVORITES_TABLE_NAME, new String[] {FAVORITES_COL_SERIAL}, FAVORITES_COL_FRIEND_SN_ID +  " = ? AND " + FAVORITES_COL_TABLE_NAME + " = ?", new String[] {friendId, "event"}, null, null, null);

        // The array is sized from the row count before iterating, so every slot is filled exactly
        // once in cursor order.
        Long[] ids = new Long[cursor.getCount()];

        int i = 0;
        while (cursor.moveToNext()) {
            ids[i] = cursor.getLong(0);
            i++;
        }
        cursor.close();

        return ids;
    }

    public Long[] getAllEventSerials() {
        // Not filtered by friend; only rows with table_name "event" are read. A serial favorited
        // by several friends appears once.
        Cursor cursor = getDb().query(FAVORITES_TABLE_NAME, new String[] {"DISTINCT " + FAVORITES_COL_SERIAL}, FAVORITES_COL_TABLE_NAME + " = ?", new String[] {"event"}, null, null, null);

        Long[] ids = new Long[cursor.getCount()];

        int i = 0;
        while (cursor.moveToNext()) {
            ids[i] = cursor.getLong(0);
            i++;
        }
        cursor.close();

        return ids;
    }

    /**
     * COUNT always returns one row even when nothing matches, so moveToFirst succeeds and the
     * result is 0 rather than an error.
     */
    public int getFriendsCountByEvent(long eventId) {
        String query = "SELECT COUNT("+FRIENDS_COL_SN_ID+")";
        query += getFriendsByEventQuery();

        // The two arguments bind to the two "?" placeholders of getFriendsByEventQuery, in that
        // order.
        Cursor cursor = getDb().rawQuery(query, new String[]{String.valueOf(eventId), "event"});
        cursor.moveToFirst();
        int nbFriends = cursor.getInt(0);
        cursor.close();
        return nbFriends;
    }

    /**
     * Returns null when no Friends row has this id. Because the id is the primary key, at most one
     * row can match.
     */
    public Friend getFriendById(String friendId) {
        Cursor cursor = getDb().query(FRIENDS_TABLE_NAME, new String[]{
                FRIENDS_COL_SN_ID,
                FRIENDS_COL_NAME,
                FRIENDS_COL_THUMB_URL,
                FRIENDS_COL_PIC_URL
        }, FRIENDS_COL_SN_ID + " = ?", new String[]{friendId}, null, null, null);

        if (!(cursor.getCount() > 0)) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        String id = cursor.getString(0);
        String name = cursor.getString(1);
        String thumbUrl = cursor.getString(2);
        String picUrl = cursor.getString(3);

        cursor.close();

        return new Friend(id, name, thumbUrl, picUrl);
    }

    /**
     * Loader listing the friends who favorited the given event, reusing the FROM/JOIN/WHERE tail
     * shared with getFriendsCountByEvent.
     */
    public SqlCursorLoader getFriendsByEventCursorLoader(Context ctx, long eventId) {
        String query = "SELECT "
                + FRIENDS_COL_SN_ID + ","
                + FRIENDS_COL_NAME
                + "," + FRIENDS_COL_THUMB_URL
                + "," + FRIENDS_COL_PIC_URL;
        query += getFriendsByEventQuery();

        // The event id and "event" bind to the two "?" in the WHERE clause.
        return new SqlCursorLoader(ctx, getDb(), query, new String[]{String.valueOf(eventId), "event"});
    }


    /**
     * Wraps getEventsInCommonQuery in a loader bound to the application context from Controller.
     */
    public SqlCursorLoader getEventsInCommon(Attendee attendee) {
        return new SqlCursorLoader(Controller.getContext(), getEventsInCommonQuery(attendee));
    }

    /**
     * Intersects the user's active favorite event serials with those of the social account linked
     * to this attendee. It then asks EventsQueryBuilder for those events within the configured
     * cutoff, which defaults to 86400 seconds (one day).
     */
    public SqlQuery getEventsInCommonQuery(Attendee attendee) {

        long inLastSeconds = Settings.getLong("CONFIG_friend_common_favorites_cutoff_seconds", 86400L);

        String userFavoriteSerialsCsv = EventFavorites.getActiveEventsSerialCSV();

        ArrayList<Long> serials = new ArrayList<>();

        // The user's serials are inlined as a CSV inside IN (...), and the attendee serial is
        // inlined too. Only the "event" type is bound.
        Cursor cursor = getDb().rawQuery("SELECT "+FAVORITES_COL_SERIAL+" FROM "+FAVORITES_TABLE_NAME+" JOIN "+FRIEND_ATTENDEE_LINKS_TABLE_NAME+" on "+FAVORITES_COL_FRIEND_SN_ID+"="+COL_SOCIAL_NETWORK_ID+" WHERE "+FAVORITES_COL_SERIAL+" in ("+userFavoriteSerialsCsv+") AND "+COL_ATTENDEE_ID+" = "+attendee.serial()+" AND "+FAVORITES_COL_TABLE_NAME+" = ?", new String[] {"event"});

        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }

        // We add this as it requires that there is a serials array
        if (serials.isEmpty()) {
            serials.add((long) -1);
        }

        SqlQuery query = new EventsQueryBuilder().withEventSerialsIn(serials).withInLast(inLastSeconds).getSqlQuery();

        cursor.close();

        return query;
    }

    /**
     * Same intersection as getEventsInCommonQuery, but the caller supplies the user's serial CSV.
     * The method returns true only if the shared serials are non-empty and the event query on the
     * main Database yields at least one row within the cutoff.
     */
    public boolean hasCommonEvents(Attendee attendee, String userFavoriteSerialsCsv) {

        long inLastSeconds = Settings.getLong("CONFIG_friend_common_favorites_cutoff_seconds", 86400L);

        ArrayList<Long> serials = new ArrayList<>();

        Cursor cursor = getDb().rawQuery("SELECT "+FAVORITES_COL_SERIAL+" FROM "+FAVORITES_TABLE_NAME+" JOIN "+FRIEND_ATTENDEE_LINKS_TABLE_NAME+" on "+FAVORITES_COL_FRIEND_SN_ID+"="+COL_SOCIAL_NETWORK_ID+" WHERE "+FAVORITES_COL_SERIAL+" in ("+userFavoriteSerialsCsv+") AND "+COL_ATTENDEE_ID+" = "+attendee.serial()+" AND "+FAVORITES_COL_TABLE_NAME+" = ?", new String[] {"event"});

        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }
        cursor.close();

        // We add this as it requires that there is a serials array
        if (serials.isEmpty()) {
            serials.add((long) -1);
        } else {
            SqlQuery query = new EventsQueryBuilder().withEventSerialsIn(serials).withInLast(inLastSeconds).getSqlQuery();

            // This query runs against the main app database (Database.getDB()), not the
            // share-my-schedule database used above.
            Cursor eventCursor = Database.getDB().query(query);

            boolean ret = eventCursor.getCount() > 0;

            eventCursor.close();

            return ret;
        }

        return false;
    }

    /**
     * Loader for every event the linked attendee's social account favorited, with no time cutoff,
     * ordered by start time and then name.
     */
    public SqlCursorLoader getAttendeeEvents(Attendee attendee) {

        Cursor cursor = getDb().rawQuery("SELECT "+FAVORITES_COL_SERIAL+" FROM "+FAVORITES_TABLE_NAME+" JOIN "+FRIEND_ATTENDEE_LINKS_TABLE_NAME+" on "+FAVORITES_COL_FRIEND_SN_ID+"="+COL_SOCIAL_NETWORK_ID+" WHERE "+COL_ATTENDEE_ID+" = "+attendee.serial()+" AND "+FAVORITES_COL_TABLE_NAME+" = ?", new String[] {"event"});

        ArrayList<Long> serials = new ArrayList<>();

        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }
        cursor.close();

        // We add this as it requires that there is a serials array
        if (serials.isEmpty()) {
            serials.add((long) -1);
        }

        EventsQueryBuilder eventQuery = new EventsQueryBuilder().withEventSerialsIn(serials).withOrderBy("event.time_start, event.name");

        return eventQuery.getSqlCursorLoader();
    }

    /**
     * The join is on friend id and the filter is on serial and table name. The first "?" takes
     * the event id, the second "event".
     */
    private String getFriendsByEventQuery() {
        // The FROM/JOIN/WHERE tail shared by the count query and the friends-by-event loader.
        return " FROM "
                + FRIENDS_TABLE_NAME
                + " JOIN " + FAVORITES_TABLE_NAME
                + " ON " + FAVORITES_COL_FRIEND_SN_ID + " = " + FRIENDS_COL_SN_ID
                + " WHERE " + FAVORITES_COL_SERIAL + " = ? AND " + FAVORITES_COL_TABLE_NAME + " = ?";
    }

    /** Check if Share My Schedule feature is enabled. This will check the configuration, if the social network id is present in the prefs, and
     * if the user did activate it from the profile. */
    public static boolean isEnabled(Context ctx) {
        // The checks short-circuit left to right. The config flag defaults to true, and a null or
        // empty stored social id counts as not enabled.
        return Settings.getBoolean("CONFIG_enable_share_my_schedule", true)
                && Sync.isShareMyScheduleEnabled(ctx)
                && !TextUtils.isEmpty(getSocialNetworkUserId(ctx));
    }

    /**
     * The setting is upper-cased with Locale.US before valueOf. For example "linkedin" becomes
     * LINKEDIN, and any value that is not an enum name throws IllegalArgumentException.
     */
    public static SocialNetwork getChosenSocialNetwork() {
        // Facebook is used by default
        return SocialNetwork.valueOf(Settings.getString("CONFIG_share_my_schedule_social_network", SocialNetwork.FACEBOOK.name()).toUpperCase(Locale.US));
    }

    /**
     * Appends the lower-cased network name to the resource name. For example name "icon" with
     * FACEBOOK resolves the "icon_facebook" resource of the given type.
     */
    public static int getResourceIdForChosenSocialNetwork(Context context, String type, String name) {
        name += "_" + getChosenSocialNetwork().name().toLowerCase(Locale.US);
        return Reflect.getResourceId(type, name);
    }

    /**
     * Defaults to 0 when no sync has been saved.
     */
    private long getLastSyncTimeFromPrefs() {
        return Prefs.getInstance().get(PREF_SHARE_MY_SCHED_LAST_SYNC, (long) 0);
    }

    /**
     * Called as soon as the friend_share request succeeds, before the response is parsed.
     */
    private void saveSyncTimeInPrefs() {
        Prefs.getInstance().put(PREF_SHARE_MY_SCHED_LAST_SYNC, System.currentTimeMillis());
    }

    /** Activates the Share My Schedule feature. The activation take 3 steps:
     * <ol>
     * <li>get social network id and email to identify this account in our back-end</li>
     * <li>authorize the user to access his friends data</li>
     * <li>enabled the service on the user account</li>
     * </ol>
     * At each step, if a failure happen, the global fail will be declared and the activation has to start from step 1 again. */
    public void activate(final FragmentActivity activity, final OnFinishListenerWithErrorMsg listener) {
        // When a social id is already stored, step 1 is skipped and the chain starts at authorize.
        String userSocialNetworkId = getSocialNetworkUserId(activity);

        if (TextUtils.isEmpty(userSocialNetworkId)) {
            Log.d(TAG, "Step1: get social network id and email => empty...");
            getSocialNetworkIdAndEmail(listener);
        } else {
            Log.d(TAG, "Step1: get social network id and email => ok");
            authorize(listener);
        }
    }

    // Retrieves the social network current user id and email.
    // At the end of this method, one of these 2 following methods are called:
    // - fail: onFinishListener.onFinish(hasFinished, null)
    // - success: authorize(listener)
    private void getSocialNetworkIdAndEmail(final OnFinishListenerWithErrorMsg listener) {
        // A null result is treated as failure and is passed to the caller unchanged as null.
        final OnFinishListener snIdAndEmailListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean hasFinished) {
                if (hasFinished != null && hasFinished) {
                    Log.d(TAG, "Step1: get social network id and email => ok");
                    authorize(listener);
                } else {
                    Log.d(TAG, "Step1: get social network id and email => nok");
                    if (listener != null) {
                        listener.onFinish(hasFinished, null);
                    }
                }
            }
        };

        // Here we can get social network id and email
        switch (ShareMySchedule.getChosenSocialNetwork()) {
            case FACEBOOK:
                FacebookApi.getInstance().getFacebookIdAndEmail(snIdAndEmailListener);
                break;
            case LINKEDIN:
                LinkedIn.getLinkedInEmailAndId(snIdAndEmailListener);
                break;
            default:
                break;
        }
    }

    // At the end of this method, one of these 2 following methods are called:
    // - fail: onFinishListener.onFinish(false, errorMsg)
    // - success: enable(listener)
    private void authorize(final OnFinishListenerWithErrorMsg listener) {
        // On failure the stored social id is removed, so the next activate or sync starts again
        // from step 1. Error code 3001 gets a dedicated message, and every other failure reports a
        // null message.
        SocialNetworkAuthRequest.run(new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean hasSucceeded, int errorCode) {
                if (hasSucceeded) {
                    Log.d(TAG, "Step2: authorize => ok");
                    enable(listener);
                } else {
                    Log.d(TAG, "Step2: authorize => nok");
                    PrefsGlobal.getInstance().remove("Sync_social_network_id");
                    if (listener != null) {
                        if (errorCode == 3001) {
                            // User is already linked to another attendee
                            listener.onFinish(false, Controller.getInstance().getString(R.string.share_my_sched_account_already_linked));
                        } else {
                            listener.onFinish(false, null);
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                Log.d(TAG, "Step2: authorize => nok");
                if (listener != null) {
                    listener.onFinish(false, null);
                }
            }
        });
    }

    // At the end of this method, one of these 2 following methods are called:
    // - fail: onFinishListener.onFinish(false, null)
    // - success: getFriendsFromSocialNetwork(listener)
    public void enable(final OnFinishListenerWithErrorMsg listener) {
        // The profile update carries only the enabled key set to "1".
        HashMap<String, String> values = new HashMap<>();
        values.put(ShareMySchedule.PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "1");

        final OnFinishListener onFinishListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean hasFinished) {
                if (hasFinished) {
                    Log.d(TAG, "Step3: enable service => ok");
                    // The local flag is set only after the server accepted the change. isEnabled
                    // reads it through Sync.isShareMyScheduleEnabled.
                    Sync.setShareMyScheduleEnabled(true);
                    getFriendsFromSocialNetwork(listener);
                } else {
                    Log.d(TAG, "Step3: enable service => nok");
                    if (listener != null) {
                        listener.onFinish(false, null);
                    }
                }
            }
        };

        AttendeeApi.getInstance().updateAttendeeProfile(values, null, false, onFinishListener);
    }


    // At the end of this method, one of these 2 following methods are called:
    // - fail: onFinishListener.onFinish(false, null)
    // - success: syncFriendsSchedules(String[] friendsIds, OnFinishListener onFinishListener)
    private void getFriendsFromSocialNetwork(final OnFinishListenerWithErrorMsg listener) {
        // Create listener which will be called upon friends result success or fail
        OnFriendsResultListener onFriendsResultListener = new OnFriendsResultListener() {
            @Override
            public void onFriendsResultLoad(List<Friend> result) {
                // Save friends in db
                Log.d(TAG, "Step4: get friends => ok");
                // Friends are saved before the schedule request so the Friends rows exist when
                // saveFriendsSchedToDb later updates their share flags.
                saveAllFriendsToDb(result);

                // Store all friend ids
                String[] friendsFbIds = new String[result.size()];

                int i = 0;

                // Collects ids in the same order as the result list, to be sent to the server as
                // the friends to check.
                for (Friend friend : result) {
                    friendsFbIds[i] = friend.id;
                    i++;
                }

                syncFriendsSchedules(friendsFbIds, listener);
            }

            @Override
            public void onFriendsResultFail(String errorMsg) {
                Log.d(TAG, "Step4: get friends => nok");
                if (listener != null) {
                    listener.onFinish(false, null);
                }
            }
        };

        switch (ShareMySchedule.getChosenSocialNetwork()) {
            case FACEBOOK:
                FacebookApi.getInstance().getFbFriends(onFriendsResultListener);
                break;
            case LINKEDIN:
                LinkedIn.getLinkedInFriends(onFriendsResultListener);
                break;
            default:
                break;
        }
    }

    // At the end of this method, one of these 2 following methods are called:
    // - fail: onFinishListener.onFinish(false, null)
    // - success: onFinishListener.onFinish(true, null)
    private void syncFriendsSchedules(String[] friendsIds, final OnFinishListenerWithErrorMsg listener) {
        HashMap<String, Object> values = new HashMap<>();

        // The ids are sent as a JSON array string, e.g. ids a and b become ["a","b"] under the key
        // "ids".
        values.put("ids", new JSONArray(Arrays.asList(friendsIds)).toString());

        Controller.getContext();
        EbApiRequest.with(EbApiEndpoint.friend_share)
                .withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (success) {
                            saveSyncTimeInPrefs();

                            ArrayList<ShareMyScheduleFriend> friendsList = new ArrayList<>();

                            // The response object is keyed by friend id. Each value is itself an
                            // object keyed by favorite list names, plus an optional "user" node.
                            Iterator<String> friendIds = json.keys();

                            // For each friend (user field)
                            while (friendIds.hasNext()) {
                                try {
                                    String friendId = friendIds.next();

                                    JSONObject friend = json.getJSONObject(friendId);

                                    ShareMyScheduleFriend friendObj = new ShareMyScheduleFriend(friendId);

                                    Iterator<String> favTypes = friend.keys();

                                    // For each favorite type (eg: schedule_list, venue_list)
                                    while (favTypes.hasNext()) {
                                        try {

                                            String favTypeName = favTypes.next();

                                            DataObjectType schedType =  DataObjectType.INVALID;

                                            // Maps the four known list names to object types. Any
                                            // other key leaves INVALID and is handled by the else
                                            // branch.
                                            if (favTypeName.equals("schedule_list")) {
                                                schedType = DataObjectType.EVENT;
                                            } else if (favTypeName.equals("index_list")) {
                                                schedType = DataObjectType.INDEX;
                                            } else if (favTypeName.equals("venue_list")) {
                                                schedType = DataObjectType.VENUE;
                                            } else if (favTypeName.equals("attendee_list")) {
                                                schedType = DataObjectType.ATTENDEE;
                                            }

                                            // Known list keys are scanned. A missing or non-array
                                            // value gives a null array, which the loop condition
                                            // treats as empty.
                                            if (!schedType.equals(DataObjectType.INVALID)) {
                                                JSONArray favorites = friend.optJSONArray(favTypeName);

                                                // For each schedule
                                                for(int i = 0; favorites != null && i < favorites.length(); i++) {
                                                    JSONObject favorite = favorites.getJSONObject(i);

                                                    // We only save active schedule
                                                    if (favorite.getString("active").equals("1")) {
                                                        // Here the favorite is a dictionnary containing
                                                        // an id and a name key. We need the id
                                                        // because the name changes depending
                                                        // on possible translations...
                                                        friendObj.addSerial(schedType, favorite.getString("id"));
                                                    }
                                                }
                                            } else {
                                                // Otherwise read the optional user node to link the attendee id
                                                JSONObject userNode = friend.optJSONObject(JSON_USER);
                                                // Reached for any key that is not one of the four
                                                // lists, so the "user" node is read whenever such a
                                                // key is present. It links the friend to an attendee
                                                // id.
                                                if (userNode != null) {
                                                    friendObj.setAttendeeId(userNode.getString(JSON_ID));
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A parse error here skips only the current key, so
                                            // the rest of the friend's lists are still read.
                                            Log.d(TAG, "Error parsing friend data");
                                        }
                                    }

                                    // The friend is added even if some of its keys failed to
                                    // parse.
                                    friendsList.add(friendObj);
                                } catch (JSONException e) {
                                    // A parse error at this level drops only this friend. The loop
                                    // goes on with the next key.
                                    Log.d(TAG, "Error parsing friend");
                                }
                            }

                            // Runs even when parsing dropped some friends, and those friends get
                            // share = 0 because they are missing from the list.
                            saveFriendsSchedToDb(friendsList);

                            Log.d(TAG, "Step5: sync friends schedule => ok");
                            if (listener != null) {
                                listener.onFinish(true, null);
                            }
                        }
                        else {
                            Log.d(TAG, "Step5: sync friends schedule => nok");
                            if (listener != null) {
                                listener.onFinish(false, null);
                            }
                        }
                    }
                }).startRequest();
    }

    /**
     * Reports null when offline or throttled, meaning neither success nor failure. Otherwise it
     * resumes the activation chain at the first missing prerequisite: id and email, then token,
     * then the friend list.
     */
    public void sync(final OnFinishListenerWithErrorMsg listener) {
        Log.d(TAG, "sync");

        PrefsGlobal prefsGlobal = PrefsGlobal.getInstance();

        if (!NetworkUtil.isInternetConnected()) {
            if (listener != null) {
                listener.onFinish(null, null);
            }
            return;
        }

        // Both the stored social id and email are required. If either is missing, the flow
        // restarts from step 1.
        if (!prefsGlobal.contains("Sync_social_network_id") || !prefsGlobal.contains("Sync_social_network_email")) {
            getSocialNetworkIdAndEmail(listener);
        } else if (!Sync.containsToken()) {
            authorize(listener);
        } else {
            long lastSyncTime = getLastSyncTimeFromPrefs();

            // A last sync time of 0 means the app has never synced, so the throttle is skipped and
            // a full refresh runs.
            if (lastSyncTime > 0) {
                long now = System.currentTimeMillis();

                // The interval is in seconds and converted to milliseconds. The default 60 gives
                // 60000 ms, so a sync within a minute of the last one is skipped.
                if ((now - lastSyncTime) <= Settings.getInt("API_share_my_sched_frequency_secs", 60) * 1000L) {
                    // Skip when the last sync is recent enough
                    if (listener != null) {
                        listener.onFinish(null, null);
                    }
                    return;
                }
            }

            getFriendsFromSocialNetwork(listener);
        }
    }



    /** Disable the feature on the server */
    public void disable(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        // Only the profile flag "0" is sent. Local tables and prefs are not cleared here.
        HashMap<String, String> values = new HashMap<>(3);
        values.put(PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "0");

        OnFinishListener onFinishListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean hasFinished) {
                // The local flag is cleared only on an explicit true. A false or null result
                // leaves it unchanged, and the raw result is forwarded to the listener.
                if (hasFinished != null && hasFinished) {
                    Sync.setShareMyScheduleEnabled(false);
                }

                if (listener != null) {
                    listener.onFinish(hasFinished, null);
                }
            }
        };

        // The third argument is taken from the attendee-list permission, whereas enable passes
        // false.
        AttendeeApi.getInstance().updateAttendeeProfile(values, null, AttendeeApi.getInstance().hasAttendeeListPermission(), onFinishListener);
    }


    /**
     * For FACEBOOK the invite is handed to FacebookApi without onFinishListener, so no message is
     * shown here. For LINKEDIN the result is reported through a crouton message.
     */
    public void inviteFriendToShareHisSchedule(final Activity activity, final Friend friend) {
        final OnFinishListener onFinishListener = new OnFinishListener() {
            @Override
            public void onFinish(final Boolean hasFinished) {
                // The callback may come off the main thread, so the message is posted to the UI
                // thread. A null result shows nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFinished != null) {
                            if (hasFinished) {
                                ViewUtil.displayMsgOnUI(activity.getString(R.string.share_my_sched_invite_success, friend.name), Style.INFO);
                            } else {
                                ViewUtil.displayMsgOnUI(activity.getString(R.string.share_my_sched_invite_fail, friend.name), Style.ALERT);
                            }
                        }
                    }
                });
            }
        };

        switch (getChosenSocialNetwork()) {
            case FACEBOOK:
                FacebookApi.getInstance().inviteFriends(activity, friend);
                break;
            case LINKEDIN:
                LinkedIn.inviteFriendToShareHisSchedule(activity, friend, onFinishListener);
                break;
            default:
                break;
        }
    }

    public static boolean isFilterOn(Context ctx) {
        // The stored filter pref applies only while the feature is enabled, so turning the feature
        // off hides the filter without erasing the saved choice.
        return isEnabled(ctx) && (Prefs.getInstance().get(PREF_SCHEDULE_FILTER_ON, false));
    }

    public static void setFilter(Context ctx, boolean filterOn) {
        Prefs.getInstance().put(PREF_SCHEDULE_FILTER_ON, filterOn);
    }

    private static String getSocialNetworkUserId(Context context) {
        // Returns null when the id was never stored or was removed by a failed authorize.
        // isEnabled and activate treat that as missing.
        return PrefsGlobal.getInstance().get("Sync_social_network_id", null);
    }
}
