package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * A geographic region covered by the indoor map, with the zoom levels at which the app switches
 * between the outdoor map and the indoor map.
 */
public interface InterfaceRegion {

    enum MapType {
        deep_map,
        gmap
    }

    boolean isInRegion(LatLng latLng);

    /**
     * @return the zoom to use on the given map type when zooming into the region
     */
    float zoomInLevel(MapType type);

    /**
     * @return the zoom to use on the given map type when zooming out of the region
     */
    float zoomOutLevel(MapType type);

    /**
     * @param type   the map currently shown
     * @param scale  its current zoom or scale
     * @param target the camera target, or null when not known
     * @return true if the other map should be shown now
     */
    boolean shouldSwitch(MapType type, float scale, LatLng target);

    /**
     * @return false for regions that have only the indoor map
     */
    boolean canSwitch();
}
