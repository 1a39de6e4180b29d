package com.selbero.azimov.interfaces;

/**
 * Adapter of a meetings module. The base app has none (Controller.getMeetingsAdapter returns null).
 */
public interface MeetingAdapter {
}
