package com.selbero.azimov.interfaces;

/**
 * Receives a response body as a string. newThread tells whether the call comes from a worker
 * thread.
 */
public interface OnStringListener {
    void onStringReady(boolean success, String string, boolean newThread);
}
