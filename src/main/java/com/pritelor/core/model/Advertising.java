/*
 * Maps rows of the schedule db table "advertising" to objects. hydrate reads the name, picture and
 * link of the row whose serial equals the uid, and getLinkUrl calls it when the object is not yet
 * hydrated. getBottomAds lists the serials of rows of type "bottom" through the helper and returns
 * them as a typed array.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * An ad of the schedule db, table "advertising". Bottom ads are the banners AdService rotates.
 */
public class Advertising extends ScheduleDBObject {
    private static final String TABLE_NAME = "advertising";
    private static final String TYPE_BOTTOM = "bottom";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Advertising(uid);
    }

    protected Advertising(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Advertising.class);
    }

    @Nullable
    private String mLinkUrl;

    /**
     * Reads the ad's name, picture and link from its row.
     */
    @Override
    protected void hydrate() {
        super.hydrate();
        SqliteDB db = getDb();
        if (db != null) {
            try {
                // The uid is matched against the serial column; when no row matches, the fields
                // stay as they were.
                Cursor c = db.query("SELECT name, picture_url, url FROM " + TABLE_NAME + " WHERE serial = ?", getUid());
                try {
                    if (c.moveToFirst()) {
                        mName = c.getString(0);
                        mPictureUrl = c.getString(1);
                        mLinkUrl = c.getString(2);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when reading a column
                    // throws.
                    c.close();
                }
            } catch (Exception e) {
                // Errors are logged, not thrown, leaving the ad without name, picture or link.
                Log.e(Advertising.class, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * @return the page the banner opens when tapped
     */
    @Override
    @Nullable
    public String getLinkUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mLinkUrl;
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_AD;
    }

    /**
     * The banner ads, in their order
     */
    @NonNull
    public static Advertising[] getBottomAds() {
        DataObject[] objs = EMPTY_ARRAY;
        DataObject helper = helper();
        // The db comes from the helper instance; a helper that is not an Advertising, or one with
        // no db, leads to an empty array.
        SqliteDB db = helper instanceof Advertising ? ((Advertising) helper).getDb() : null;
        if (db != null) {
            try {
                // Ties in sort_order are broken by serial: rows (1,"b"), (1,"a"), (0,"c") come out
                // as c, a, b.
                Cursor c = db.query("SELECT serial FROM " + TABLE_NAME + " WHERE type = ? ORDER BY sort_order, serial", TYPE_BOTTOM);
                objs = helper.listForCursor(c, false);
            } catch (Exception e) {
                Log.e(Advertising.class, Log.currentMethodName(), e);
            }
        }
        // Copied into an array of the same length; after a missing db or a query error this is
        // empty, never null.
        Advertising[] result = new Advertising[objs.length];
        for (int ii = 0; ii < objs.length; ii++) {
            result[ii] = (Advertising) objs[ii];
        }
        return result;
    }
}
