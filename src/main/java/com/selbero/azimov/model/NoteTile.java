package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening the user's notes.
 */
public class NoteTile extends BaseProfileTile {

    public NoteTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/notes");
    }
}
