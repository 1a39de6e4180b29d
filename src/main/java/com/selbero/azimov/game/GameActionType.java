package com.selbero.azimov.game;

/**
 * The in-app actions that score in the game, with the type the game server knows them by.
 */
public enum GameActionType {
    ABOUT_SEND_FEEDBACK("about_send_feedback"),
    ABOUT_RATE("about_rate"),
    INTERSTITIAL_CLICK("interstitial_click");

    private final String mKey;

    GameActionType(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
