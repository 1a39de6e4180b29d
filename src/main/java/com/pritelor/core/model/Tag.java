/*
 * Reads a tag's name by serial from the attendee database, not the schedule db, lazily on the
 * first getName call. The object itself is still bound to the local store through its constructor.
 * Each createWithUid call builds a new, uncached object. Both the existence check and hydrate
 * fetch the attendee db from Model on each use.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * A tag attendees can carry (interests, matchmaking), read from the attendee db, table "tag".
 */
public class Tag extends DataObject {
    private static final String TAG = "eb.Tag";
    private static final String TABLE_NAME = "tag";

    private String mName;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Tag(uid);
    }

    protected Tag(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(Tag.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_TAG;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = Model.sharedInstance().getAttendeeDb();
        // Gives false when the uid is null or no attendee db is loaded.
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            SqliteDB db = Model.sharedInstance().getAttendeeDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
            }
            // Only the name is read. mValid is false when the attendee db is missing or no row has
            // this serial.
            mValid = db != null && db.readFirstRow("SELECT name FROM " + TABLE_NAME + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor c) {
                    mName = SqliteDB.string(c, 0, null);
                }
            }, mUid);
            // Set even when the read failed, so getName returns null without querying again.
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mName;
    }
}
