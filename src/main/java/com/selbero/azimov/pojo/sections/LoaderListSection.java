package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * A section listing the rows of a loader run through the host's LoaderManager. The list is
 * filled when the loader delivers and stays hidden while it is empty; the host's loader callback
 * is told of each delivery and reset.
 */
public abstract class LoaderListSection extends BaseDetailsSection
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;

    private LinearLayout mList;

    protected LoaderListSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        if (!canLoad(context)) {
            return null;
        }
        mContext = context;
        mList = makeList(context);
        mList.setVisibility(View.GONE);
        // One loader per section class, so sections of one screen do not share a loader.
        mView.getLoaderManager().restartLoader(getClass().getName().hashCode(), null, this);
        return mList;
    }

    /**
     * @return true if the section applies to the object
     */
    protected abstract boolean canLoad(Context context);

    protected abstract Loader<Cursor> createLoader(Context context);

    /**
     * @return the row for the cursor's current position
     */
    protected abstract View makeItemRow(Context context, Cursor cursor);

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createLoader(mContext);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mList.removeAllViews();
        if (data != null && data.moveToFirst()) {
            do {
                mList.addView(makeItemRow(mContext, data));
            } while (data.moveToNext());
        }
        showList(mList.getChildCount() > 0);
        if (mLoaderCallback != null) {
            mLoaderCallback.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mList.removeAllViews();
        showList(false);
        if (mLoaderCallback != null) {
            mLoaderCallback.onLoaderReset(loader);
        }
    }

    /**
     * Shows or hides the list together with the title wrapped around it by getView.
     */
    private void showList(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mList.setVisibility(visibility);
        if (mList.getParent() instanceof View) {
            ((View) mList.getParent()).setVisibility(visibility);
        }
    }

    /**
     * A row of an event cursor (serial as _id, name, ...) showing name and time, opening the event.
     */
    protected static View makeEventRow(Context context, Cursor cursor) {
        com.selbero.azimov.model.Event event =
                new com.selbero.azimov.model.Event(cursor.getLong(cursor.getColumnIndex("_id")));
        return makeRow(context, cursor.getString(cursor.getColumnIndex("name")),
                event.getTimeFormatted(context), open(navFor(event)));
    }
}
