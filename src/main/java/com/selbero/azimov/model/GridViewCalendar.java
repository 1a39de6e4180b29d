package com.selbero.azimov.model;

import android.content.Context;
import android.util.TypedValue;

/**
 * Measures of the day grid (one column per venue, one row per hour).
 */
public class GridViewCalendar {

    private static final int ONE_HOUR_HEIGHT_DP = 60;

    /**
     * @return the height of one hour of the grid in pixels
     */
    public static int getOneHourHeight(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ONE_HOUR_HEIGHT_DP,
                context.getResources().getDisplayMetrics()));
    }
}
