/*
 * Gives a list at most one row, a disabled centred text message; show and hide switch the count
 * between one and zero, so the row appears or vanishes on the next layout.
 */
package com.selbero.azimov.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbero.azimov.util.Util;

/**
 * One row holding a message for an empty list, shown or hidden as the list's content changes.
 */
public class EmptyViewAdapter extends BaseAdapter {

    private final String mText;
    /**
     * Starts shown, so a new adapter reports one row until hide is called.
     */
    private boolean mShown = true;

    public EmptyViewAdapter(String text) {
        mText = text;
    }

    /**
     * Notifies only on a real change, so repeated calls cause no extra rebinding of the list.
     */
    public void show() {
        if (!mShown) {
            mShown = true;
            notifyDataSetChanged();
        }
    }

    public void hide() {
        if (mShown) {
            mShown = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mShown ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return mText;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The message row cannot be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView, else builds one; padding, gravity and layout params are set
        // again on every bind.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int padding = Util.dpToPixel(20);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        textView.setText(mText);
        return textView;
    }
}
