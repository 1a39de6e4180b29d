package com.selbero.azimov.enums;

/**
 * What the map screen is showing: the outdoor map, the indoor map, an indoor search or route, or
 * the small map of a details screen.
 */
public enum MapMode {
    gmap,
    deepMap,
    search,
    deepNavigation,
    details
}
