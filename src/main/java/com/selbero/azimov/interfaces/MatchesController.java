package com.selbero.azimov.interfaces;

import java.util.Collection;
import java.util.List;

/**
 * Holds the user's matches, read from the local cache of the last download.
 */
public interface MatchesController {

    /**
     * Reloads the matches from the local cache. Reads the database, so it runs off the UI thread.
     */
    void createMatchesFromLocalCache();

    Collection<Match> getMatches();

    /**
     * Removes the matches from the local cache and from the held matches.
     */
    void deleteMatches(List<Match> matches);
}
