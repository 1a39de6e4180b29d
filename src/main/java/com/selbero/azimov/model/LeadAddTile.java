package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening a new lead (a lead nav without serial).
 */
public class LeadAddTile extends BaseProfileTile {

    public LeadAddTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/lead");
    }
}
