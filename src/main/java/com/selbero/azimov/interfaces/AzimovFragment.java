package com.selbero.azimov.interfaces;

import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.pojo.Nav;

/**
 * A screen of the app: a fragment shown for a nav.
 */
public interface AzimovFragment {

    FragmentActivity getActivity();

    /**
     * @return the nav the fragment was opened for
     */
    Nav getNav();

    /**
     * @return the pane of a dual pane layout the fragment belongs in
     */
    FragmentPlacement getFragmentPlacement();
}
