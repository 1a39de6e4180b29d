package com.selbero.azimov.util;

import com.selbero.azimov.pojo.Nav;

/**
 * Stand-in for the analytics service: accepts the app's events and sends nothing anywhere.
 */
public class Analytics {

    private static Analytics sInstance;

    public static synchronized Analytics getInstance() {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    /**
     * An event on the screen the nav shows.
     */
    public void trackEvent(Nav nav, String action, String label) {
    }

    public void trackEvent(String category, String action, String label) {
    }
}
