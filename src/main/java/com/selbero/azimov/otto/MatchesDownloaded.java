package com.selbero.azimov.otto;

/**
 * Posted on the bus when a matches download ends.
 */
public class MatchesDownloaded {

    public final boolean success;

    public MatchesDownloaded(boolean success) {
        this.success = success;
    }
}
