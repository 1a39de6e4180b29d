package com.selbero.azimov.interfaces;

/**
 * Callback for an operation that ends with a result and an optional error message.
 */
public interface OnFinishListenerWithErrorMsg {
    void onFinish(Boolean success, String errorMsg);
}
