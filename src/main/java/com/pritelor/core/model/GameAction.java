/*
 * Records the user's game actions as rows of the local store's game_action table and gives back
 * the unsynced ones in the order they happened. log builds a new action with a random uid, marks
 * it hydrated and saves it. cursorForFilters selects uids, optionally filtered by the synced flag,
 * oldest first. completeSyncingForActions sets the flag on each given action and rewrites its row.
 * The getters read lazily: the first one called runs hydrate once, which loads the row for mUid
 * and sets mValid to whether that row was found.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * A game action done by the user (a code entered, a screen visited, ...), kept in the local store
 * until it is synced to the game server.
 */
public class GameAction extends DataObject {
    private static final String TAG = "eb.GameAction";
    private static final String TABLE_NAME = "game_action";

    /**
     * Creates the table only when it is missing, so it can run on every start. Errors are logged
     * and not rethrown. The synced column defaults to '0', so a row written without it counts as
     * unsynced.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "type VARCHAR DEFAULT NULL,"
                        + "data VARCHAR DEFAULT NULL,"
                        + "timestamp TIME DEFAULT NULL,"
                        + "synced VARCHAR DEFAULT '0'"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mType;
    private String mData;
    private Date mTimestamp;
    /**
     * Written as the text "1" or "0" in the synced column, the same values the synced filter
     * compares against.
     */
    private boolean mIsSynced;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new GameAction(uid);
    }

    protected GameAction(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(GameAction.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_GAME_ACTION;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // True only when a uid and a store are both present and a row with that uid is found. A
        // null uid answers false without a query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        // The query runs once per object. mHydrated becomes true even when no row matched; then
        // mValid is false and the fields keep their defaults.
        if (!mHydrated) {
            Store store = getStore();
            // A missing store is only logged. The method still sets mValid to false and marks the
            // object hydrated.
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            mValid = store != null && store.readFirstRow("SELECT type, data, timestamp, synced FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mType = SqliteDB.string(cursor, 0, null);
                    mData = SqliteDB.string(cursor, 1, null);
                    mTimestamp = SqliteDB.date(cursor, 2);
                    // Falls back to false, meaning not yet synced, when the column gives no value.
                    mIsSynced = SqliteDB.bool(cursor, 3, false);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    /**
     * Records an unsynced action of the given type, stamped now.
     */
    public static void log(@NonNull String type, @Nullable String data) {
        // A new uuid makes each call insert a separate row. mIsSynced keeps its default of false,
        // so the row starts unsynced.
        GameAction action = new GameAction(StringUtil.uuid());
        action.mType = type;
        action.mData = data;
        action.mTimestamp = Model.currentDateTime();
        // Marked hydrated so that save skips hydrate and writes these fields at once, instead of
        // first querying for a row that a new uid cannot have.
        action.mHydrated = true;
        action.save();
    }

    /**
     * Kind of action, ie. "code" for a code submission
     */
    @Nullable
    public String getType() {
        if (!mHydrated) { hydrate(); }
        return mType;
    }

    @Nullable
    public String getData() {
        if (!mHydrated) { hydrate(); }
        return mData;
    }

    @Nullable
    public Date getTimestamp() {
        if (!mHydrated) { hydrate(); }
        return mTimestamp;
    }

    /**
     * Marks the given actions as synced once the server accepted them.
     */
    public void completeSyncingForActions(@NonNull DataObject[] actions) {
        // Entries that are not GameAction instances are skipped. Each action is hydrated first so
        // that the REPLACE in save writes its type, data and timestamp back unchanged.
        for (DataObject obj : actions) {
            if (obj instanceof GameAction) {
                GameAction action = (GameAction) obj;
                if (!action.mHydrated) { action.hydrate(); }
                action.mIsSynced = true;
                // One write per action. A failure is logged inside save and the loop goes on to
                // the next action.
                action.save();
            }
        }
    }

    @Override
    public void save() {
        Store store = getStore();
        try {
            if (store != null) {
                // A deleted object removes its row. Otherwise REPLACE inserts or overwrites the
                // whole row keyed by uid, so every column must be loaded first or it would be
                // written as null.
                if (mDeleted) {
                    store.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    if (!mHydrated) { hydrate(); }
                    store.execute("REPLACE INTO " + TABLE_NAME + "(uid, type, data, timestamp, synced) VALUES (?, ?, ?, ?, ?)",
                            getUid(), mType, mData, mTimestamp, mIsSynced ? "1" : "0");
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Override
    protected void doResetTable() {
        deleteStoreRows(TABLE_NAME);
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        Store store = getStore();
        try {
            if (store != null) {
                // Only uids are selected, one per row of the returned cursor.
                String sql = "SELECT DISTINCT ga.uid FROM " + TABLE_NAME + " AS ga";
                String where = "";
                String orderBy = "";
                ArrayList<Object> args = new ArrayList<>();

                // Sections do not apply to actions. Any value other than SECTION_NONE is logged
                // and otherwise ignored.
                if (section != Section.SECTION_NONE) {
                    Log.e(this, "Unsupported section " + section);
                }

                // A null synced filter keeps all rows. Otherwise the flag is compared as text:
                // synced=false adds " WHERE ga.synced = ?" with the argument "0".
                if (filters != null && filters.synced != null) {
                    where += where.length() == 0 ? " WHERE" : " AND";
                    where += " ga.synced = ?";
                    args.add(filters.synced ? "1" : "0");
                }

                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_DATE:
                        // oldest first, so actions reach the server in the order they were done
                        orderBy += " ORDER BY ga.timestamp, ga.uid";
                        break;
                    case SORT_NONE:
                        break;
                    default:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                // If the query throws, the exception is logged and null is returned, the same
                // result as having no store.
                return store.query(sql + where + orderBy, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }
}
