/*
 * Keeps a horizontal row of TextView tabs, one per adapter page, inside a scroll view, and draws a
 * thin underline across the row plus a thicker indicator under the current page. setViewPager must
 * be called before the tabs exist. It registers a page listener whose scroll callbacks store the
 * page index and fraction in mCurrentPosition and mCurrentOffset, scroll the row and request a
 * redraw. onDraw then interpolates the indicator from those two fields. notifyDataSetChanged
 * rebuilds the tabs from the adapter titles, updateTabStyles dims every tab but the pager's
 * current one, and tapping a tab calls setCurrentItem on the pager.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, with a line under the current page that follows the
 * swipe. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    /**
     * Shared by the underline and the indicator; onDraw sets its colour before each rectangle.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mPager;
    private boolean mShouldExpand;

    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mTextColor = 0xFF666666;
    /**
     * Converted from dp to pixels once in the constructor, so these hold pixel values for the
     * screen density at construction time.
     */
    private final int mIndicatorHeight;
    private final int mUnderlineHeight;
    private final int mTabPadding;

    /**
     * The page index and the fraction (0 up to 1) towards the next page, from the last
     * onPageScrolled; onDraw reads both.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFillViewport lets the container stretch to at least the strip's width, which expanded
        // tabs need in order to share it. setWillNotDraw(false) is needed because a ViewGroup
        // skips onDraw by default, and the lines are drawn there.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mIndicatorHeight = dp(3);
        mUnderlineHeight = dp(1);
        mTabPadding = dp(16);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Uses the display density and truncates to int, e.g. 3 dp at density 2.0 gives 6 px, and 3 dp
     * at 1.5 gives 4 px (4.5 truncated).
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The pager needs its adapter before this call; without one, an IllegalStateException is
        // thrown before any listener is added or any tab is built.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have an adapter");
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mCurrentPosition = position;
                mCurrentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles();
            }
        });
        // Builds the tabs right away so the strip matches the adapter before the first page
        // callback.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter titles.
     */
    public void notifyDataSetChanged() {
        // Clearing first keeps repeated calls from duplicating tabs. Each new tab's click listener
        // captures its own index.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        // Puts the indicator under the pager's current page before any scroll callback arrives;
        // mCurrentOffset keeps its last value.
        mCurrentPosition = mPager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(position);
            }
        });
        // When expanded, width 0 with weight 1 splits the container width equally; otherwise each
        // tab is as wide as its title plus padding. The params are fixed when the tab is built,
        // which is why setShouldExpand rebuilds the tabs.
        LinearLayout.LayoutParams params = mShouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mTabsContainer.addView(tab, position, params);
    }

    private void updateTabStyles() {
        // With no pager yet, tab 0 counts as selected.
        int selected = mPager == null ? 0 : mPager.getCurrentItem();
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(mTextColor);
            // the current tab in full colour, the others lighter
            tab.setAlpha(i == selected ? 1.0f : 0.6f);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the point that lies offset of the way across the tab sits mTabPadding
            // from the strip's left edge. For example, a tab at left 300 with width 200, offset
            // 0.5 and padding 32 gives scrollX 368, which the scroll view clamps to its range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - mTabPadding, 0);
        }
    }

    /**
     * When set, the tabs share the whole width instead of taking the width of their titles.
     */
    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        // Before setViewPager there are no tabs, so the flag only takes effect when the tabs are
        // first built.
        if (mPager != null) {
            notifyDataSetChanged();
        }
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        // Restyles the existing tabs without rebuilding them.
        updateTabStyles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabsContainer.getChildCount() == 0) {
            return;
        }
        int height = getHeight();

        mPaint.setColor(mUnderlineColor);
        // Drawn in content coordinates across the full container, which can be wider than the
        // visible part of the strip.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

        // the indicator moves from the current tab towards the next one as the page is swiped
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        // There is no view when mCurrentPosition is past the last tab, for example after the
        // adapter shrank, so only the underline is drawn.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (mCurrentOffset > 0f && next != null) {
            // Linear blend between the two tabs' edges. For example, offset 0.25 with the current
            // tab's left at 0 and the next tab's left at 200 gives a left edge of 50.
            left = mCurrentOffset * next.getLeft() + (1f - mCurrentOffset) * left;
            right = mCurrentOffset * next.getRight() + (1f - mCurrentOffset) * right;
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }
}
