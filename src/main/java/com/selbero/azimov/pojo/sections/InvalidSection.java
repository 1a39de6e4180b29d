package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsSection;

/**
 * Stands for a style this app has no section for; shows nothing.
 */
public class InvalidSection implements DetailsSection {

    @Override
    public void setLoaderCallback(LoaderManager.LoaderCallbacks<Cursor> callback) {
        // nothing is loaded
    }

    @Override
    public View getView(Context context) {
        return null;
    }
}
