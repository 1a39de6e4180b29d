/*
 * Keeps quizzes in the local store's quiz table; migrate creates that table and then lets
 * QuizQuestion create its own. Each Quiz reads its name, submission url and attempt number lazily:
 * the first getter call runs hydrate, which fills all three fields in one query. getQuestions
 * queries the question uids of this quiz and turns them into QuizQuestion objects. Construction
 * needs Model to be initialized, because the store comes from Model.sharedInstance().
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

/**
 * A quiz kept in the local store with its questions (QuizQuestion) and the user's answers per
 * attempt. The answers of the current attempt are sent to the quiz's submission url.
 */
public class Quiz extends DataObject {
    private static final String TAG = "eb.Quiz";
    private static final String TABLE_NAME = "quiz";

    /**
     * Each table is created only when it is missing, so calling this on every store open is
     * harmless; any failure is logged rather than thrown.
     */
    static void migrate(@NonNull Store store) {
        try {
            if (!store.tableExists(TABLE_NAME)) {
                store.execute("CREATE TABLE " + TABLE_NAME + " ("
                        + "uid VARCHAR PRIMARY KEY NOT NULL,"
                        + "name VARCHAR DEFAULT NULL,"
                        + "submission_url VARCHAR DEFAULT NULL,"
                        + "attempt INTEGER DEFAULT 0"
                        + ")");
            }
            // Runs even when the quiz table already exists, so question tables that are missing
            // are still created.
            QuizQuestion.migrate(store);
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    private String mName;
    private String mSubmissionUrl;
    private int mAttempt;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Quiz(uid);
    }

    protected Quiz(@Nullable String uid) {
        // getLocalStore may return null; existsInDb, hydrate and getQuestions all check the store
        // before using it.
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
        return TYPE_QUIZ;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        // False for a null uid or a missing store, without querying.
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is true only when a row with this uid was read; the fields otherwise keep
            // null and 0.
            mValid = store != null && store.readFirstRow("SELECT name, submission_url, attempt FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mSubmissionUrl = SqliteDB.string(cursor, 1, null);
                    mAttempt = SqliteDB.integer(cursor, 2);
                }
            }, mUid);
            // Set even when nothing was read, so a missing row is not queried again on every
            // getter call.
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mName;
    }

    /**
     * Where the answers are posted
     */
    @Nullable
    public String getSubmissionUrl() {
        if (!mHydrated) { hydrate(); }
        return mSubmissionUrl;
    }

    /**
     * Number of the current attempt, counted over every time the quiz was taken
     */
    public int getAbsoluteQuizAttempt() {
        if (!mHydrated) { hydrate(); }
        return mAttempt;
    }

    /**
     * Questions of this quiz in their order
     */
    @NonNull
    public QuizQuestion[] getQuestions() {
        // Stays empty when there is no store, no uid or the query throws, so callers always get an
        // array.
        DataObject[] objs = EMPTY_ARRAY;
        Store store = getStore();
        if (store != null && mUid != null) {
            try {
                // Ordered by sort_order and then uid, so questions that share a sort_order still
                // come back in a stable order.
                Cursor cursor = store.query("SELECT uid FROM " + QuizQuestion.TABLE_NAME + " WHERE quiz_uid = ? ORDER BY sort_order, uid", mUid);
                objs = QuizQuestion.helper().listForCursor(cursor, false);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
        // Casts each listed object, e.g. three question uids give an array of three QuizQuestion
        // objects.
        QuizQuestion[] result = new QuizQuestion[objs.length];
        for (int ii = 0; ii < objs.length; ii++) {
            result[ii] = (QuizQuestion) objs[ii];
        }
        return result;
    }
}
