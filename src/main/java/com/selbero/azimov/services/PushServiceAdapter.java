package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * The push notification service: registration of the device and the tags the server targets
 * (the user's roles and tags).
 */
public abstract class PushServiceAdapter {
    private static PushServiceAdapter sInstance;

    public static synchronized PushServiceAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new UrbanAirship();
        }
        return sInstance;
    }

    public abstract void init(Context context);

    /**
     * @return the id the push service knows this device by, null when not registered
     */
    @Nullable
    public abstract String getDevicePushId();

    public abstract void addRoleTag(String role);

    public abstract void addTag(String tag);

    /**
     * Removes the tags of the user's roles, e.g. on logout.
     */
    public abstract void clearRolesTags();
}
