package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A feedback form (a set of FeedbackQuestion) of the schedule db, table "feedback_set".
 */
public class FeedbackSet extends ScheduleDBObject {
    private static final String TABLE_NAME = "feedback_set";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new FeedbackSet(uid);
    }

    protected FeedbackSet(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(FeedbackSet.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_FEEDBACK_SET;
    }
}
