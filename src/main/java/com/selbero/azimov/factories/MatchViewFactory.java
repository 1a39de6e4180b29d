package com.selbero.azimov.factories;

import android.app.Activity;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.pojo.MatchRow;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.recycler.ViewRecycler;
import com.selbero.azimov.view.MatchDescriptionView;
import com.selbero.azimov.view.MatchTagView;
import com.selbero.azimov.view.MatchView;

/**
 * Builds match views and reuses the ones handed back through removeAllViews. They are pooled by
 * match type ordinal, so a reused view always has the class built for that type.
 */
public class MatchViewFactory {
    private final Activity activity;
    private final Nav nav;
    private final ViewRecycler<MatchView> recycler = new ViewRecycler<>();

    /**
     * Constructor.
     *
     * @param activity activity used to create view in factory
     * @param location navigation passed to newly created views
     */
    public MatchViewFactory(final Activity activity, final Nav location) {
        this.activity = activity;
        this.nav = location;
    }

    /**
     * Creates a MatchView object for the match
     *
     * @param match data to display in the view
     * @return a view for the match item
     */
    public MatchView getMatchView(final Match match) {
        // A pooled view of the same type is reused before a new one is built.
        MatchView matchView = recycler.get(match.getType().ordinal());

        if (matchView == null) {
            switch (match.getType()) {
                case PHRASE:
                    matchView = new MatchDescriptionView(activity, nav);
                    break;
                case TAG:
                    matchView = new MatchTagView(activity, nav);
                    break;
            }
        }

        // setMatch replaces whatever match a reused view showed before.
        matchView.setMatch(match);
        return matchView;
    }

    public void removeAllViews(MatchRow matchRow) {
        if (matchRow != null) {
            for (int i = 0; i < matchRow.getChildCount(); i++) {
                final MatchView matchView = matchRow.getChildAt(i);
                int type = matchView.getMatch().getType().ordinal();
                // Each child is pooled before the row is cleared, so the next getMatchView can
                // reuse it.
                recycler.put(type, matchView);
            }
            matchRow.removeAllViews();
        }
    }
}
