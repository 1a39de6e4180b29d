package com.selbero.azimov.controllers;

import android.app.Activity;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Shows on its activity the croutons posted on the bus (ViewUtil.CroutonBuilder.post), while the
 * activity is in the foreground.
 */
public class CroutonController {

    private final Activity mActivity;
    private boolean mRegistered;

    public CroutonController(Activity activity) {
        mActivity = activity;
    }

    @Subscribe
    public void onCrouton(ViewUtil.CroutonBuilder builder) {
        builder.show(mActivity);
    }

    public void onResume() {
        if (!mRegistered) {
            BusProvider.register(this);
            mRegistered = true;
        }
    }

    /**
     * Stops listening and drops the croutons still queued for the activity.
     */
    public void onPause() {
        if (mRegistered) {
            BusProvider.unregister(this);
            mRegistered = false;
        }
        Crouton.clearCroutonsForActivity(mActivity);
    }
}
