package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;

/**
 * Stand-in for the analytics service: nothing is sent anywhere, screens are only logged at debug
 * level.
 */
public class AnalyticsService {

    private static AnalyticsService sInstance;

    @NonNull
    public static synchronized AnalyticsService sharedInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsService();
        }
        return sInstance;
    }

    private AnalyticsService() {
    }

    public void onScreen(@Nullable String category, @Nullable String screen, @Nullable String label) {
        Log.d(this, category + "/" + screen + (label == null ? "" : " " + label));
    }
}
