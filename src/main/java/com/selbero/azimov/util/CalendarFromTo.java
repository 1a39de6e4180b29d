package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.Database;

import java.util.Calendar;
import java.util.Date;

/**
 * The day the day grid shows, in the event's time zone: the first day of the event, or today
 * while the event is on when asked to start today. The window ends a day later.
 */
public class CalendarFromTo {

    private final Context mContext;
    private final boolean mStartToday;

    private Calendar mFromCal;
    private Calendar mToCal;

    /**
     * @param startToday true to show today when today is one of the event's days
     */
    public CalendarFromTo(Context context, boolean startToday) {
        mContext = context;
        mStartToday = startToday;
    }

    /**
     * Reads the event's dates from the event database.
     *
     * @return this
     */
    public CalendarFromTo invoke() {
        mFromCal = null;
        mToCal = null;

        SqliteDB db = Database.getDB(mContext);
        if (db == null) {
            return this;
        }
        Date first = null;
        Date last = null;
        Cursor c = db.query("SELECT MIN(time_start), MAX(time_stop) FROM event");
        try {
            if (c.moveToFirst()) {
                first = DateUtil.datetime_from_utc(c.getString(0));
                last = DateUtil.datetime_from_utc(c.getString(1));
            }
        } finally {
            c.close();
        }
        if (first == null) {
            return this;
        }

        Date now = new Date();
        setDay(first);
        if (mStartToday && !now.before(first) && last != null && now.before(last)) {
            Calendar from = mFromCal;
            Calendar to = mToCal;
            setDay(now);
            // today is one of the event's days when an event starts on it
            c = db.query("SELECT 1 FROM event WHERE time_start >= ? AND time_start < ? LIMIT 1",
                    DateUtil.getDatetimeAsUtcIsoString(mFromCal.getTime()), DateUtil.getDatetimeAsUtcIsoString(mToCal.getTime()));
            try {
                if (!c.moveToFirst()) {
                    mFromCal = from;
                    mToCal = to;
                }
            } finally {
                c.close();
            }
        }
        return this;
    }

    private void setDay(Date day) {
        mFromCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        mFromCal.setTime(day);
        mFromCal.set(Calendar.HOUR_OF_DAY, 0);
        mFromCal.set(Calendar.MINUTE, 0);
        mFromCal.set(Calendar.SECOND, 0);
        mFromCal.set(Calendar.MILLISECOND, 0);
        mToCal = (Calendar) mFromCal.clone();
        mToCal.add(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * @return true when the event has dates
     */
    public boolean isValid() {
        return mFromCal != null;
    }

    public Calendar getFromCal() {
        return mFromCal;
    }

    /**
     * @return the end of the window (excluded)
     */
    public Calendar getToCal() {
        return mToCal;
    }
}
