package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * The details of the object the nav points at (an event, venue, attendee or index item): its
 * sections, one per row of the event database's details_display table for its type, in table
 * order. The argument KEY_DETAILS_DISPLAY_STYLES_IN_ONLY limits them to the styles it lists.
 */
public class DynamicDetails_F extends Azimov_F implements DetailsView, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String KEY_DETAILS_DISPLAY_STYLES_IN_ONLY = "DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY";

    private LinearLayout mSections;

    /**
     * The details_display rows; sections may read their row until the view goes.
     */
    private Cursor mSectionRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSections = new LinearLayout(inflater.getContext());
        mSections.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(mSections);
        return scrollView;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initGA();

        Nav nav = getNav();
        DataObject object = nav == null ? null : nav.obj();
        if (object == null) {
            return;
        }

        Bundle args = getArguments();
        String[] onlyStyles = args == null ? null : args.getStringArray(KEY_DETAILS_DISPLAY_STYLES_IN_ONLY);
        SqliteDB db = Database.getDB(getActivity());
        if (SqliteDB.tableExists(db, "details_display")) {
            // columns 2 to 5 are what DetailsSectionFactory reads
            mSectionRows = db.query("SELECT rowid AS _id, type, style, data_extension_key, options, access_restriction"
                    + " FROM details_display WHERE type = ? ORDER BY rowid", object.getTableName());
            DetailsSectionFactory factory = Product.getInstance().getDetailsSectionFactory(object, this, this);
            while (mSectionRows.moveToNext()) {
                if (onlyStyles != null && !ArrayUtil.contains(onlyStyles, mSectionRows.getString(2))) {
                    continue;
                }
                DetailsSection section = factory.getDetailsSectionFrom(mSectionRows);
                View view = section == null ? null : section.getView(getActivity());
                if (view != null) {
                    mSections.addView(view);
                }
            }
        }

        // without sections, at least the name
        if (mSections.getChildCount() == 0) {
            TextView name = new AzimovTextView(getActivity());
            int padding = Util.dpToPixel(16);
            name.setPadding(padding, padding, padding, padding);
            name.setTextSize(20);
            name.setText(object.name());
            mSections.addView(name);
        }
    }

    @Override
    public void onDestroyView() {
        if (mSectionRows != null) {
            mSectionRows.close();
            mSectionRows = null;
        }
        super.onDestroyView();
    }

    /**
     * Sections start their own loads; they report here when one ends.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mSections.requestLayout();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
