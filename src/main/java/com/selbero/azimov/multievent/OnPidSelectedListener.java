package com.selbero.azimov.multievent;

import com.selbero.azimov.model.Pid;

/**
 * Told which event the user picked in the multi-event catalog.
 */
public interface OnPidSelectedListener {
    void onPidSelected(Pid pid);
}
