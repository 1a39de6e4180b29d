package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

/**
 * A screen showing a list. Its view holds a list (android.R.id.list), optionally an empty view
 * (android.R.id.empty) and a progress view (R.id.empty_progress); without a layout of its own the
 * fragment builds such a view. initDataset() fills the list, initView() styles it. Loads of
 * cursors report to the fragment itself.
 */
public class AzimovList_F extends Azimov_F implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView empty = new TextView(inflater.getContext());
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progress = new ProgressBar(inflater.getContext());
        progress.setId(R.id.empty_progress);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = getListView();
        View empty = view.findViewById(android.R.id.empty);
        if (list != null && empty != null) {
            list.setEmptyView(empty);
        }
    }

    /**
     * Runs initDataset() then initView().
     */
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initDataset();
        initView();
    }

    /**
     * Fills the list.
     */
    protected void initDataset() {
    }

    /**
     * Styles the list with the theme.
     */
    protected void initView() {
        ListView list = getListView();
        if (list != null) {
            ViewUtil.applyListStyle(getActivity(), list, true);
        }
    }

    /**
     * @return the list, null before the view exists
     */
    public ListView getListView() {
        View root = getView();
        return root == null ? null : (ListView) root.findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        ListView list = getListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        ListView list = getListView();
        return list == null ? null : list.getAdapter();
    }

    /**
     * Shows the list, or the progress view in its place while it loads.
     */
    public void setListShown(boolean shown) {
        View root = getView();
        if (root == null) {
            return;
        }
        View list = root.findViewById(android.R.id.list);
        View progress = root.findViewById(R.id.empty_progress);
        if (list != null) {
            list.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Shows the list once its data has arrived.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
