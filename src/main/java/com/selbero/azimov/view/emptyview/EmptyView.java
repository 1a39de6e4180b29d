package com.selbero.azimov.view.emptyview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * What a list shows in place of rows. Each child is one state (a message, a login prompt, ...);
 * only the child of the current state is visible, and a state without a child shows nothing.
 */
public class EmptyView extends FrameLayout {

    private int mState = 0;

    public EmptyView(Context context) {
        super(context);
    }

    /**
     * Adds the view for a state; the views of the later states move up by one.
     */
    public void addView(int state, View view) {
        addView(view, state);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateStates();
    }

    public void setState(int state) {
        mState = state;
        updateStates();
    }

    public int getState() {
        return mState;
    }

    /**
     * @return the view of the state, null when there is none
     */
    public View getStateView(int state) {
        return getChildAt(state);
    }

    private void updateStates() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == mState ? View.VISIBLE : View.GONE);
        }
    }
}
