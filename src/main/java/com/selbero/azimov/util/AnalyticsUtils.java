package com.selbero.azimov.util;

/**
 * Stand-in for the page and event tracker (Google Analytics style): accepts the calls and sends
 * nothing anywhere.
 */
public class AnalyticsUtils {

    private static AnalyticsUtils sInstance;

    public static synchronized AnalyticsUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsUtils();
        }
        return sInstance;
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String pageUri) {
    }
}
