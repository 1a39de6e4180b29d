package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.ScreenInfo;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * Base of the app's screens. It fills the screen once its view exists (initDataset), tracks the
 * page view, and when asked keeps the fragment on the event bus while it is resumed.
 */
public class Azimov_F extends AzimovFragmentImpl {

    /**
     * The page tracked on resume when mGATrackPage is set; initGA fills both.
     */
    protected String mGAPageUri;
    protected boolean mGATrackPage;

    /**
     * True from onPause to onResume, and before the first onResume.
     */
    protected boolean mIsFragmentPaused = true;

    private boolean mBusRegistered;

    public Nav getNavFromArgs() {
        return getNav();
    }

    /**
     * @return the application context, also while the fragment is detached
     */
    public Context getApplicationContext() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity.getApplicationContext() : Controller.getContext();
    }

    /**
     * @return true to be registered on the bus from onResume to onPause
     */
    protected boolean registerBusProviderOnResumeOnPause() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDataset(savedInstanceState);
    }

    /**
     * Fills the screen; called once the view and the activity exist.
     */
    protected void initDataset(Bundle savedInstanceState) {
    }

    /**
     * Names the tracked page after the screen's analytics name (ScreenInfo).
     */
    protected void initGA() {
        Nav nav = getNav();
        if (nav != null) {
            String analytics = ScreenInfo.getInstance().getAnalyticsFromPath(nav);
            if (!TextUtils.isEmpty(analytics)) {
                mGAPageUri = Model.getPid() + "/" + analytics;
                mGATrackPage = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsFragmentPaused = false;
        if (registerBusProviderOnResumeOnPause() && !mBusRegistered) {
            BusProvider.register(this);
            mBusRegistered = true;
        }
        if (mGATrackPage && !TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance().trackPageView(mGAPageUri);
        }
    }

    @Override
    public void onPause() {
        if (mBusRegistered) {
            try {
                BusProvider.unregister(this);
            } catch (IllegalArgumentException e) {
                // already unregistered by the subclass
            }
            mBusRegistered = false;
        }
        mIsFragmentPaused = true;
        super.onPause();
    }
}
