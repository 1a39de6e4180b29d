package com.selbero.azimov.interfaces;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

/**
 * The details screen that hosts the sections of one object.
 */
public interface DetailsView {

    FragmentActivity getActivity();

    /**
     * @return the loader manager sections use to load their lists off the UI thread
     */
    LoaderManager getLoaderManager();
}
