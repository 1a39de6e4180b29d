package com.selbero.azimov.util;

import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.OnlyDeepMapRegion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The indoor map (deep map) configuration, read from the settings (CONFIG_deep_map_*).
 */
public class DeepMapSettings {

    private static final String TAG = "DeepMapSettings";

    private static DeepMapSettings sInstance;

    /**
     * The regions parsed from mRegionsJson.
     */
    private List<InterfaceRegion> mRegions = Collections.emptyList();
    private String mRegionsJson;

    public static synchronized DeepMapSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DeepMapSettings();
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return Settings.getBoolean("CONFIG_deep_map_enabled", false);
    }

    /**
     * @return the map level of the ground floor (the levels below it are underground)
     */
    public int getGroundFloor() {
        return Settings.getInt("CONFIG_deep_map_ground_floor", 0);
    }

    /**
     * @return the level shown when the map opens
     */
    public int getStartFloorLevel() {
        return Settings.getInt("CONFIG_deep_map_start_floor", getGroundFloor());
    }

    /**
     * @return half the side of the square searched around the user for nearby places, in map units
     */
    public int getLocationRadius() {
        return Settings.getInt("CONFIG_deep_map_location_radius", 15);
    }

    public boolean isFindMeEnabled() {
        return Settings.getBoolean("CONFIG_deep_map_find_me_enabled", false);
    }

    /**
     * @return how far back a recorded position may be used to find the user, in seconds
     */
    public int getFindMeTimeFrameSec() {
        return Settings.getInt("CONFIG_deep_map_find_me_time_frame_seconds", 300);
    }

    /**
     * @return the span over which recorded positions are compared to find the user, in seconds
     */
    public int getFindMeTimeIntervalSec() {
        return Settings.getInt("CONFIG_deep_map_find_me_time_interval_seconds", 60);
    }

    public boolean isRoutingEnable() {
        return Settings.getBoolean("CONFIG_deep_map_routing_enabled", true);
    }

    public boolean isEnableUserTilt() {
        return Settings.getBoolean("CONFIG_deep_map_user_tilt_enabled", true);
    }

    /**
     * @return the map tilt when it opens, in degrees
     */
    public float getDefaultTilt() {
        return Settings.getFloat("CONFIG_deep_map_default_tilt", 0f);
    }

    /**
     * The regions of CONFIG_deep_map_regions, a JSON array of MapRegion entries; an entry with
     * "center_ids" has the indoor map only (OnlyDeepMapRegion).
     *
     * @return the regions, empty when none is configured
     */
    public synchronized List<InterfaceRegion> getRegionsList() {
        String json = Settings.getString("CONFIG_deep_map_regions", null);
        if (!TextUtils.equals(json, mRegionsJson)) {
            List<InterfaceRegion> regions = new ArrayList<InterfaceRegion>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray entries = new JSONArray(json);
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        if (entry != null) {
                            regions.add(entry.has("center_ids") ? new OnlyDeepMapRegion(entry) : new MapRegion(entry));
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "CONFIG_deep_map_regions", e);
                }
            }
            mRegions = regions;
            mRegionsJson = json;
        }
        return mRegions;
    }
}
