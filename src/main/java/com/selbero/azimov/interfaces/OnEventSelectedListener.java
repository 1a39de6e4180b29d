package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * Implemented by the parent of a list of events to open the selected one.
 */
public interface OnEventSelectedListener {
    void onEventSelected(long serial, int position, Bundle args);
}
