package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening the settings.
 */
public class SettingTile extends BaseProfileTile {

    public SettingTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/settings");
    }
}
