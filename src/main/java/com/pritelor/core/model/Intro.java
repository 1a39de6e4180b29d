package com.pritelor.core.model;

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
        return helper().listForCursor(db.query("SELECT uid FROM " + TABLE_NAME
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
        return db != null && db.getInt("SELECT mandatory FROM " + TABLE_NAME + " WHERE uid = ?", getUid()) != 0;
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
