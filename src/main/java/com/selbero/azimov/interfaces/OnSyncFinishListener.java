package com.selbero.azimov.interfaces;

/**
 * Callback for a sync request, with the server error code on failure.
 */
public interface OnSyncFinishListener {
    void onFinish(boolean success, int errorCode);
}
