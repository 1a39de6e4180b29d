/*
 * Hands the matches list to a MatchesFragmentController, which builds the header, footer and
 * adapter and fills the data. The fragment creates the controller on its first initDataset(Bundle)
 * call and forwards each life-cycle callback to it. Later calls do not replace the controller;
 * they only restore its state from the bundle.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selbero.azimov.controllers.MatchesFragmentControllerImpl;
import com.selbero.azimov.interfaces.MatchesFragmentController;

/**
 * The matches screen ("/matches"): the user's recommended attendees and sessions, under the
 * instructions header, with the empty view below them. The work is done by
 * MatchesFragmentControllerImpl, which follows this fragment's life cycle.
 */
public class Matches_F extends AzimovList_F {

    private MatchesFragmentController mController;

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // A later call keeps the existing controller and hands it the saved state through
        // onRestore.
        if (mController == null) {
            mController = new MatchesFragmentControllerImpl(this);
            mController.onCreate(savedInstanceState);
        } else {
            mController.onRestore(savedInstanceState);
        }
        // Runs after the controller exists, because initDataset() reads mController without a null
        // check.
        super.initDataset(savedInstanceState);
    }

    @Override
    protected void initDataset() {
        ListView list = getListView();

        FrameLayout header = new FrameLayout(getActivity());
        mController.createHeaderView(header);
        // The header and footer go in before setListAdapter, as older ListView versions require,
        // and neither can be selected.
        list.addHeaderView(header, null, false);
        list.addFooterView(mController.createEmptyView(), null, false);
        // the footer is this screen's empty view, so the list stays shown without matches
        list.setEmptyView(null);

        setListAdapter(mController.getAdapter());
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only scroll state changes are forwarded; onScroll does nothing.
                mController.setScrollState(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Data is filled only after the adapter is attached to the list.
        mController.populateData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null checks cover callbacks that arrive before initDataset(Bundle) has created the
        // controller.
        if (mController != null) {
            mController.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    public void onPause() {
        // Pause, stop and destroy reach the controller before the superclass, the reverse order of
        // start and resume.
        if (mController != null) {
            mController.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mController != null) {
            mController.onStop();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller's state goes into the same bundle that initDataset(Bundle) later passes
        // to onCreate or onRestore.
        if (mController != null) {
            mController.onSave(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }
}
