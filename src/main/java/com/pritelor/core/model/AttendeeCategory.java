/*
 * Category type for attendees that keeps ScheduleCategory's behavior but uses table
 * "attendee_category", the attendee db and TYPE_ATTENDEE_CATEGORY as its type name.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;

/**
 * A category of attendees, read from the attendee db, table "attendee_category".
 */
public class AttendeeCategory extends ScheduleCategory {
    private static final String TABLE_NAME = "attendee_category";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new AttendeeCategory(uid);
    }

    protected AttendeeCategory(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(AttendeeCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_ATTENDEE_CATEGORY;
    }

    @Override
    @Nullable
    protected SqliteDB getCategoryDb() {
        // Category rows come from the attendee db; when Model has no attendee db this returns
        // null.
        return Model.sharedInstance().getAttendeeDb();
    }
}
