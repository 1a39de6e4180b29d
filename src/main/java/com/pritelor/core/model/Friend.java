/*
 * Keeps Share My Schedule friends in the local store in two tables. "friend" holds only uids, and
 * "friend_event_links" pairs each friend with the event uids on their schedule. updateFavorites
 * replaces one friend's links, and getEventFriendCounts counts distinct friends per event across
 * all links. Each change to the links (updateFavorites, saving a deleted friend, doResetTable)
 * ends with store.resetFriendCounts. Hydration only checks whether the friend's row exists.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.HashMap;

/**
 * A friend known through Share My Schedule, kept in the local store with the events on their
 * schedule. Names and pictures come from the social network, not from here.
 */
public class Friend extends DataObject {
    private static final String TAG = "eb.Friend";
    private static final String TABLE_NAME = "friend";
    private static final String EVENT_LINKS_TABLE_NAME = "friend_event_links";

    /**
     * Each table is created only when it is missing. The two indexes are made only together with a
     * new links table.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL"
                        + ")");
            }
            if (!store.tableExists(EVENT_LINKS_TABLE_NAME)) {
                store.execute("CREATE TABLE " + EVENT_LINKS_TABLE_NAME + " ("
                        + "friend VARCHAR NOT NULL,"
                        + "event VARCHAR NOT NULL"
                        + ")");
                // The unique (friend, event) index makes a repeated pair replace the existing row
                // instead of adding a second one. The event index covers lookups by event.
                store.execute("CREATE UNIQUE INDEX " + EVENT_LINKS_TABLE_NAME + "_unique ON " + EVENT_LINKS_TABLE_NAME + "(friend,event)");
                store.execute("CREATE INDEX " + EVENT_LINKS_TABLE_NAME + "_event ON " + EVENT_LINKS_TABLE_NAME + "(event)");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Friend(uid);
    }

    protected Friend(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(Friend.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_FRIEND;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // A stored row is all there is to read.
            mValid = store != null && store.readFirstRow("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                }
            }, mUid);
            // Hydrated even when the row is missing, so updateFavorites can see mValid false and
            // store the friend.
            mHydrated = true;
        }
    }

    /**
     * Replaces the events on the friend's schedule, storing the friend first if it is new.
     */
    public void updateFavorites(@Nullable String[] eventUids) {
        if (!mHydrated) { hydrate(); }
        // A friend not yet stored is saved first, so that its links have a matching friend row.
        // mValid is then set without reading the row back.
        if (!mValid) {
            save();
            mValid = true;
        }

        Store store = getStore();
        if (store != null) {
            try {
                // Old links are deleted before the new ones are written, so the array replaces the
                // schedule rather than adding to it. A null or empty array leaves the friend with
                // no events.
                store.execute("DELETE FROM " + EVENT_LINKS_TABLE_NAME + " WHERE friend = ?", getUid());
                if (eventUids != null) {
                    for (String eventUid : eventUids) {
                        // A duplicate event uid in the array collapses into one link through the
                        // unique index.
                        store.execute("REPLACE INTO " + EVENT_LINKS_TABLE_NAME + "(friend, event) VALUES (?, ?)", getUid(), eventUid);
                    }
                }
                // Called after the links change, as in save and doResetTable. If a statement above
                // throws, the error is logged and this call is skipped.
                store.resetFriendCounts();
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * Number of friends attending each event
     *
     * @return counts keyed by event uid, or null if they could not be read
     */
    @Nullable
    public HashMap<String, Integer> getEventFriendCounts() {
        // Not limited to this friend: the query covers every friend's links.
        HashMap<String, Integer> result = null;
        Store store = getStore();
        if (store != null) {
            // For example, links (a, e1), (b, e1), (a, e2) give {e1: 2, e2: 1}. Events with no
            // friend are absent from the map rather than 0.
            String sql = "SELECT event, COUNT(DISTINCT friend) FROM " + EVENT_LINKS_TABLE_NAME + " GROUP BY event";
            Cursor cursor = null;
            try {
                cursor = store.query(sql);
                // The map is created only after the query succeeds, and any exception while
                // reading returns null instead of a partial map.
                result = new HashMap<>();
                while (cursor.moveToNext()) {
                    result.put(SqliteDB.string(cursor, 0, null), SqliteDB.integer(cursor, 1));
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
                result = null;
            } finally {
                // The cursor is closed whether or not reading failed; a failure on close is only
                // logged.
                if (cursor != null) { try { cursor.close(); } catch (SQLiteException e) { Log.e(TAG, Log.currentMethodName() + " close " + sql, e); } }
            }
        }
        return result;
    }

    @Override
    public void save() {
        Store store = getStore();
        try {
            if (store != null) {
                // Deleting also removes the friend's links and resets the counts. A plain save
                // writes only the uid row and leaves the links as they are.
                if (mDeleted) {
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                    store.execute("DELETE FROM " + EVENT_LINKS_TABLE_NAME + " WHERE friend = ?", getUid());
                    store.resetFriendCounts();
                } else {
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid) VALUES (?)", getUid());
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        Store store = getStore();
        try {
            if (store != null) {
                String sql = "SELECT DISTINCT f.uid FROM " + TABLE_NAME + " AS f";
                if (section != Section.SECTION_NONE) {
                    Log.e(this, "Unsupported section " + section);
                }
                // Friends have no stored name, so the name sort orders by uid. Filters are not
                // applied, and every friend is listed.
                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        sql += " ORDER BY f.uid";
                        break;
                    case SORT_NONE:
                        break;
                    default:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }
                return store.query(sql);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }

    @Override
    protected void doResetTable() {
        Store store = getStore();
        if (store != null) {
            try {
                // WHERE 1 matches every row. Both tables are emptied and then the counts are
                // reset.
                store.execute("DELETE FROM " + TABLE_NAME + " WHERE 1");
                store.execute("DELETE FROM " + EVENT_LINKS_TABLE_NAME + " WHERE 1");
                store.resetFriendCounts();
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }
}
