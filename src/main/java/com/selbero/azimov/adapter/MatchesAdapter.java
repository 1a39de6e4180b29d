/*
 * Adapts a caller-owned list of MatchGroup items, one row each, and hands all row building and
 * view recycling to MatchRowFactory together with both listeners.
 */
package com.selbero.azimov.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.factories.MatchRowFactory;
import com.selbero.azimov.pojo.MatchGroup;

import java.util.List;

/**
 * The rows of the matches screen: one row per MatchGroup of the given list, which the caller fills
 * and then notifies.
 */
public class MatchesAdapter extends BaseAdapter {

    private final List<MatchGroup> mGroups;
    private final View.OnLongClickListener mOnLongClickListener;
    private final View.OnClickListener mOnClickListener;
    private final MatchRowFactory mMatchRowFactory;

    public MatchesAdapter(List<MatchGroup> groups, View.OnLongClickListener onLongClickListener,
                          View.OnClickListener onClickListener, MatchRowFactory matchRowFactory) {
        // The list is kept by reference: changes the caller makes show up after its next
        // notifyDataSetChanged.
        mGroups = groups;
        mOnLongClickListener = onLongClickListener;
        mOnClickListener = onClickListener;
        mMatchRowFactory = matchRowFactory;
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public MatchGroup getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The factory also gets the recycled view, so reusing it is up to the factory.
        return mMatchRowFactory.getMatchRow(getItem(position), convertView, parent, mOnLongClickListener,
                mOnClickListener);
    }
}
