package com.selbero.azimov.pojo.info;

import android.support.v4.app.Fragment;

import com.selbero.azimov.pojo.Nav;

/**
 * Posted on the bus to ask the main activity to show a screen: the one the nav points at, or the
 * given fragment when there is one (the nav then still names the screen for title and analytics).
 */
public class ReplaceInfo {

    private final Nav mNav;

    private final Fragment mFragment;

    public ReplaceInfo(Nav nav) {
        this(nav, null);
    }

    public ReplaceInfo(Nav nav, Fragment fragment) {
        mNav = nav;
        mFragment = fragment;
    }

    public Nav getNav() {
        return mNav;
    }

    /**
     * @return the fragment to show, null when the screen is to be built from the nav
     */
    public Fragment getFragment() {
        return mFragment;
    }
}
