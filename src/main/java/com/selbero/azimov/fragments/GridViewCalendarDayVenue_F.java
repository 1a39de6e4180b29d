package com.selbero.azimov.fragments;

import android.content.Context;
import android.text.format.DateUtils;

import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;

/**
 * One venue's day in the grid calendar. Vertical positions in the grid are times: one hour is
 * GridViewCalendar.getOneHourHeight pixels.
 */
public class GridViewCalendarDayVenue_F extends Azimov_F {

    /**
     * @param ms a duration, or a time since the top of the grid
     * @return its height in the grid, in pixels
     */
    public static int getHeightFromMs(Context context, long ms) {
        return (int) (ms * GridViewCalendar.getOneHourHeight(context) / DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * @param timeStart database datetime (UTC) of the event start
     * @param timeStop  database datetime (UTC) of the event end
     * @return the height of the event's cell, 0 when a time cannot be read
     */
    public static int getEventHeight(Context context, String timeStart, String timeStop) {
        Date start = DateUtil.datetime_from_utc(timeStart);
        Date stop = DateUtil.datetime_from_utc(timeStop);
        if (start == null || stop == null) {
            return 0;
        }
        return getHeightFromMs(context, stop.getTime() - start.getTime());
    }
}
