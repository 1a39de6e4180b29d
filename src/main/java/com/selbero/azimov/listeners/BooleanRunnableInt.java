package com.selbero.azimov.listeners;

/**
 * A callback taking an int and answering a boolean.
 */
public interface BooleanRunnableInt {
    boolean run(int value);
}
