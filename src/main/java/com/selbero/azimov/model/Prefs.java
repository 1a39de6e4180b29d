/*
 * Keeps one SharedPrefs per event pid in a static map, so every caller asking for the same pid
 * gets the same object. Each instance is built with the domain DOMAIN_PREFIX followed by the pid.
 * The no-argument getInstance() resolves the selected event's pid and the controller's context,
 * then goes through the same cache.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SharedPrefs;
import com.selbero.azimov.Controller;

import java.util.HashMap;

/**
 * The app's own preferences of one event (pid), e.g. last sync times and dialog choices.
 */
public class Prefs extends SharedPrefs {

    private static final String DOMAIN_PREFIX = "azimov_prefs_";

    private static final HashMap<String, Prefs> sInstances = new HashMap<>();

    private Prefs(@NonNull Context context, @NonNull String pid) {
        super(context, DOMAIN_PREFIX + pid, false);
    }

    /**
     * @return the preferences of the selected event
     */
    @NonNull
    public static Prefs getInstance() {
        return getInstance(Controller.getContext(), Model.getPid());
    }

    @NonNull
    public static synchronized Prefs getInstance(@NonNull Context context, @Nullable String pid) {
        // A null pid is cached under "", so all calls without a pid share one instance.
        String key = pid == null ? "" : pid;
        Prefs prefs = sInstances.get(key);
        if (prefs == null) {
            // The application context is stored rather than the caller's context, because the
            // cached instance lives as long as the static map.
            prefs = new Prefs(context.getApplicationContext(), key);
            sInstances.put(key, prefs);
        }
        return prefs;
    }
}
