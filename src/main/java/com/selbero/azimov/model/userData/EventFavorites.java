package com.selbero.azimov.model.userData;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The user's favorite (registered) events.
 */
public class EventFavorites {

    /**
     * @return the favorite event serials joined by commas, e.g. "12,40", or "" when none
     */
    public static String getActiveEventsSerialCSV() {
        return TextUtils.join(",", UserData.getInstance().getActiveSerials(Event.TABLE_NAME));
    }

    /**
     * Marks whether the event asks the user for feedback once attended.
     */
    public static void updateFavoriteInFeedback(long serial, boolean inFeedback) {
        UserData.getInstance().getDb().execSQL("INSERT OR IGNORE INTO " + UserData.FAVORITES_TABLE
                + " (table_name, serial) VALUES (?, ?)", new Object[]{Event.TABLE_NAME, serial});
        UserData.getInstance().getDb().execSQL("UPDATE " + UserData.FAVORITES_TABLE
                        + " SET in_feedback = ? WHERE table_name = ? AND serial = ?",
                new Object[]{inFeedback ? 1 : 0, Event.TABLE_NAME, serial});
        BusProvider.post(new FeedbackAnswers.OnRequiredFeedbackChanged());
    }

    /**
     * Finds a favorite event whose time overlaps the given event.
     *
     * @param requiredOnly only favorites that require registration count
     * @return the serial of the earliest such favorite, or -1 when there is none
     */
    public static long checkTimeConflict(Context context, Event event, boolean requiredOnly) {
        Date start = event.timeStart();
        SqliteDB db = Database.getDB(context);
        List<Long> favorites = UserData.getInstance().getActiveSerials(Event.TABLE_NAME);
        if (start == null || db == null || favorites.isEmpty()) {
            return -1;
        }
        Date stop = event.timeStop() == null ? start : event.timeStop();

        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT serial FROM event WHERE serial IN ("
                + TextUtils.join(",", Collections.nCopies(favorites.size(), "?")) + ")");
        for (Long serial : favorites) {
            query.sqlArgsAppend(String.valueOf(serial));
        }
        query.sqlAppend(" AND serial != ? AND time_start < ? AND time_stop > ?");
        query.sqlArgsAppend(String.valueOf(event.serial()));
        query.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(stop));
        query.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(start));
        if (requiredOnly) {
            query.sqlAppend(" AND registration_requirement > 0");
        }
        query.sqlAppend(" ORDER BY time_start LIMIT 1");

        Cursor cursor = db.query(query);
        long conflict = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return conflict;
    }
}
