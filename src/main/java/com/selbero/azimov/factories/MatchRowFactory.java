package com.selbero.azimov.factories;

import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.pojo.MatchGroup;
import com.selbero.azimov.pojo.MatchRow;

/**
 * Builds the list rows of the matches screen, one MatchRow per MatchGroup, reusing recycled rows
 * and their match views.
 */
public class MatchRowFactory {

    private final MatchViewFactory mMatchViewFactory;

    public MatchRowFactory(MatchViewFactory matchViewFactory) {
        mMatchViewFactory = matchViewFactory;
    }

    /**
     * @param group       the matches of the row
     * @param convertView a recycled row, or null
     * @param parent      the list
     * @return the row showing the group, with the listeners set on each match view
     */
    public MatchRow getMatchRow(MatchGroup group, View convertView, ViewGroup parent,
            View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener) {
        MatchRow row;
        if (convertView instanceof MatchRow) {
            row = (MatchRow) convertView;
        } else {
            row = new MatchRow(parent.getContext(), mMatchViewFactory);
        }
        row.setGroup(group);
        row.setItemLongClick(onLongClickListener);
        row.setItemClick(onClickListener);
        row.display();
        return row;
    }
}
