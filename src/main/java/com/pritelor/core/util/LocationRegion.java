package com.pritelor.core.util;

import android.location.Location;

/**
 * Wrapper for lat/lng and distance, for mapping out regions, without doing boring math ;)
 */
public class LocationRegion {
    /**
     * This is 60 nautical miles of 1852 m each, i.e. one degree of latitude.
     */
    private final static double M_PER_DEGREE = 111120; // close enough for now

    private final Location mLocation;
    private final double mRadiusDegrees;

    public LocationRegion(Location location, double radiusMeters) {
        mLocation = location;
        // For example, a radius of 1000 m gives about 0.009 degrees.
        mRadiusDegrees = radiusMeters / M_PER_DEGREE;
    }

    public double getLatitudeLow() {
        return mLocation.getLatitude() - mRadiusDegrees;
    }

    public double getLatitudeHigh() {
        return mLocation.getLatitude() + mRadiusDegrees;
    }

    public double getLongitudeLow() {
        // The same degree offset is used for longitude as for latitude, so the box is square in
        // degrees.
        return mLocation.getLongitude() - mRadiusDegrees;
    }

    public double getLongitudeHigh() {
        return mLocation.getLongitude() + mRadiusDegrees;
    }
}
