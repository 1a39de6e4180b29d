package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening the message inbox.
 */
public class InboxTile extends BaseProfileTile {

    public InboxTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/inbox");
    }
}
