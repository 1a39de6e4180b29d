package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.model.Store;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's answers to the feedback questions of events, kept with the core's feedback in the
 * local store, from where the feedback sync (EventbaseSync) sends them and where it puts the
 * answers given on other devices.
 */
public class FeedbackAnswers {

    /**
     * Posted on the bus when the set of events waiting for feedback, or their answers, change.
     */
    public static class OnRequiredFeedbackChanged {
    }

    /**
     * Stores an answer of the event's form, replacing an earlier answer to the same question, as
     * not synced.
     */
    public static void setAnswer(long eventSerial, String question, String[] answer, String setUid) {
        event(eventSerial).setFeedback(question, answer, false, null, setUid);
        BusProvider.post(new OnRequiredFeedbackChanged());
    }

    /**
     * @return the answer given, empty when none
     */
    public static String[] getAnswer(long eventSerial, String question) {
        return event(eventSerial).getFeedback(question);
    }

    private static DataObject event(long serial) {
        return Schedule.helper().createWithUid(String.valueOf(serial));
    }

    /**
     * An event counts as answered when it has an answer to any question (the attendance entry
     * under Store.FEEDBACK_ENTRY_STATUS_REQUIRES_EVALUATION is no answer).
     *
     * @param completed true for the events already answered, false for those still waiting
     * @return serials of favorite events that ask for feedback, in serial order
     */
    public static Long[] getEventSerialsWithRequiredFeedback(boolean completed) {
        // Only a favorite starred here without the flag stays out: those that the favorites sync
        // brought in have no row, or one of an unstar here.
        Cursor cursor = UserData.getInstance().getDb().rawQuery("SELECT serial FROM " + UserData.FAVORITES_TABLE
                + " WHERE table_name = ? AND active = 1 AND in_feedback = 0",
                new String[]{Event.TABLE_NAME});
        Set<Long> withoutFeedback = new HashSet<Long>();
        while (cursor.moveToNext()) {
            withoutFeedback.add(cursor.getLong(0));
        }
        cursor.close();
        Set<String> answered = answeredEvents();
        List<Long> serials = new ArrayList<Long>();
        for (Long serial : UserData.getInstance().getActiveSerials(Event.TABLE_NAME)) {
            if (!withoutFeedback.contains(serial) && answered.contains(String.valueOf(serial)) == completed) {
                serials.add(serial);
            }
        }
        return serials.toArray(new Long[serials.size()]);
    }

    private static Set<String> answeredEvents() {
        DataObject helper = Schedule.helper();
        Store store = Model.sharedInstance().getLocalStore();
        Set<String> answered = new HashSet<String>();
        if (store != null) {
            for (Map.Entry<String, ArrayList<Store.FeedbackEntry>> entry
                    : store.getAllFeedbackEntries(helper, false).entrySet()) {
                for (Store.FeedbackEntry answer : entry.getValue()) {
                    if (!Store.FEEDBACK_ENTRY_STATUS_REQUIRES_EVALUATION.equals(answer.getKey())) {
                        answered.add(entry.getKey());
                    }
                }
            }
        }
        return answered;
    }
}
