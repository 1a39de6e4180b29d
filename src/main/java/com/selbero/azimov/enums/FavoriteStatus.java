package com.selbero.azimov.enums;

/**
 * Whether an object is in the user's favorites.
 */
public enum FavoriteStatus {
    FAVORITED,
    UNFAVORITED
}
