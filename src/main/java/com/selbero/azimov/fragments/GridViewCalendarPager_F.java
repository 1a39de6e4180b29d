package com.selbero.azimov.fragments;

/**
 * The grid calendar's days. Its hour range and origin are shared with the day grids it holds.
 */
public class GridViewCalendarPager_F extends Azimov_F {

    /**
     * First hour shown in the grid.
     */
    public static int sHourStart = 0;

    /**
     * The hour the grid ends before (24 for a whole day).
     */
    public static int sCounterHourEnd = 24;

    /**
     * Time at the top of the grid in milliseconds, or null to start at the day's beginning.
     */
    public static Long sFirstEventHourTimeInMillis = null;
}
