package com.selbero.azimov.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * Base class for match views.
 */
public abstract class MatchView extends RelativeLayout implements View.OnClickListener {

    /**
     * The match being displayed.
     */
    protected Match mMatch;

    /**
     * The parent activity.
     */
    protected final Activity mActivity;

    /**
     * The navigational object for analytics and replace data.
     */
    protected final Nav mNav;

    /**
     * @param activity The parent activity
     * @param nav The parent view nav
     */
    public MatchView(Activity activity, Nav nav) {
        super(activity);
        mActivity = activity;
        mNav = nav;

        setOnClickListener(this);
        // Runs before subclass constructors and field initialisers. mActivity and mNav are already
        // assigned, so init can use them.
        init();
    }

    protected abstract void init();

    /**
     * Sets the object to display.
     *
     * @param match The Match to display
     */
    public void setMatch(Match match) {
        mMatch = match;
        // The type tag is what isSameType compares. match must be non-null.
        setTag(mMatch.getType());
        populateView();
    }

    /**
     * Returns the match displayed in this view.
     *
     * @return The match object
     */
    public Match getMatch() {
        return mMatch;
    }

    /**
     * Populates view after match object is set.
     */
    protected abstract void populateView();

    @Override
    public void onClick(View v) {
        // Requires setMatch to have been called first.
        Analytics.getInstance().trackEvent(mNav, "Recommendation", mMatch.getDataObject().name());
        ReplaceInfoUtil.post(mMatch.getDataObject());
    }

    /**
     * @param match The match to check
     * @return True if the match has the same type as this view
     */
    public boolean isSameType(Match match) {
        // Returns false before any setMatch, while the tag is still null.
        return match.getType().equals(getTag());
    }

}
