package com.selbero.azimov.interfaces;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;

/**
 * One part of a details screen, built from a details_display row for the object shown.
 */
public interface DetailsSection {

    /**
     * @param callback the host's loader callback; a section that loads a list through the host's
     *                 LoaderManager passes its onLoadFinished and onLoaderReset on to it, so the
     *                 host can update its layout
     */
    void setLoaderCallback(LoaderManager.LoaderCallbacks<Cursor> callback);

    /**
     * Builds the section's views.
     *
     * @return the view, or null when the section has nothing to show for the object
     */
    View getView(Context context);
}
