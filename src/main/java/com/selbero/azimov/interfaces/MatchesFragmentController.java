package com.selbero.azimov.interfaces;

import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.view.emptyview.EmptyView;

/**
 * The logic behind the matches fragment, which forwards its life cycle to it.
 */
public interface MatchesFragmentController extends LifeCycleObserver {

    /**
     * Loads the matches and updates header and empty view. Needs createHeaderView and
     * createEmptyView to have run.
     */
    void populateData();

    BaseAdapter getAdapter();

    /**
     * Inflates the list header into the given group.
     */
    void createHeaderView(ViewGroup header);

    EmptyView createEmptyView();

    void setScrollState(int scrollState);
}
