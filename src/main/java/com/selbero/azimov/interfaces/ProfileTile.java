package com.selbero.azimov.interfaces;

/**
 * A tile of the "my profile" screen, configured by CONFIG_my_profile_tile.
 */
public interface ProfileTile {

    void setTitleColor(int titleColor);

    void setIconResName(String iconResName);

    /**
     * @param needsLogin true if the tile asks the user to log in before it opens
     */
    void setNeedsLogin(boolean needsLogin);
}
