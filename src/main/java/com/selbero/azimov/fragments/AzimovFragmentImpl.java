package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;

/**
 * A fragment opened for a Nav, which it finds in its arguments (NavUtil.EXTRA_NAV).
 */
public class AzimovFragmentImpl extends Fragment implements AzimovFragment {

    /**
     * @return the nav the fragment was opened for, null when it has none
     */
    @Override
    public Nav getNav() {
        return NavUtil.getNavFromArgs(getArguments());
    }

    /**
     * Screens are list (master) panes unless they say otherwise.
     */
    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.MASTER;
    }
}
