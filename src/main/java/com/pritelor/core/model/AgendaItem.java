/*
 * Keeps agenda entries the user made in the local store's table "agenda_item", keyed by uid.
 * migrate creates the table if it is missing, so it has to have run before hydrate or existsInDb
 * query it. hydrate loads name, description and start and stop times once per object and marks the
 * object valid only when the row was read. Each getter hydrates on first use.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.Date;

/**
 * A personal item the user put on their own agenda, kept in the local store.
 */
public class AgendaItem extends DataObject {
    private static final String TAG = "eb.AgendaItem";
    private static final String TABLE_NAME = "agenda_item";

    /**
     * An existing table is never altered, whatever its columns; errors are logged, not thrown, so
     * the caller goes on even without the table.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "description VARCHAR DEFAULT NULL,"
                        + "time_start TIME DEFAULT NULL,"
                        + "time_stop TIME DEFAULT NULL"
                        + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;
    private String mDesc;
    private Date mTimeStart;
    private Date mTimeStop;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new AgendaItem(uid);
    }

    protected AgendaItem(@Nullable String uid) {
        // Always bound to the local store, unlike objects read from the schedule or attendee db.
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_AGENDA_ITEM;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // A null uid or a missing store gives false without a query.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        // Runs at most once per object: mHydrated is set even when the store is missing or no row
        // matches, so this object does not see a row added later.
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is true only when the store exists and readFirstRow returns true.
            mValid = store != null && store.readFirstRow("SELECT name, description, time_start, time_stop FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mDesc = SqliteDB.string(cursor, 1, null);
                    mTimeStart = SqliteDB.date(cursor, 2);
                    mTimeStop = SqliteDB.date(cursor, 3);
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mName;
    }

    @Override
    @Nullable
    public String getDesc() {
        if (!mHydrated) { hydrate(); }
        return mDesc;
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
}
