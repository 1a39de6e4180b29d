package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's answers to the feedback questions of events.
 */
public class FeedbackAnswers {

    /**
     * Posted on the bus when the set of events waiting for feedback, or their answers, change.
     */
    public static class OnRequiredFeedbackChanged {
    }

    /**
     * Stores an answer, replacing an earlier answer to the same question, as not synced.
     */
    public static void setAnswer(long eventSerial, String question, String answer) {
        UserData.getInstance().getDb().execSQL("REPLACE INTO " + UserData.FEEDBACK_ANSWERS_TABLE
                        + " (event_serial, question, answer, timestamp, synced) VALUES (?, ?, ?, ?, 0)",
                new Object[]{eventSerial, question, answer, System.currentTimeMillis()});
        BusProvider.post(new OnRequiredFeedbackChanged());
    }

    /**
     * @return the answer given, or null
     */
    public static String getAnswer(long eventSerial, String question) {
        Cursor cursor = UserData.getInstance().getDb().rawQuery("SELECT answer FROM " + UserData.FEEDBACK_ANSWERS_TABLE
                + " WHERE event_serial = ? AND question = ?", new String[]{String.valueOf(eventSerial), question});
        String answer = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return answer;
    }

    /**
     * @param completed true for the events already answered, false for those still waiting
     * @return serials of favorite events that ask for feedback
     */
    public static Long[] getEventSerialsWithRequiredFeedback(boolean completed) {
        Cursor cursor = UserData.getInstance().getDb().rawQuery("SELECT serial FROM " + UserData.FAVORITES_TABLE
                + " WHERE table_name = ? AND active = 1 AND in_feedback = 1 AND "
                + (completed ? "" : "NOT ") + "EXISTS (SELECT 1 FROM " + UserData.FEEDBACK_ANSWERS_TABLE
                + " WHERE event_serial = " + UserData.FAVORITES_TABLE + ".serial) ORDER BY serial",
                new String[]{Event.TABLE_NAME});
        List<Long> serials = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }
        cursor.close();
        return serials.toArray(new Long[serials.size()]);
    }
}
