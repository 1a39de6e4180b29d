package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.builders.EmptyViewBuilder;

/**
 * A list of rows loaded by a cursor loader, that can sit beside a details pane: mCurCheckPosition
 * keeps the row last opened. Subclasses put their cursor adapter in mAdapter and add it to
 * mMergeAdapter in initDataset(); an empty message built from getEmptyTitle(), getEmptySubtitle()
 * and getEmptyPictureDrawable() follows the rows and shows when the load has none.
 */
public abstract class DualPaneList_F extends AzimovList_F {

    private static final String STATE_CUR_CHECK_POSITION = "DualPaneList_F.STATE_CUR_CHECK_POSITION";

    /**
     * The row last opened, counted without headers.
     */
    protected int mCurCheckPosition = 0;

    /**
     * The adapter of the rows; a CursorAdapter receives the loaded cursor.
     */
    protected ListAdapter mAdapter;

    protected MergeAdapter mMergeAdapter;

    private View mEmptyMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt(STATE_CUR_CHECK_POSITION, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CUR_CHECK_POSITION, mCurCheckPosition);
    }

    @Override
    protected void initDataset() {
        mMergeAdapter = new MergeAdapter();
    }

    /**
     * Adds the empty message after whatever initDataset() added, then sets the list adapter.
     */
    @Override
    protected void initView() {
        super.initView();

        View emptyView = new EmptyViewBuilder()
                .title(getEmptyTitle())
                .subtitle(getEmptySubtitle())
                .picture(getEmptyPictureDrawable())
                .buildView();
        mEmptyMessage = emptyView.findViewById(R.id.empty_message);
        mMergeAdapter.addView(emptyView);
        setListAdapter(mMergeAdapter);

        if (getParentFragment() == null) {
            CharSequence title = getTitle();
            if (!TextUtils.isEmpty(title)) {
                getActivity().setTitle(title);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter instanceof CursorAdapter) {
            ((CursorAdapter) mAdapter).swapCursor(data);
        }
        if (mEmptyMessage != null) {
            mEmptyMessage.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter instanceof CursorAdapter) {
            ((CursorAdapter) mAdapter).swapCursor(null);
        }
    }

    public abstract String getEmptyTitle();

    public abstract String getEmptySubtitle();

    public abstract Drawable getEmptyPictureDrawable();

    /**
     * @return the screen title, shown when the list is the activity's screen
     */
    public abstract CharSequence getTitle();
}
