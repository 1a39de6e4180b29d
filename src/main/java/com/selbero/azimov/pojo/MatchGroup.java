/*
 * Collects matches for one row until their weights would exceed the row's capacity. The capacity
 * is 2 in portrait and 4 otherwise, read from the orientation when the group is built.
 */
package com.selbero.azimov.pojo;

import android.content.res.Configuration;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Match;

import java.util.ArrayList;
import java.util.List;

public class MatchGroup {

    List<Match> mMatches = new ArrayList<Match>();
    private final int mWeightSum;

    public MatchGroup() {
        int orientation = Controller.getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mWeightSum = 2;
        } else {
            mWeightSum = 4;
        }
    }

    /**
     * Accepts a match only if it fits the remaining weight. For example, in portrait with weight 1
     * already held, a weight-1 match fits and a weight-2 match returns false.
     */
    public boolean add(Match match) {
        int childWeight = getChildWeight();
        if (childWeight + match.getWeight() <= mWeightSum) {
            mMatches.add(match);
            return true;
        }
        return false;
    }

    public int size() {
        return mMatches.size();
    }

    public Match get(int i) {
        return mMatches.get(i);
    }


    private int getChildWeight() {
        int totalWeight = 0;
        for (Match match : mMatches) {
            totalWeight += match.getWeight();
        }
        return totalWeight;
    }
}
