/*
 * Shows the map in details mode, centred on one geo object. The object id and an optional start
 * time come from the Nav in onCreate. onViewCreated attaches the map view to the layout's holder
 * and registers a ready callback. Once the map reports ready, the loading indicator is hidden,
 * panning is enabled, and the map moves to and selects the object. A full-screen button closes the
 * screen, either by popping the back stack or by finishing the activity.
 */
package com.pritelor.deepmaps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Util;

public class BasicDeepMapFragment extends AzimovFragmentImpl {

    public static final String GEO_ID="geo_id";

    private int geoId;
    private MapView mapView;
    private View pbLoading;

    //Start time in MILLISECONDS
    private long mStartTime;

    public BasicDeepMapFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Nav nav = getNav();
        geoId = nav.getGeoId();
        // The Nav time is in milliseconds. Zero or less means there is no start time, and
        // setActiveTime is then not called.
        mStartTime = nav.getTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_basic_deep_map, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout holder = (FrameLayout) view.findViewById(R.id.holder);

        //-------------------------------------------------------------
        //------------------ MAP VIEW SETTINGS ------------------------
        //-------------------------------------------------------------
        mapView = MapView.getInstance(MapMode.details);

        // The map takes seconds, so a start time of 1,500,000 ms is passed as 1500. Integer
        // division drops the leftover milliseconds.
        if (mStartTime > 0) mapView.setActiveTime(mStartTime / 1000);

        pbLoading = view.findViewById(R.id.pb_loading);

        mapView.setReadyDelegate(new OriginalMapView.ReadyDelegate() {
            @Override public void onReady() {
                onMapReady();
            }
        });

        // The view from getInstance may still be attached to an earlier layout. A View can have
        // only one parent and addView throws if it already has one, so the view is detached first.
        ViewGroup parent = (ViewGroup) mapView.getParent();
        if (parent != null) {
            parent.removeView(mapView);
        }

        holder.addView(mapView);
        //-------------------------------------------------------------

        initFullScreenButton(view);
    }

    /**
     * Runs from the ready delegate, so it relies on onViewCreated having already set pbLoading and
     * mapView.
     */
    private void onMapReady() {
        pbLoading.setVisibility(View.GONE);
        mapView.setPanEnabled(true);
        moveToAndSelect();
    }

    /**
     * Центрирует на полигоне и переводит его в состояние выделения
     */
    private void moveToAndSelect() {
        mapView.moveToObject(geoId);
        mapView.selectObject(geoId);
    }

    private void initFullScreenButton(View view) {
        ImageButton btnFullScreen = (ImageButton) view.findViewById(R.id.map_btn_full_screen);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // On tablet landscape, and in a host that keeps its screens on a back stack, the
                // map sits on the back stack, so popping it returns to the screen before.
                // Elsewhere it owns the activity, which is finished.
                if (Util.isTabletLandscape() || getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }
}
