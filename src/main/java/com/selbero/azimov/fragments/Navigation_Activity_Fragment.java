package com.selbero.azimov.fragments;

import android.os.Bundle;

import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * A top-level screen of the main activity that hosts lists of events in child fragments; an event
 * picked in them opens its details, with the arguments the list gave (e.g. the sections to show).
 */
public class Navigation_Activity_Fragment extends Azimov_F implements OnEventSelectedListener {

    @Override
    public void onEventSelected(long serial, int position, Bundle args) {
        DynamicDetails_F details = new DynamicDetails_F();
        details.setArguments(args == null ? new Bundle() : args);
        BusProvider.post(new ReplaceInfo(new Nav("/" + Event.TABLE_NAME + "/" + serial), details));
    }
}
