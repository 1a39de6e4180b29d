package com.selbero.azimov.interfaces;

/**
 * Lets a fragment or controller handle the back key before its activity does.
 */
public interface OnBackPressListener {
    /**
     * @return true if the back press was consumed
     */
    boolean onBackPress();
}
