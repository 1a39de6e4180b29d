/*
 * Stores quiz questions in the local store's quiz_question table and the user's picks in
 * quiz_user_answer; migrate creates both tables. hydrate reads the question text and the answers
 * JSON once, and parseAnswers turns that JSON into Answer objects, dropping entries without an id.
 * getUserAnswer looks up the answer uid stored for one attempt and matches it against those parsed
 * answers.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question of a Quiz, kept in the local store. Its possible answers are kept as a JSON array of
 * {"id", "text"} objects; the user's pick per attempt in the quiz_user_answer table.
 */
public class QuizQuestion extends DataObject {
    private static final String TAG = "eb.QuizQuestion";
    /**
     * Package-visible so that Quiz.getQuestions can name this table in its query.
     */
    static final String TABLE_NAME = "quiz_question";
    private static final String USER_ANSWER_TABLE_NAME = "quiz_user_answer";

    /**
     * One of the possible answers of a question
     */
    public static class Answer {
        @NonNull
        private final String mUid;
        @Nullable
        private final String mText;

        public Answer(@NonNull String uid, @Nullable String text) {
            mUid = uid;
            mText = text;
        }

        @NonNull
        public String getUid() {
            return mUid;
        }

        @Nullable
        public String getText() {
            return mText;
        }
    }

    /**
     * Throws instead of logging; Quiz.migrate, which calls it, catches and logs the failure.
     */
    static void migrate(@NonNull Store store) throws Exception {
        if (!store.tableExists(TABLE_NAME)) {
            store.execute("CREATE TABLE " + TABLE_NAME + " ("
                    + "uid VARCHAR PRIMARY KEY NOT NULL,"
                    + "quiz_uid VARCHAR NOT NULL,"
                    + "question VARCHAR DEFAULT NULL,"
                    + "answers VARCHAR DEFAULT NULL,"
                    + "sort_order INTEGER DEFAULT 0"
                    + ")");
            // Serves the lookup of a quiz's questions by quiz_uid in Quiz.getQuestions.
            store.execute("CREATE INDEX " + TABLE_NAME + "_quiz_uid ON " + TABLE_NAME + "(quiz_uid)");
        }
        if (!store.tableExists(USER_ANSWER_TABLE_NAME)) {
            store.execute("CREATE TABLE " + USER_ANSWER_TABLE_NAME + " ("
                    + "question_uid VARCHAR NOT NULL,"
                    + "attempt INTEGER NOT NULL,"
                    + "answer_uid VARCHAR DEFAULT NULL"
                    + ")");
            // Allows at most one stored pick per question and attempt; the store rejects a second
            // row with the same pair.
            store.execute("CREATE UNIQUE INDEX " + USER_ANSWER_TABLE_NAME + "_unique ON " + USER_ANSWER_TABLE_NAME + "(question_uid,attempt)");
        }
    }

    private String mQuestion;
    private Answer[] mAnswers;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new QuizQuestion(uid);
    }

    protected QuizQuestion(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(QuizQuestion.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_QUIZ_QUESTION;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // Set before reading, so a missing row or store leaves an empty array rather than null
            // for the loop in getUserAnswer.
            mAnswers = new Answer[0];
            Store store = getStore();
            if (store == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is true only when this uid's row was read; mHydrated is set either way, so a
            // missing row is not queried again.
            mValid = store != null && store.readFirstRow("SELECT question, answers FROM " + TABLE_NAME + " WHERE uid = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mQuestion = SqliteDB.string(cursor, 0, null);
                    mAnswers = parseAnswers(JsonUtil.jsa(SqliteDB.string(cursor, 1, null)));
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @NonNull
    private static Answer[] parseAnswers(@Nullable JSONArray jsa) {
        // A null array, as when the column holds no JSON array, gives zero answers.
        int count = jsa == null ? 0 : jsa.length();
        Answer[] result = new Answer[count];
        int found = 0;
        for (int ii = 0; ii < count; ii++) {
            JSONObject jso = JsonUtil.nullJso(jsa, ii);
            String uid = JsonUtil.nullString(jso, "id");
            // Entries without an "id" are skipped, and found counts only the answers that were
            // kept.
            if (uid != null) {
                result[found++] = new Answer(uid, JsonUtil.nullString(jso, "text"));
            }
        }
        // Trims unused slots: e.g. [{"id":"a","text":"Yes"},{"text":"No"},{"id":"c"}] has count 3
        // and found 2, giving answers a and c, with c's text null.
        if (found < count) {
            Answer[] tmp = new Answer[found];
            System.arraycopy(result, 0, tmp, 0, found);
            result = tmp;
        }
        return result;
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mQuestion;
    }

    /**
     * The answer the user picked in the given attempt of the quiz
     *
     * @return the answer, or null if the question was not answered
     */
    @Nullable
    public Answer getUserAnswer(int attempt) {
        if (!mHydrated) { hydrate(); }
        Store store = getStore();
        // No row for this question and attempt, or no store, gives a null uid and so a null
        // answer.
        String answerUid = store == null ? null : store.getString("SELECT answer_uid FROM " + USER_ANSWER_TABLE_NAME + " WHERE question_uid = ? AND attempt = ?", mUid, attempt);
        if (answerUid != null) {
            // A stored uid that no longer appears among the parsed answers also yields null.
            for (Answer answer : mAnswers) {
                if (answerUid.equals(answer.getUid())) {
                    return answer;
                }
            }
        }
        return null;
    }
}
