package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.interfaces.InterfaceRegion;

import org.json.JSONObject;

/**
 * A region shown both on the outdoor map and on the indoor map, read from one entry of the
 * indoor map regions config, e.g.
 * {"north":45.51,"south":45.50,"east":-73.55,"west":-73.57,
 *  "gmap_zoom_in":18,"gmap_zoom_out":16,"deep_map_zoom_in":3,"deep_map_zoom_out":1,
 *  "gmap_switch_zoom":18,"deep_map_switch_scale":1}.
 * The outdoor map switches to the indoor one at gmap_switch_zoom or closer over the region; the
 * indoor map switches back below deep_map_switch_scale.
 */
public class MapRegion implements InterfaceRegion {

    private static final String PREFS_NAME = "map_region";
    private static final String KEY_CURRENT_REGION = "current_map_region";

    private final double mNorth;
    private final double mSouth;
    private final double mEast;
    private final double mWest;
    private final float mGmapZoomIn;
    private final float mGmapZoomOut;
    private final float mDeepMapZoomIn;
    private final float mDeepMapZoomOut;
    private final float mGmapSwitchZoom;
    private final float mDeepMapSwitchScale;

    public MapRegion(JSONObject json) {
        mNorth = json.optDouble("north", Double.NaN);
        mSouth = json.optDouble("south", Double.NaN);
        mEast = json.optDouble("east", Double.NaN);
        mWest = json.optDouble("west", Double.NaN);
        mGmapZoomIn = (float) json.optDouble("gmap_zoom_in", 18);
        mGmapZoomOut = (float) json.optDouble("gmap_zoom_out", 16);
        mDeepMapZoomIn = (float) json.optDouble("deep_map_zoom_in", 3);
        mDeepMapZoomOut = (float) json.optDouble("deep_map_zoom_out", 1);
        mGmapSwitchZoom = (float) json.optDouble("gmap_switch_zoom", mGmapZoomIn);
        mDeepMapSwitchScale = (float) json.optDouble("deep_map_switch_scale", mDeepMapZoomOut);
    }

    /**
     * A region without bounds contains no point.
     */
    @Override
    public boolean isInRegion(LatLng latLng) {
        if (latLng == null || Double.isNaN(mNorth) || Double.isNaN(mSouth) || Double.isNaN(mEast) || Double.isNaN(mWest)) {
            return false;
        }
        boolean inLatitude = latLng.latitude <= mNorth && latLng.latitude >= mSouth;
        // A region crossing the 180th meridian has west > east.
        boolean inLongitude = mWest <= mEast
                ? latLng.longitude >= mWest && latLng.longitude <= mEast
                : latLng.longitude >= mWest || latLng.longitude <= mEast;
        return inLatitude && inLongitude;
    }

    @Override
    public float zoomInLevel(MapType type) {
        return type == MapType.deep_map ? mDeepMapZoomIn : mGmapZoomIn;
    }

    @Override
    public float zoomOutLevel(MapType type) {
        return type == MapType.deep_map ? mDeepMapZoomOut : mGmapZoomOut;
    }

    @Override
    public boolean shouldSwitch(MapType type, float scale, LatLng target) {
        if (type == MapType.deep_map) {
            return scale < mDeepMapSwitchScale;
        }
        return scale >= mGmapSwitchZoom && (target == null || isInRegion(target));
    }

    @Override
    public boolean canSwitch() {
        return true;
    }

    /**
     * @return the index, in the regions config, of the region last shown; 0 by default
     */
    public static long getCurrentMapRegionSerial(Context context) {
        return getPrefs(context).getLong(KEY_CURRENT_REGION, 0);
    }

    public static void setCurrentMapRegionSerial(Context context, long index) {
        getPrefs(context).edit().putLong(KEY_CURRENT_REGION, index).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
