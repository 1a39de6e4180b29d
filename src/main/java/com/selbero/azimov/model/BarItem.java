package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.view.BottomBarView;

/**
 * An item of the bottom bar: a title with an optional icon above it.
 */
public class BarItem {

    private final View mView;

    private BarItem(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public static class BarItemBuilder {

        private final String mTitle;
        private final Drawable mIcon;
        private Runnable mOnClick;
        private Object mTag;
        private BottomBarView mBar;

        /**
         * @param icon drawn above the title, or null
         */
        public BarItemBuilder(String title, Drawable icon) {
            mTitle = title;
            mIcon = icon;
        }

        public BarItemBuilder onClickListener(Runnable onClick) {
            mOnClick = onClick;
            return this;
        }

        /**
         * The view's tag, so that the bar can remove the item again.
         */
        public BarItemBuilder addTag(Object tag) {
            mTag = tag;
            return this;
        }

        public BarItemBuilder addToBar(BottomBarView bar) {
            mBar = bar;
            return this;
        }

        /**
         * Makes the item, adds it to the bar given by addToBar (items share the width) and shows
         * the bar.
         */
        public BarItem build() {
            if (mBar == null) {
                throw new IllegalStateException("addToBar must be called before build");
            }
            TextView view = new TextView(mBar.getContext());
            view.setText(mTitle);
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(null, mIcon, null, null);
            view.setTag(mTag);
            if (mOnClick != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnClick.run();
                    }
                });
            }
            mBar.addBarItem(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            mBar.setVisibility(View.VISIBLE);
            return new BarItem(view);
        }
    }
}
