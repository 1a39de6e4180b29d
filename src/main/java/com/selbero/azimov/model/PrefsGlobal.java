package com.selbero.azimov.model;

import android.support.annotation.NonNull;

import com.pritelor.core.util.SharedPrefs;
import com.selbero.azimov.Controller;

/**
 * The app's preferences shared by every event, e.g. the social network account used for
 * Share My Schedule.
 */
public class PrefsGlobal extends SharedPrefs {

    private static PrefsGlobal sInstance;

    private PrefsGlobal() {
        super(Controller.getContext(), "azimov_prefs_global", false);
    }

    @NonNull
    public static synchronized PrefsGlobal getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsGlobal();
        }
        return sInstance;
    }
}
