package com.selbero.azimov.enums;

/**
 * Where a fragment sits in a dual pane layout: the list (MASTER) or the details pane (SLAVE).
 */
public enum FragmentPlacement {
    MASTER,
    SLAVE
}
