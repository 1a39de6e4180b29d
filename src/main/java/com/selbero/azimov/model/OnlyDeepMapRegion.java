package com.selbero.azimov.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A region that has only the indoor map: it never switches to the outdoor map, and is centred on
 * the indoor map objects listed in "center_ids", e.g. {"center_ids":[1201,1202], ...} besides
 * the keys of {@link MapRegion}.
 */
public class OnlyDeepMapRegion extends MapRegion {

    private final long[] mCenter;

    public OnlyDeepMapRegion(JSONObject json) {
        super(json);
        JSONArray ids = json.optJSONArray("center_ids");
        mCenter = new long[ids == null ? 0 : ids.length()];
        for (int i = 0; i < mCenter.length; i++) {
            mCenter[i] = ids.optLong(i);
        }
    }

    /**
     * @return the geo ids of the objects to frame when showing the region
     */
    public long[] getCenter() {
        return mCenter;
    }

    @Override
    public boolean shouldSwitch(MapType type, float scale, LatLng target) {
        return false;
    }

    @Override
    public boolean canSwitch() {
        return false;
    }
}
