/*
 * Reads feedback form questions from the schedule db's "feedback_question" table, where the uid is
 * the serial column. While reading, it turns the stored type name into a type constant and the
 * choices JSON into a Choice array. A row is read once, on the first getter. The object is built
 * on the local store, but the existence check and hydration query the schedule db held by Model.
 * parseChoices and choicesJson convert choices to and from JSON.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question of a feedback form, read from the schedule db. The answers are per-user state kept in
 * the local store (see DataObject.getFeedback). PollQuestion keeps its own questions in the local
 * store.
 */
public class FeedbackQuestion extends DataObject {
    private static final String TAG = "eb.FeedbackQuestion";
    private static final String TABLE_NAME = "feedback_question";

    /**
     * Question types. getTypeFromString maps server names to them, and anything unknown becomes
     * TYPE_SINGLE.
     */
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_MULTIPLE = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_RATING = 3;

    /**
     * One of the choices of a question: the key is what gets answered, the text what is shown
     */
    public static class Choice {
        @Nullable
        private final String mKey;
        @Nullable
        private final String mText;

        public Choice(@Nullable String key, @Nullable String text) {
            mKey = key;
            mText = text;
        }

        @Nullable
        public String getKey() {
            return mKey;
        }

        @Nullable
        public String getText() {
            return mText;
        }

        /**
         * Equal when both key and text are equal, with null matching null. hashCode combines the
         * same two fields, so equal choices hash alike in sets and maps.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Choice)) {
                return false;
            }
            Choice other = (Choice) obj;
            return (mKey == null ? other.mKey == null : mKey.equals(other.mKey))
                    && (mText == null ? other.mText == null : mText.equals(other.mText));
        }

        @Override
        public int hashCode() {
            return (mKey == null ? 0 : mKey.hashCode()) * 31 + (mText == null ? 0 : mText.hashCode());
        }
    }

    /**
     * Choices from a JSON array whose entries are either plain strings (key and text alike) or
     * {"key", "text"} objects. Entries without a key are skipped.
     */
    @NonNull
    public static Choice[] parseChoices(@Nullable JSONArray jsa) {
        ArrayList<Choice> result = new ArrayList<>();
        // A null array gives a count of zero and so an empty result.
        for (int ii = 0, count = jsa == null ? 0 : jsa.length(); ii < count; ii++) {
            JSONObject jso = JsonUtil.nullJso(jsa, ii);
            if (jso != null) {
                // Object entries take their key from "key", then from "id". An entry with neither
                // is skipped, and its text may be null.
                String key = JsonUtil.nullString(jso, "key");
                if (key == null) {
                    key = JsonUtil.nullString(jso, "id");
                }
                if (key != null) {
                    result.add(new Choice(key, JsonUtil.nullString(jso, "text")));
                }
            } else {
                // Non-object entries are read as strings and used as both key and text, so "Yes"
                // becomes Choice("Yes", "Yes").
                String value = JsonUtil.nullString(jsa, ii);
                if (value != null) {
                    result.add(new Choice(value, value));
                }
            }
        }
        return result.toArray(new Choice[result.size()]);
    }

    /**
     * JSON text of the choices, as read back by parseChoices
     */
    @Nullable
    public static String choicesJson(@Nullable Choice[] choices) {
        // Null gives null; an empty array gives "[]".
        if (choices == null) {
            return null;
        }
        JSONArray jsa = new JSONArray();
        try {
            for (Choice choice : choices) {
                JSONObject jso = new JSONObject();
                // Always writes the object form, which parseChoices reads back through its "key"
                // branch. JSONObject.put with a null value stores nothing, so a choice whose key
                // is null is skipped when parsed again.
                jso.put("key", choice.getKey());
                jso.put("text", choice.getText());
                jsa.put(jso);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
        return jsa.toString();
    }

    /**
     * Question type from its server name ("single", "multiple", "text", "rating"); anything else
     * is a single choice question
     */
    public static int getTypeFromString(@Nullable String type) {
        // Matching is exact and case-sensitive, so null, "single", "Multiple" and unknown names
        // all give TYPE_SINGLE.
        if ("multiple".equals(type)) {
            return TYPE_MULTIPLE;
        } else if ("text".equals(type)) {
            return TYPE_TEXT;
        } else if ("rating".equals(type)) {
            return TYPE_RATING;
        }
        return TYPE_SINGLE;
    }

    protected String mName;
    protected Choice[] mChoices;
    protected int mType;
    protected Date mTimeStart;
    protected Date mTimeStop;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new FeedbackQuestion(uid);
    }

    protected FeedbackQuestion(@Nullable String uid) {
        // Built on the local store, while hydrate and existsInDb read from the schedule db.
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
        return TYPE_FEEDBACK_QUESTION;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = Model.sharedInstance().getScheduleDb();
        // Looks the uid up as a serial in the schedule db; returns false when there is no schedule
        // db.
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            SqliteDB db = Model.sharedInstance().getScheduleDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
            }
            // mValid is true only if a row with this serial was found. Type and choices are
            // converted here, once, so the getters return ready values.
            mValid = db != null && db.readFirstRow("SELECT name, type, choices FROM " + TABLE_NAME + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor cursor) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mType = getTypeFromString(SqliteDB.string(cursor, 1, null));
                    mChoices = parseChoices(JsonUtil.jsa(SqliteDB.string(cursor, 2, null)));
                }
            }, mUid);
            // Marked hydrated even when nothing was found, so a missing row is not queried again.
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) { hydrate(); }
        return mName;
    }

    public int getType() {
        if (!mHydrated) { hydrate(); }
        return mType;
    }

    @NonNull
    public Choice[] getChoices() {
        if (!mHydrated) { hydrate(); }
        // Never null: returns an empty array when hydration set no choices, as happens when there
        // was no schedule db.
        return mChoices == null ? new Choice[0] : mChoices;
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
