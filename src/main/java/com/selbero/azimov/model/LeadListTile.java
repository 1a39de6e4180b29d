package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening the list of the user's leads.
 */
public class LeadListTile extends BaseProfileTile {

    public LeadListTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/leads");
    }
}
