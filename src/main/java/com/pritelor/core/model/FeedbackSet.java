/*
 * Ties feedback forms to the "feedback_set" table, with ScheduleDBObject reading the row.
 * getQuestions lists a form's questions by selecting the feedback_question rows whose feedback_set
 * column equals this set's uid.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;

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

    /**
     * @return the questions of the form (feedback_question rows of this set), in sort_order
     */
    @NonNull
    public DataObject[] getQuestions() {
        SqliteDB db = getDb();
        // A missing schedule db or question table gives the shared empty array instead of a
        // failing query.
        if (db == null || !db.tableExists("feedback_question")) {
            return EMPTY_ARRAY;
        }
        String[] uids = db.getStrings("SELECT serial FROM feedback_question WHERE feedback_set = ? ORDER BY sort_order", mUid);
        DataObject[] questions = new DataObject[uids.length];
        for (int i = 0; i < uids.length; i++) {
            // Each serial becomes a feedback question object, keeping the sort_order order of the
            // query.
            questions[i] = objectForType(TYPE_FEEDBACK_QUESTION, uids[i]);
        }
        return questions;
    }
}
