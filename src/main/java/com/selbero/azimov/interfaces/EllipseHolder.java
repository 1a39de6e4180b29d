package com.selbero.azimov.interfaces;

import android.view.View;

/**
 * A view that stands for the items that did not fit, showing how many there are.
 */
public interface EllipseHolder {
    void setEllipseSize(int size);

    View getView();
}
