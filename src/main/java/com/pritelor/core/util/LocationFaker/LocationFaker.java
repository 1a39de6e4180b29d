/*
 * Shifts incoming locations so that the first one received lands on a fixed target read from dimen
 * resources. Every later location is then moved by that same offset, which keeps the shape of the
 * track. The offset is fixed by the first call to fake and kept for the object's lifetime.
 */
package com.pritelor.core.util.LocationFaker;

import android.location.Location;
import android.util.TypedValue;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

public class LocationFaker {

    private final float mLatTarget;
    private final float mLngTarget;

    private double mLatOff = 0;
    private double mLngOff = 0;
    private boolean offsetConfigured = false;

    // target coordinates are read from dimen resources
    public LocationFaker() {
        TypedValue outValue = new TypedValue();
        Controller.getContext().getResources().getValue(R.dimen.test_lat_target, outValue, true);
        mLatTarget = outValue.getFloat();

        Controller.getContext().getResources().getValue(R.dimen.test_lng_target, outValue, true);
        mLngTarget = outValue.getFloat();
    }

    /**
     * Correct location coordinates by latitude and longitude offsets
     */
    public Location fake(Location location){

        // The offset is taken once, from the first location. A target latitude of 10.0 and a first
        // fix at 9.5 give +0.5, so a later fix at 9.6 becomes 10.1.
        if(!offsetConfigured){
            mLatOff = mLatTarget - location.getLatitude();
            mLngOff = mLngTarget - location.getLongitude();
            offsetConfigured = true;
        }

        double newLat = mLatOff + location.getLatitude();
        double newLng = mLngOff + location.getLongitude();

        location.setLatitude(newLat);
        location.setLongitude(newLng);

        return location;
    }
}
