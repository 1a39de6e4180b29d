package com.selbero.azimov.util;

import android.os.Bundle;

import com.selbero.azimov.pojo.Nav;

/**
 * How a screen's Nav travels in fragment arguments.
 */
public class NavUtil {

    /**
     * Fragment argument holding the screen's Nav (Serializable).
     */
    public static final String EXTRA_NAV = "com.selbero.azimov.util.NavUtil.EXTRA_NAV";

    /**
     * @return the Nav in the arguments, or null when there is none
     */
    public static Nav getNavFromArgs(Bundle args) {
        if (args == null) {
            return null;
        }
        Object nav = args.getSerializable(EXTRA_NAV);
        return nav instanceof Nav ? (Nav) nav : null;
    }
}
