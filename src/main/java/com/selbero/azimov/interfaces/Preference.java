package com.selbero.azimov.interfaces;

import android.content.SharedPreferences;

/**
 * String key/value preferences backed by SharedPreferences.
 */
public interface Preference {
    String get(String key, String defaultValue);

    void put(String key, String value);

    SharedPreferences getSharedPrefs();
}
