package com.selbero.azimov.model;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.enums.MapMode;

/**
 * A request to switch to another map mode, with the camera to show there when known.
 */
public class SwitchInfo {

    private final MapMode mMapMode;
    private final LatLng mLatLng;
    private final float mZoom;
    private float mBearing;

    public SwitchInfo(MapMode mapMode) {
        this(null, 0, mapMode);
    }

    /**
     * @param latLng the camera target, or null to keep the current one
     * @param zoom   the zoom level on the target map
     */
    public SwitchInfo(LatLng latLng, float zoom, MapMode mapMode) {
        mLatLng = latLng;
        mZoom = zoom;
        mMapMode = mapMode;
    }

    public MapMode getMapMode() {
        return mMapMode;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public float getZoom() {
        return mZoom;
    }

    /**
     * @return the map rotation in radians
     */
    public float getBearing() {
        return mBearing;
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
    }
}
