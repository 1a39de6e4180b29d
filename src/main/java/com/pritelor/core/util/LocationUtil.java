package com.pritelor.core.util;

import android.location.Location;
import android.support.annotation.Nullable;

public final class LocationUtil {

    /**
     * Locations closer than this many meters count as the same place.
     */
    private static final float APPROXIMATE_METERS = 1.0f;

    private LocationUtil() {
    }

    /**
     * @return a location for the two decimal strings, or null if either is missing or not a number
     */
    @Nullable
    public static Location fromStrings(@Nullable String latitude, @Nullable String longitude) {
        if (latitude == null || longitude == null) {
            return null;
        }
        try {
            Location location = new Location("");
            location.setLatitude(Double.parseDouble(latitude.trim()));
            location.setLongitude(Double.parseDouble(longitude.trim()));
            return location;
        } catch (NumberFormatException ex) {
            Log.w(LocationUtil.class, Log.currentMethodName() + ": " + latitude + "," + longitude);
            return null;
        }
    }

    /**
     * Same as fromStrings(latitude, longitude), with the accuracy in meters when it is a number.
     */
    @Nullable
    public static Location fromStrings(@Nullable String latitude, @Nullable String longitude, @Nullable String accuracy) {
        Location location = fromStrings(latitude, longitude);
        if (location != null && accuracy != null) {
            try {
                location.setAccuracy(Float.parseFloat(accuracy.trim()));
            } catch (NumberFormatException ex) {
                Log.w(LocationUtil.class, Log.currentMethodName() + ": accuracy " + accuracy);
            }
        }
        return location;
    }

    /**
     * Two nulls are equal; otherwise both must be within a meter of each other.
     */
    public static boolean isApproximatelyEqual(@Nullable Location one, @Nullable Location two) {
        if (one == null || two == null) {
            return one == two;
        }
        return one.distanceTo(two) < APPROXIMATE_METERS;
    }
}
