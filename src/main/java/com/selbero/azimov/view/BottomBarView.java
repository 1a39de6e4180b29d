/*
 * A bottom bar made of a layout holding a horizontal row of item views with a stroke line beside
 * it. Callers add or remove item views. They call style to paint the stroke and background from
 * theme colours, and setVisibility to show the bar. The overridden setVisibility shows the row and
 * stroke only while at least one item is present.
 */
package com.selbero.azimov.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Custom layout holding the bar items placed on the bottom of the screen
 */
public class BottomBarView extends RelativeLayout {
    private static final String TAG = BottomBarView.class.toString();
    /**
     * Container for the bar items; every add and remove targets it.
     */
    private LinearLayout bottomBarLinear;
    private View strokeView;

    public BottomBarView(Context context) {
        super(context);
        initView();
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Attaching to this view makes the inflated layout its child, so the returned view is this
        // view itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_bottom_bar, BottomBarView.this, true);
        bottomBarLinear = (LinearLayout) view.findViewById(R.id.lin_bottom_bar);
        strokeView = view.findViewById(R.id.lin_bottom_bar_stroke);
    }

    /**
     * The colours come only from this call, so the bar stays unstyled until it is made.
     */
    public void style() {
        Drawable bottomBarStroke = Theme.DrawableBuilder.with(R.color.bottombar_strokeColor).build();
        Reflect.setViewBackgroundDrawable(strokeView, bottomBarStroke);

        Drawable bottomBarBg = Theme.DrawableBuilder.with(R.color.bottombar_bgColor).build();
        Reflect.setViewBackgroundDrawable(bottomBarLinear, bottomBarBg);
    }

    public void addBarItem(View barItem, LinearLayout.LayoutParams params) {
        bottomBarLinear.addView(barItem, params);
    }

    /**
     * This searches only the bar's item row, by tag, and does nothing if no match is found. A View
     * argument resolves to the inherited removeView(View) instead.
     */
    public void removeView(Object tag) {
        View removeView = bottomBarLinear.findViewWithTag(tag);
        if (removeView != null) {
            bottomBarLinear.removeView(removeView);
        }
    }

    public void removeItemViews() {
        bottomBarLinear.removeAllViews();
    }

    /**
     * This does not call super, so this layout's own visibility never changes; only the row and
     * stroke toggle. Example: setVisibility(VISIBLE) on an empty bar hides both. Removing items
     * later does not hide them again until this is called.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE && bottomBarLinear.getChildCount() > 0) {
            bottomBarLinear.setVisibility(View.VISIBLE);
            strokeView.setVisibility(View.VISIBLE);
        } else {
            bottomBarLinear.setVisibility(View.GONE);
            strokeView.setVisibility(View.GONE);
        }
    }

}
