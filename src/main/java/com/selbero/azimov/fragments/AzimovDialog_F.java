package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.ScreenInfo;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NavUtil;

/**
 * A screen that can also be shown as a dialog (DialogFragment.show); added to a container it is an
 * ordinary screen. Same life cycle helpers as Azimov_F.
 */
public class AzimovDialog_F extends DialogFragment implements AzimovFragment {

    protected String mGAPageUri;
    protected boolean mGATrackPage;

    /**
     * True from onPause to onResume, and before the first onResume.
     */
    protected boolean mIsFragmentPaused = true;

    private boolean mBusRegistered;

    @Override
    public Nav getNav() {
        return NavUtil.getNavFromArgs(getArguments());
    }

    public Nav getNavFromArgs() {
        return getNav();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.MASTER;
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
