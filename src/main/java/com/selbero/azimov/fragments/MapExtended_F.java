package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pritelor.deepmaps.DeepMap_F;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DeepMapSwitchListener;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.SwitchInfo;
import com.selbero.azimov.util.DeepMapSettings;

import java.util.List;

/**
 * The map screen ("/deep_map"): it holds the indoor map (DeepMap_F), hands it the screen's nav
 * and Back, and answers its requests to switch maps. This build has no outdoor map, so the indoor
 * map stays in front whatever map is asked for.
 */
public class MapExtended_F extends Azimov_F implements DeepMapSwitchListener, OnBackPressListener {

    private static final String DEEP_MAP_TAG = "deep_map";

    private DeepMap_F mDeepMap;
    private boolean mRegionShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout holder = new FrameLayout(inflater.getContext());
        holder.setId(R.id.holder);
        return holder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeepMap = (DeepMap_F) getChildFragmentManager().findFragmentByTag(DEEP_MAP_TAG);
        if (mDeepMap == null) {
            mDeepMap = new DeepMap_F();
            mDeepMap.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.holder, mDeepMap, DEEP_MAP_TAG).commit();
        }
        mDeepMap.setSwitchListener(this);
        mDeepMap.setInBackground(false);
    }

    /**
     * The indoor map's view exists from here on; the first start shows the region last shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mRegionShown) {
            mRegionShown = true;
            List<InterfaceRegion> regions = DeepMapSettings.getInstance().getRegionsList();
            long index = MapRegion.getCurrentMapRegionSerial(getActivity());
            if (!regions.isEmpty()) {
                mDeepMap.moveToDeepMap(null, regions.get(index < regions.size() ? (int) index : 0));
            }
        }
    }

    @Override
    public void onSwitch(SwitchInfo info) {
        mDeepMap.setInBackground(false);
    }

    @Override
    public boolean onBackPress() {
        return mDeepMap != null && mDeepMap.onBackPress();
    }
}
