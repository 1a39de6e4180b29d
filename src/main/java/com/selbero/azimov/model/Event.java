package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * A row of the event table.
 */
public class Event extends EventObj {

    public static final String TABLE_NAME = "event";

    public Event(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return the serial of the event's venue, 0 when none
     */
    public long venueSerial() {
        return getLong("venue", 0);
    }

    public Date timeStart() {
        return getDate("time_start");
    }

    public Date timeStop() {
        return getDate("time_stop");
    }

    /**
     * @return the day and time range in the festival time zone, e.g. "Mon, Jun 2, 10:00 – 11:00",
     * or "" when the event has no start time
     */
    public String getTimeFormatted(Context context) {
        Date start = timeStart();
        if (start == null) {
            return "";
        }
        Date stop = timeStop();
        long end = stop == null ? start.getTime() : stop.getTime();
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_ABBREV_ALL;
        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        return DateUtils.formatDateRange(context, formatter, start.getTime(), end, flags,
                DateUtil.getFestivalTimeZone().getID()).toString();
    }

    public static void launchDetailsDialogFragment(long serial) {
        new Event(serial).openDetails();
    }

    /**
     * Loads the events with the given serials (all columns, serial as _id) ordered by start time
     * then name. No serial gives an empty result.
     */
    public static Loader<Cursor> getEventsFromSerialsOrderByDateCursorLoader(Context context, Long[] serials) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT event.serial AS _id, event.* FROM event WHERE event.serial IN (");
        query.sqlAppend(TextUtils.join(",", Collections.nCopies(serials == null ? 0 : serials.length, "?")));
        query.sqlAppend(") ORDER BY event.time_start, event.name");
        if (serials != null) {
            for (Long serial : serials) {
                query.sqlArgsAppend(String.valueOf(serial));
            }
        }
        return new SqlCursorLoader(context, query);
    }
}
