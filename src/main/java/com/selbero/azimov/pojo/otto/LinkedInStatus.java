package com.selbero.azimov.pojo.otto;

/**
 * Posted on the bus when the LinkedIn login state changes.
 */
public class LinkedInStatus {

    public final boolean loggedIn;

    public LinkedInStatus(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
