package com.selbero.azimov.services;

/**
 * A unit of background work, run by {@link HttpQueue}.
 */
public abstract class Task implements Runnable {
}
