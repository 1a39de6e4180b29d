package com.pritelor.deepmaps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Representation of a Latitude, longitude and level. For interconnected points.
 */
class LatLngLevel {
    float latitude;
    float longitude;
    int level;

    public LatLngLevel(float latitude, float longitude, int level) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
    }

    /**
     * The float fields are widened to double here, so precision lost in float storage is not
     * regained.
     */
    LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
