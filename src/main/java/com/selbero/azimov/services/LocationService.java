package com.selbero.azimov.services;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Distances between locations, as shown to the user.
 */
public final class LocationService {

    private LocationService() {
    }

    /**
     * "350 m" under a kilometre, "2.4 km" from there on; null when a location is missing.
     */
    @Nullable
    public static String distance(@Nullable Location from, @Nullable Location to) {
        if (from == null || to == null) {
            return null;
        }
        float meters = from.distanceTo(to);
        return meters < 1000f
                ? String.format(Locale.getDefault(), "%d m", Math.round(meters))
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }
}
