package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.StringUtil;

/**
 * An intro page shown before the main screen, defined in the schedule db, table "intro".
 */
public class Intro extends ScheduleDBObject {
    private static final String TABLE_NAME = "intro";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Intro(uid);
    }

    protected Intro(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Intro.class);
    }

    /**
     * @return the intros of the named page, in their sort order
     */
    @NonNull
    public static DataObject[] getPages(@Nullable String page) {
        EventbaseDB db = Model.sharedInstance().getScheduleDb();
        if (db == null) {
            return EMPTY_ARRAY;
        }
        return helper().listForCursor(db.query("SELECT serial FROM " + TABLE_NAME
                + " WHERE page = ? ORDER BY sort_order", page), false);
    }

    /**
     * @return true when the intro is mandatory or has not been presented yet
     */
    public boolean shouldShow() {
        return isMandatory() || !StringUtil.contains(Prefs.sharedInstance().getIntroScreensPresented(), getUid());
    }

    public boolean isMandatory() {
        EventbaseDB db = getDb();
        return db != null && db.getInt("SELECT mandatory FROM " + TABLE_NAME + " WHERE serial = ?", getUid()) != 0;
    }

    @Nullable
    private String mText;

    /**
     * Reads the page's title, text and picture (a url or a drawable name) from its row.
     */
    @Override
    protected void hydrate() {
        super.hydrate();
        EventbaseDB db = getDb();
        if (db != null) {
            Cursor c = db.query("SELECT title, text, image_url FROM " + TABLE_NAME + " WHERE serial = ?", getUid());
            try {
                if (c.moveToFirst()) {
                    mName = c.getString(0);
                    mText = c.getString(1);
                    mPictureUrl = c.getString(2);
                }
            } finally {
                c.close();
            }
        }
    }

    @Override
    @Nullable
    public String getDesc() {
        if (!mHydrated) {
            hydrate();
        }
        return mText;
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_INTRO;
    }
}
