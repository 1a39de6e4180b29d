package com.selbero.azimov.interfaces;

/**
 * Callback for an operation that ends with success (true), failure (false) or cancel (null).
 */
public interface OnFinishListener {
    void onFinish(Boolean success);
}
