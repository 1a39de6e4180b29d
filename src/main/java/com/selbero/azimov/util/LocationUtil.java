package com.selbero.azimov.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location helpers.
 */
public class LocationUtil {

    public static final String PROVIDER = "azimov";

    /**
     * @return a Location at the given coordinates, or null for a null latLng
     */
    public static Location createLocation(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        Location location = new Location(PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
