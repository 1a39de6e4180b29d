package com.selbero.azimov.interfaces;

/**
 * Callback for an operation that ends with a result and the data it produced.
 */
public interface OnFinishResultListener<T> {
    void onFinish(Boolean success, T data);
}
