/*
 * A horizontal layout that shows one MatchGroup as a row of views. Its weight sum, 2 in portrait
 * and 4 otherwise, matches the group's capacity, so each child's width is its match weight over
 * that sum. setGroup and the listener setters must be called before display, which clears the row
 * through the factory and adds one view per match.
 */
package com.selbero.azimov.pojo;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.factories.MatchViewFactory;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.view.MatchView;

public class MatchRow extends LinearLayout {

    private MatchGroup mGroup;
    private final MatchViewFactory mFactory;
    private View.OnLongClickListener mLongClickListener;
    private View.OnClickListener mClickListener;

    public MatchRow(Context context, MatchViewFactory factory) {
        super(context);
        mFactory = factory;
        init();
    }

    public void init() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setWeightSum(2f);
        } else {
            setWeightSum(4f);
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.LEFT);
    }

    public void setItemLongClick(View.OnLongClickListener onLongClickListener) {
        mLongClickListener = onLongClickListener;
    }

    /**
     * Listeners are read at display time, so changing them afterwards does not affect views
     * already added until display runs again.
     */
    public void display() {
        mFactory.removeAllViews(this);
        for (int j = 0; j < mGroup.size(); j++) {
            Match match = mGroup.get(j);
            MatchView matchView = getMatchView(match);
            matchView.setOnLongClickListener(mLongClickListener);
            matchView.setOnClickListener(mClickListener);
            // A zero width plus a weight gives each view its share of the weight sum; for example,
            // weight 1 in landscape takes a quarter of the row.
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = match.getWeight();
            matchView.setLayoutParams(layoutParams);
            addView(matchView);
        }
    }

    private MatchView getMatchView(Match match) {
        return mFactory.getMatchView(match);
    }

    /**
     * Narrows the return type. Children added by display are MatchViews, but a child of any other
     * type would throw ClassCastException.
     */
    @Override
    public MatchView getChildAt(int index) {
        return (MatchView)super.getChildAt(index);
    }

    public void setItemClick(View.OnClickListener onClickListener) {
        this.mClickListener = onClickListener;
    }

    public void setGroup(MatchGroup group) {
        mGroup = group;
    }


}
