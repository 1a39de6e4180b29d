package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Stand-in for the Urban Airship push service: the device is never registered, so there is no
 * push token.
 */
public class UrbanAirshipService {

    private static UrbanAirshipService sInstance;

    @NonNull
    public static synchronized UrbanAirshipService sharedInstance() {
        if (sInstance == null) {
            sInstance = new UrbanAirshipService();
        }
        return sInstance;
    }

    private UrbanAirshipService() {
    }

    @Nullable
    public String getDeviceToken() {
        return null;
    }
}
