/*
 * Shows a single account row, Logout when an attendee is logged in and Login otherwise. The row is
 * rebuilt whenever a login or logout event arrives on the bus, so it always matches the current
 * account state.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;

/**
 * The app preferences ("/settings"): the attendee account, to log in or out.
 */
public class Settings_F extends AzimovList_F {

    /**
     * The account row is always there, so the screen always has something to offer.
     */
    public static boolean hasSettings(Context context) {
        return true;
    }

    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        // Returning true opts this fragment into bus registration, which the two @Subscribe
        // handlers below depend on.
        return true;
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin login) {
        // Rebuilding swaps the Login row for Logout once the login has finished.
        initDataset();
    }

    @Subscribe
    public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout logout) {
        initDataset();
    }

    @Override
    protected void initDataset() {
        // A new adapter is built on each call rather than edited in place, so exactly one account
        // row is ever shown.
        MergeAdapter mergeAdapter = new MergeAdapter();
        if (AttendeeApi.getInstance().isLoggedIn()) {
            mergeAdapter.addView(ViewUtil.MakeRowItem.with(getActivity(), R.string.logout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logout goes through DialogController's dialog, and the resulting
                            // logout event rebuilds this list.
                            DialogController.showLogoutDialog();
                        }
                    }).getView());
        } else {
            mergeAdapter.addView(ViewUtil.MakeRowItem.with(getActivity(), R.string.login)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AttendeeApi.getInstance().login(getActivity(), null);
                        }
                    }).getView());
        }
        setListAdapter(mergeAdapter);
    }
}
