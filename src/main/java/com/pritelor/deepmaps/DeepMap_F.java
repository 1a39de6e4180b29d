/*
 * Shows an indoor map in a fragment and keeps the user's position, the selected venue and any
 * route on it. Map calls made before the map reports ready are wrapped as runnables in
 * mapReadyQueue; onMapReady drains them on the UI thread. The user's position comes from beacon
 * footfall events on the bus, fused location updates or the last cached value, and is converted to
 * map coordinates to draw a marker with a spotlight. Taps, local broadcasts and the search menu
 * item set selectedVenue, which then drives the room info bar, search, or routing through
 * InitRoutingTask and NavigationManager. The mapMode field decides how back presses and taps are
 * handled, and camera changes run runSwitchTest, which can hand control to the gmap mode through
 * switchListener.
 */
package com.pritelor.deepmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelor.core.util.LocationFaker.LocationFaker;
import com.pritelor.deepmaps.factories.DeepMapVenueFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.hdm_i.dm.android.mapcore.MapView.CameraDelegate;
import com.hdm_i.dm.android.mapcore.MapView.Point;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.hdm_i.dm.android.routing.Router;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.fragments.MapExtended_F;
import com.selbero.azimov.interfaces.DeepMapSwitchListener;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.OnlyDeepMapRegion;
import com.selbero.azimov.model.SwitchInfo;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own floor selector observer, path draw observer, back press handler and location
 * client callback target. It is also an event bus subscriber while registered, from onResume to
 * onPause.
 */
public class DeepMap_F extends Fragment implements FloorSelector.SelectorObserver, NavigationManager.PathDrawObserver,
        OnBackPressListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The log tag is taken from MapExtended_F's class name, so log lines from this fragment carry
     * that name.
     */
    private final String TAG = MapExtended_F.class.toString();
    protected FloorSelector floorSelector;
    /**
     * Written from worker threads in moveToObject, selectObject, calculateRoute and the tap
     * delegate, and read on the UI thread, hence volatile.
     */
    protected volatile DeepVenue selectedVenue;
    /**
     * A value of -1 means no marker exists; deleteUserMarker acts only when the id is zero or
     * more.
     */
    private long userMarkerId = -1; //code for no user marker
    /**
     * routingReady lets InitRoutingTask skip router initialisation after the first run.
     * deepMapLoaded is set in onMapReady and decides whether map calls run at once or are queued.
     */
    private volatile boolean routingReady, deepMapLoaded = false;
    /**
     * Created in onCreate and drained in order, first in first out, by
     * runningTasksWaitingForDeepMaps. addToReadyQueue drops work silently while it is still null.
     */
    private LinkedList<Runnable> mapReadyQueue;
    /**
     * Holds the last action that waited on a location check, so it can run again after the GPS
     * dialog closes or the location settings screen returns with request code 5.
     */
    private Runnable navigationRunable;
    /**
     * Id of the route line currently drawn, or -1 when there is none, which deleteMapLine checks.
     */
    private long deepMapPathId = -1;

    /**
     * The -1 start value keeps shouldRotate from tilting until a second pointer has gone down and
     * recorded a real position.
     */
    private float startingTouchPosition = -1;
    private float currentTouchPosition = -1;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Starts in deepMap; setMapMode will never move it out of details once it is there.
     */
    private MapMode mapMode = MapMode.deepMap;
    private NavigationManager navigationManager;
    protected View mapChangerHolder;
    protected TextView txtCategory, txtName, txtSubtitle;
    protected FrameLayout stepByStepHolder;
    protected View imgCompass, imgFindMe;
    private static final int MENU_SEARCH_ID = 12332;
    private static final String STATE_CAMERA_X = "state_camera_x";
    private static final String STATE_CAMERA_Y = "state_camera_y";
    private static final String STATE_LEVEL = "state_level";
    private static final String STATE_MAP = "state_map";

    /**
     * Integer.MIN_VALUE means no floor was chosen or restored, so setLevel falls back to the start
     * floor from settings.
     */
    private int mSavedFloor = Integer.MIN_VALUE;
    protected MapView _mapView;
    private InterfaceRegion activeDeepMapRegion;
    private ImageView imgBottomStart;
    private ImageView imgBottomIcon;
    private View btnCenter;
    /**
     * Set by moveToDeepMap so that the camera change caused by that programmatic move is ignored
     * once. Without it, runSwitchTest could switch straight back to gmap.
     */
    private boolean skipNextDeepMap;
    private DeepMapSwitchListener switchListener;
    /**
     * Listens for the local broadcast registered in onViewCreated. A positive move_to_id selects
     * that venue and shows its info. Otherwise, routing starts only when both start_id and end_id
     * are positive. Either way, mapMode is then forced to deepMap.
     */
    private BroadcastReceiver startNavigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("start_deep_map_navigation")) {
                // switchListener must have been set through setSwitchListener before this
                // broadcast arrives, since it is called without a null check.
                switchListener.onSwitch(new SwitchInfo(MapMode.deepMap));
                turnOffSearch();
                Bundle b = intent.getExtras();
                if (b != null) {
                    long idToMve = b.getLong("move_to_id", -1);
                    if (idToMve > 0) {
                        // The lookup runs on the receiver's thread, which for
                        // LocalBroadcastManager is the main thread. The venue must be set before
                        // showRoomInfo and selectRoom read it.
                        selectedVenue = DeepMapVenueFactory.getVenue(idToMve, null, null);
                        hideViewForNavigation(false);
                        showRoomInfo(true);
                        moveToObject((int) idToMve, false);
                        selectObject((int) idToMve, false);
                        selectRoom();
                        // Keeps the floor selector in step with the venue's level, narrowed from
                        // long to int.
                        floorSelector.setSelectedFloor((int) selectedVenue.getLevel());
                    } else {
                        long startId = b.getLong("start_id", -1);
                        long endId = b.getLong("end_id", -1);
                        if (startId > 0 && endId > 0)
                            new InitRoutingTask(startId, endId).execute();
                    }
                    // Assigned directly rather than through setMapMode, so even the details mode
                    // is overridden here.
                    mapMode = MapMode.deepMap;
                }
            }
        }
    };
    private BroadcastReceiver startSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls startSearch(false), which reads selectedVenue's point and geo id, so a venue
            // must already be selected when this broadcast arrives.
            startSearch(false);
        }
    };

    /**
     * Counter that the tiltMap runnable resets to zero after reapplying the current tilt.
     */
    private AtomicInteger numOfRunningTilts = new AtomicInteger(0);
    private boolean navigationEnabled = false;
    /**
     * Filled from saved state in restoreLastCameraPos and from the camera target in onStop.
     */
    private com.hdm_i.dm.android.mapcore.MapView.Vec2 mLastCameraPos = null;

    private ScheduledExecutorService tiltExecutor = Executors.newSingleThreadScheduledExecutor();
    private Runnable tiltMap = new Runnable() {
        @Override
        public void run() {
            runMapTilt();
            numOfRunningTilts.set(0);
        }
    };

    /**
     * Reads the navigation arguments passed to this fragment; shouldOpenSearch treats a null
     * result as no pending search.
     */
    private Nav getNavFromArgs() {
        return NavUtil.getNavFromArgs(getArguments());
    }

    /**
     * Bus handler for beacon footfall events. It acts only when the auto-move config flag is on or
     * navigation wants the user shown. Readings must beat an RSSI threshold, -70 by default: a
     * reading of -65 passes and -80 is ignored. An accepted reading replaces the cached location
     * and redraws the marker.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onNewFootfallTracking(BeaconService.OnNewFootfallTracking event) {
        if (Settings.getBoolean("CONFIG_beacon_indoor_move_user_location_auto", false)
                || isShowUserLocAuto()) {
            final Integer beaconSignalThreshold =
                    Settings.getInt("CONFIG_beacon_indoor_location_user_rssi_threshold", -70);
            FootFallTracking footFallTracking = event.footFallTracking;
            if (footFallTracking.getRssi() > beaconSignalThreshold) {
                mUsersLastLocation =
                        new LatLngLevel((float) footFallTracking.getLat(), (float) footFallTracking.getLong(),
                                footFallTracking.getLevel());
                com.hdm_i.dm.android.mapcore.MapView.Vec3 xy = DeepMapUtils.convertLatLng(mUsersLastLocation, _mapView);
                drawDeepMapLocation(xy);
            }
        }
    }

    /**
     * True only in deepNavigation mode, with a navigation manager present that asks for the user's
     * location to be shown.
     */
    private boolean isShowUserLocAuto() {
        return mapMode.equals(MapMode.deepNavigation) &&
                navigationManager != null
                && navigationManager.shouldShowUserLocationDuringNavigation();
    }

    /**
     * onCreateOptionsMenu reads this flag, which starts as true, so the search item is not built
     * until the host calls this with false.
     */
    public void setInBackground(boolean inBackground) {
        this.mInBackground = inBackground;
    }

    private static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Same as the two-argument form, with animation on.
     */
    public void moveToObject(final int geoId) {
        moveToObject(geoId, true);
    }

    /**
     * The venue lookup runs off the UI thread. The map call is made on the UI thread, at once if
     * loaded, or queued until onMapReady.
     */
    public void moveToObject(final int geoId, final boolean animate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The venue is fetched off the UI thread, but the map move uses geoId directly, so
                // it does not wait on the lookup's result being valid.
                selectedVenue = DeepMapVenueFactory.getVenue(geoId, null, null);
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isMapLoaded()) {
                            _mapView.moveToObject(geoId, animate);
                        } else {
                            // This runs after onMapReady posts the queue drain, with the same id
                            // and animation flag.
                            addToReadyQueue(new Runnable() {
                                @Override
                                public void run() {
                                    _mapView.moveToObject(geoId, animate);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we resume receiving
        // location updates.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        if(getActivity() != null){
            // onPause clears the menu, so the options menu is rebuilt here to restore the search
            // item.
            getActivity().invalidateOptionsMenu();
        }

        // Pairs with BusProvider.unregister in onPause, so footfall events arrive only while the
        // fragment is resumed.
        BusProvider.register(this);
    }

    /**
     * Does nothing until the map has loaded. Unlike moveToObject, calls made earlier are dropped
     * rather than queued.
     */
    public void selectObject(final int geoId, final boolean animate) {
        if (deepMapLoaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    selectedVenue = DeepMapVenueFactory.getVenue(geoId, null, null);
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isMapLoaded()) {
                                _mapView.selectObject(geoId, animate);
                            } else {
                                addToReadyQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        _mapView.selectObject(geoId, animate);
                                    }
                                });
                            }
                        }
                    });
                }
            }).start();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deep_map, container, false);
    }

    /**
     * The listener receives every request to switch between deepMap and gmap modes. Several paths
     * call it without a null check.
     */
    public void setSwitchListener(final DeepMapSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    /**
     * Must run before any of the view helpers are used. mapChangerHolder is looked up in the
     * activity, not in this fragment's view, and may be null; showMapChanger checks for that.
     */
    private void initDeepMapViews(View view) {
        txtCategory = (TextView) view.findViewById(R.id.txt_category);
        txtName = (TextView) view.findViewById(R.id.txt_name);
        txtSubtitle = (TextView) view.findViewById(R.id.txt_subtitle);
        floorSelector = (FloorSelector) view.findViewById(R.id.deep_map_selector);
        roomInfoHolder = view.findViewById(R.id.bottom_bar);
        stepByStepHolder = (FrameLayout) view.findViewById(R.id.fl_step_by_step);
        mapChangerHolder = getActivity().findViewById(R.id.rel_top_bar);
        navigationTopBar = view.findViewById(R.id.navigation_top_bar);
        imgCompass = view.findViewById(R.id.img_compass);
        imgFindMe = view.findViewById(R.id.img_find_me);
        imgBottomStart = (ImageView) view.findViewById(R.id.img_bottom_bar_start);
        imgBottomIcon = (ImageView) view.findViewById(R.id.img_bottom_bar_icon);
        btnCenter = view.findViewById(R.id.txt_center);
        // Container that initMapView adds the map view to.
        localLinearLayout = (FrameLayout) view.findViewById(R.id.deepmap_layout);
    }

    private FrameLayout localLinearLayout;

    /**
     * Set when find me is tapped; shouldCheckBounds compares against it with a 10 second window.
     */
    private long lastFindMeTime;
    private DeepMapSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search item.
        setHasOptionsMenu(true);
        settings = DeepMapSettings.getInstance();
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5000);        // 5 seconds, in milliseconds
        mLocationRequest.setFastestInterval(1000); // 1 second, in milliseconds

        // Must exist before any map call can be queued; addToReadyQueue ignores work while it is
        // null.
        mapReadyQueue = new LinkedList<>();

        // Read once here; configureBottomBar uses it to show the route start button.
        navigationEnabled = settings.isRoutingEnable();
        // Connecting starts here, and the client is disconnected in onDestroy. The result arrives
        // at onConnected or onConnectionFailed.
        buildGoogleApiClient();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Built on the application context and registered with this fragment for both callback
        // kinds, before connect is called.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * The client must be connected. onConnected calls this, and onResume calls it only after
     * checking isConnected.
     */
    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, mLocationListener);
    }

    /**
     * Every fused location passes through this faker before it is cached or drawn.
     */
    private LocationFaker mLocationFaker = new LocationFaker();

    /**
     * Fused locations carry no floor, so the cached location takes its level from the settings
     * start floor. The marker is redrawn only when isShowUserLocAuto allows it.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            String msg = "Updated Location: " +
                    Double.toString(location.getLatitude()) + "," +
                    Double.toString(location.getLongitude());
            Log.dev(TAG, msg);
            Location fakedLocation = mLocationFaker.fake(location);
            mUsersLastLocation = new LatLngLevel(
                    (float) fakedLocation.getLatitude(),
                    (float) fakedLocation.getLongitude(),
                    settings.getStartFloorLevel());
            if (isShowUserLocAuto()) {
                com.hdm_i.dm.android.mapcore.MapView.Vec3 xy = DeepMapUtils.convertLatLng(mUsersLastLocation, _mapView);
                drawDeepMapLocation(xy);
            }
        }
    };

    /**
     * Kept so that onPause can clear the items added here.
     */
    private Menu mMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        // While the fragment is flagged as in the background, the host's menu is left untouched.
        if (!mInBackground) {
            menu.clear();
            if (!mapMode.equals(MapMode.details)) {
                // mutate() gives this icon its own drawable state, so tinting it does not change
                // other users of the same resource.
                Drawable icon = getResources().getDrawable(R.drawable.ic_btn_search).mutate();

                Theme.tintDrawableWithColor(getActivity().getApplicationContext(), icon, R.color.actionbar_textColor);
                MenuItem item = menu.add(0, MENU_SEARCH_ID, 0, R.string.Search)
                        .setIcon(icon).setOnMenuItemClickListener(
                                new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // The search item opens search centred on the user, then
                                        // asks the listener for deepMap mode.
                                        startSearch(true);
                                        switchListener.onSwitch(new SwitchInfo(MapMode.deepMap));
                                        return true;
                                    }
                                });
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

            }

        }
    }

    /**
     * Public so the host can read it as well; setInBackground writes it.
     */
    public boolean mInBackground = true;

    /**
     * Returns true only for deepNavigation and search, so the host handles back in every other
     * mode.
     */
    @Override
    public boolean onBackPress() {
        boolean handled = true;
        switch (mapMode) {
            case deepNavigation:
                turnOffNavigation();
                break;
            case search:
                turnOffSearch();
                if (deepMapLoaded) {
                    // When the map is loaded, runSwitchTest decides from the current scale whether
                    // to switch to gmap. Otherwise the switch happens at once, keeping the map's
                    // current rotation as the bearing.
                    runSwitchTest();
                } else {
                    SwitchInfo info = new SwitchInfo(MapMode.gmap);
                    info.setBearing(_mapView.getRotateZ());
                    switchListener.onSwitch(info);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Removes the search fragment, restores the map changer, hides the search container and
     * returns to deepMap mode, unless the mode is details.
     */
    private void turnOffSearch() {
        detachSearch();
        hideViewForSearch(false);
        setMapMode(MapMode.deepMap);
    }


    /**
     * Detaches the search from the activity, removing the view.
     */
    private void detachSearch() {
        FragmentManager manager = getChildFragmentManager();
        // Looks up the fragment by the tag that startSearch uses; if none is attached, nothing
        // happens.
        Fragment removal = manager.findFragmentByTag(SEARCH_TAG);
        if (removal != null) {
            manager.beginTransaction().remove(removal).commit();
        }

    }

    /**
     * Starts updates, then seeds the cached location from the last known fix, at the settings
     * start floor, if one exists.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();

        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (mLastLocation != null && settings != null) {
            mUsersLastLocation = new LatLngLevel(
                    (float) mLastLocation.getLatitude(),
                    (float) mLastLocation.getLongitude(),
                    settings.getStartFloorLevel());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDestroyView() {
        // Unregisters the two receivers registered in onViewCreated, so they never outlive the
        // view they update.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startNavigationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startSearchReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure launches the resolution with request code 900. Otherwise the Play
        // services error dialog is shown with code 1001.
        if (connectionResult.hasResolution()) {
            try {
                // Start an intent to allow the user to resolve the problem
                connectionResult.startResolutionForResult(getActivity(), 900);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.e(TAG, "onConnectionFailed", e);
            }
        } else {
            // If no resolution is available, display an error dialog
            // Get the error code
            int errorCode = connectionResult.getErrorCode();
            showErrorDialog(errorCode);
        }

    }

    // Show the error dialog returned by Google Play services.
    private void showErrorDialog(int errorCode) {
        Dialog dialog =
                GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 1001);
        dialog.show();
    }

    /**
     * Floor changes are ignored until the map has loaded. An accepted floor is remembered so
     * onSaveInstanceState and setLevel can restore it.
     */
    @Override
    public void onFloorSelected(final int floor) {
        if (isMapLoaded()) {
            mSavedFloor = floor;
            _mapView.setLevel(floor);
        }
    }

    /**
     * Called by NavigationManager with the route points. The level comes from the first point's z,
     * for example z 21 gives floor((21 - 1) / 10) = 2 and z 1 gives 0. The line is drawn before
     * moveToLine so the id it uses is current. The spinner is hidden even for an empty path.
     */
    @Override
    public void onDrawPath(Vec3[] vec3s) {
        if (vec3s.length > 0) {
            Vec3 start = vec3s[0];
            // Derive the level from the z coordinate of the path's first point
            _mapView.setLevel((int) Math.floor((start.getZ() - 1) / 10));
            drawNextStep(vec3s);
            _mapView.moveToLine(deepMapPathId, true);

        }
        showDeepMapProgress(false);
    }

    @Override
    public void onDestroy() {
        // Releases the map view and clears the reference; later callbacks such as the post in
        // onMapReady check for null.
        if (_mapView != null) {
            _mapView.dispose();
            _mapView = null;
        }
        // Pairs with the connect call in buildGoogleApiClient.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMapMode(MapMode.deepMap);
        initDeepMapViews(view);
        enableCompass();
        configureNavigationViews();
        restoreMaps(savedInstanceState);

        // Without a region from moveToDeepMap, the stored region serial picks one, and
        // out-of-range serials fall back to 0. For example, with 3 regions a serial of 5 gives
        // region 0. An empty list leaves the region null and logs an error.
        if (activeDeepMapRegion == null) {
            List<InterfaceRegion> regionList = settings.getRegionsList();
            long region = MapRegion.getCurrentMapRegionSerial(getActivity());
            if (region >= regionList.size())
                region = 0;
            if (regionList.size() > 0)
                activeDeepMapRegion = regionList.get((int) region);
            else
                Log.e(TAG, "Error in the deepmap settings config");
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startNavigationReceiver,
                new IntentFilter("start_deep_map_navigation"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startSearchReceiver,
                new IntentFilter("start_search"));

        // Clears any old line and marker and sets the button visibility, then attaches the map
        // view and its ready callback.
        resetMapView();
        initMapView();

        // Runs last, so the search flow sees the initialised views and settings.
        shouldOpenSearch();
    }

    private void restoreMaps(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreLastCameraPos(savedInstanceState);
            restoreFloor(savedInstanceState);
        }
    }

    private void restoreFloor(Bundle savedInstanceState) {
        mSavedFloor = savedInstanceState.getInt(STATE_LEVEL, Integer.MIN_VALUE);
    }


    private void restoreLastCameraPos(Bundle savedInstance) {
        // The default is Float.MIN_VALUE, the smallest positive float. A coordinate counts as
        // restored only if it is greater than that, so 0 or a negative value is treated as
        // missing.
        float x = savedInstance.getFloat(STATE_CAMERA_X, Float.MIN_VALUE);
        float y = savedInstance.getFloat(STATE_CAMERA_Y, Float.MIN_VALUE);
        if (x > Float.MIN_VALUE && y > Float.MIN_VALUE) {
            mLastCameraPos = new com.hdm_i.dm.android.mapcore.MapView.Vec2(x, y);
        }
    }

    private void configureNavigationViews() {
        configureBottomBar();
        enableFindMe(true);
    }

    /**
     * Only regions of type OnlyDeepMapRegion get the center button. A click moves, without
     * animation, to the objects that the region lists as its center.
     */
    private void enableCenter() {
        if (activeDeepMapRegion instanceof OnlyDeepMapRegion) {
            btnCenter.setVisibility(View.VISIBLE);
            btnCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long[] center = ((OnlyDeepMapRegion) activeDeepMapRegion).getCenter();
                    _mapView.moveToObjects(center, false);
                }
            });

        }

    }

    /**
     * When find me is disabled in settings, the button keeps whatever visibility the layout gave
     * it.
     */
    private void enableFindMe(boolean newState) {
        int vis = getVisibilityState(newState);
        if (DeepMapSettings.getInstance().isFindMeEnabled())
            imgFindMe.setVisibility(vis);
    }

    private void configureBottomBar() {
        if (navigationEnabled)
            imgBottomStart.setVisibility(View.VISIBLE);

    }

    /**
     * Check if a search should be opened instantly
     */
    private void shouldOpenSearch() {
        Nav nav = getNavFromArgs();
        if (nav != null && nav.getStartSearch()) {
            int geoId = nav.getStartId();
            selectedVenue = DeepMapVenueFactory.getVenue(geoId, null, null);
            startVenueSearch();
        }
    }

    /**
     * Removing the line and the marker does nothing before the map and a marker exist. In details
     * mode the compass and find me buttons are hidden.
     */
    private void resetMapView() {
        deleteMapLine();
        deleteUserMarker();
        boolean state = true;
        if (mapMode.equals(MapMode.details)) {
            state = false;
        }
        showCompassAndFindMe(state);
    }

    private void enableCompass() {
        // The compass starts hidden; showCompassAndFindMe shows it only when the
        // CONFIG_enable_compass flag is on.
        imgCompass.setVisibility(View.GONE);
    }

    /**
     * With the compass enabled, only the compass follows newState and find me is left as it is.
     * Otherwise the compass stays hidden and find me follows newState.
     */
    private void showCompassAndFindMe(boolean newState) {
        int vis = getVisibilityState(newState);

        if (Settings.getBoolean("CONFIG_enable_compass", false))
            imgCompass.setVisibility(vis);
        else {
            imgCompass.setVisibility(View.GONE);
            enableFindMe(newState);
        }
    }

    protected void initMapView() {
        if (_mapView == null || mapNotAttachedToThis()) {
            _mapView = MapView.getInstance(MapMode.deepMap);
            if (localLinearLayout != null)
                localLinearLayout.addView(_mapView);
            // The ready callback is what sets deepMapLoaded and drains the queue, so nothing is
            // drawn before it fires.
            _mapView.setReadyDelegate(new OriginalMapView.ReadyDelegate() {
                @Override
                public void onReady() {
                    onMapReady();
                }
            });
        }
    }

    private boolean mapNotAttachedToThis() {
        if (_mapView == null)
            return true;

        return true;
    }

    /**
     * True when the GPS provider is off. The routing, search and find me flows use it to decide
     * whether to show the dialog.
     */
    private boolean shouldShowGPSDialog() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Close retries navigationRunable only if GPS has been enabled in the meantime. Enable opens
     * the system location settings with request code 5, and onActivityResult handles the return.
     */
    private void showNoGPSDialog() {
        String message = Settings.getString("SEMANTICS_no_gps_error_message", R.string.no_gps);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(message)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!shouldShowGPSDialog())
                            navigationRunable.run();
                    }
                }).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 5);

                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reruns the pending action whatever the result code; that action checks the location
        // again itself.
        if (requestCode == 5 && navigationRunable != null) {
            navigationRunable.run();
        }
    }

    /**
     * Called from onMapReady, so these buttons do nothing until the map is ready. The room bar
     * posts a Venue built from the selected venue's serial. The compass button resets tilt and
     * rotation.
     */
    private void initOnClickListeners() {
        roomInfoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long venueSerial = selectedVenue.getSerial();

                Venue venue = new Venue(venueSerial);
                ReplaceInfoUtil.post(venue);
            }
        });
        imgBottomStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVenueSearch();
            }
        });
        imgCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMapLoaded()) {
                    _mapView.setRotateYBottom(0);
                    _mapView.setRotateZ(0, true);
                }
            }
        });

        imgFindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastFindMeTime = System.currentTimeMillis();
                findMeDeepMaps();
            }
        });
        navigationTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffNavigation();
            }
        });
    }

    /**
     * Last known user position from fused location, beacon footfall or getUserLatLng.
     * getUserLatLng falls back to it when beacons give nothing.
     */
    private LatLngLevel mUsersLastLocation;

    private boolean isMapLoaded() {
        return deepMapLoaded;
    }

    /**
     * The action is stored in navigationRunable so the GPS dialog and the settings screen can
     * retry it. Inside a routable area, routing runs from DeepMapGeoVenue.ID to the venue.
     * Otherwise the search opens around the venue.
     */
    private void startVenueSearch() {
        navigationRunable = new Runnable() {
            @Override
            public void run() {
                if (insideCampus()) {
                    new InitRoutingTask(DeepMapGeoVenue.ID, selectedVenue.getGeoId()).execute();
                } else {
                    startSearch(false);
                }
            }
        };
        if (shouldShowGPSDialog()) {
            showNoGPSDialog();
        } else
            navigationRunable.run();
    }

    /**
     * With shouldMoveToUser, only a flag is passed. Otherwise the selected venue's point and geo
     * id go to the search as the target, so a venue must be set. The fragment is added under
     * SEARCH_TAG so detachSearch can find it.
     */
    private void startSearch(boolean shouldMoveToUser) {
        setMapMode(MapMode.search);
        Fragment search = new DeepMapSearch();
        Bundle b = new Bundle();
        if (shouldMoveToUser)
            b.putBoolean("move_to_search", true);
        else {
            b.putFloat("POINT_X", selectedVenue.getPoint().getX());
            b.putFloat("POINT_Y", selectedVenue.getPoint().getY());
            b.putLong("end_id", selectedVenue.getGeoId());
        }
        search.setArguments(b);
        getChildFragmentManager().beginTransaction().replace(R.id.fl_search, search, SEARCH_TAG).commit();
        hideViewForSearch(true);
    }

    private static final String SEARCH_TAG = "searchtag";

    private void hideViewForSearch(boolean b) {
        showMapChanger(!b);
        showSearch(b);

    }

    private void showSearch(boolean newState) {
        int vis = getVisibilityState(newState);
        getView().findViewById(R.id.fl_search).setVisibility(vis);
    }

    private void showMapChanger(boolean b) {
        if (mapChangerHolder != null) {
            int vis = getVisibilityState(b);
            mapChangerHolder.setVisibility(vis);
        }
    }

    /**
     * Maps true to VISIBLE and false to GONE, never INVISIBLE.
     */
    private int getVisibilityState(boolean newState) {
        int vis = View.GONE;
        if (newState)
            vis = View.VISIBLE;
        return vis;
    }

    /**
     * Stores itself as navigationRunable for retry, and is queued whole if the map is not loaded.
     * Latitude Float.MAX_VALUE is the no-fix value from getUserLatLng and shows a toast. A failed
     * conversion with GPS off shows the dialog. A failed conversion, or a position outside every
     * region, shows the off-map alert. Otherwise the marker is drawn and the camera animates to
     * it.
     */
    private void findMeDeepMaps() {
        navigationRunable = new Runnable() {
            @Override
            public void run() {
                findMeDeepMaps();
            }
        };
        if (deepMapLoaded) {
            LatLngLevel location = getUserLatLng();
            if (location == null && shouldShowGPSDialog()) {
                showNoGPSDialog();
            } else if (location.latitude == Float.MAX_VALUE) {
                Toast.makeText(getActivity(), R.string.error_deep_maps_no_gps, Toast.LENGTH_SHORT).show();
            } else {
                com.hdm_i.dm.android.mapcore.MapView.Vec3 xy = DeepMapUtils.convertLatLng(location, _mapView);
                if (xy == null && shouldShowGPSDialog()) {
                    showNoGPSDialog();
                } else if (xy == null || !isInADeepMapRegion(location)) {
                    ViewUtil.displayAlertMsgOnUI(Settings.getString("CONFIG_deep_maps_user_off_map",
                            R.string.deep_map_user_off_map));
                } else {
                    drawDeepMapLocation(xy);
                    moveDeepMapTo(xy, true);
                }
            }
        } else {
            addToReadyQueue(navigationRunable);
        }
    }

    /**
     * With no regions configured, every location counts as inside.
     */
    private boolean isInADeepMapRegion(LatLngLevel location) {
        List<InterfaceRegion> regions = DeepMapSettings.getInstance().getRegionsList();
        if (regions.size() > 0) {
            for (int i = 0; i < regions.size(); i++) {
                if (regions.get(i).isInRegion(location.getLatLng())) {
                    return true;
                }
            }
        } else
            return true;
        return false;
    }

    /**
     * Work queued here runs in order after onMapReady; nothing removes entries except the drain.
     */
    private void addToReadyQueue(Runnable b) {
        if (mapReadyQueue != null)
            mapReadyQueue.add(b);
    }

    private void moveDeepMapWithScale(com.hdm_i.dm.android.mapcore.MapView.Vec2 xy, float scale) {
        moveDeepMapWithScale(xy, scale, false);
    }

    private void moveDeepMapTo(com.hdm_i.dm.android.mapcore.MapView.Vec3 region) {
        moveDeepMapTo(region, true);
    }

    /**
     * Moves the camera to a map coordinate; callers must make sure the map view exists.
     */
    private void moveDeepMapTo(com.hdm_i.dm.android.mapcore.MapView.Vec3 point, boolean animate) {
        _mapView.moveToPosition(point, animate);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map state and floor are saved only while a map view exists. The floor comes back
        // through restoreFloor as STATE_LEVEL.
        if (_mapView != null) {
            outState.putParcelable(STATE_MAP, _mapView.getState());
            outState.putInt(STATE_LEVEL, mSavedFloor);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when switching into the indoor map. With a camera position, its longitude and
     * latitude become the map's x and y, the region supplies the scale, and the bearing turns into
     * radians, for example 90 degrees gives about 1.571. Without one, the map goes to scale 5 or
     * to the region's center objects. Either action runs at once if loaded, or is queued.
     */
    public void moveToDeepMap(CameraPosition pos, InterfaceRegion newRegion) {
        activeDeepMapRegion = newRegion;
        if (pos != null) {
            final com.hdm_i.dm.android.mapcore.MapView.Vec2 xy =
                    DeepMapUtils.transformFromWGS84(new com.hdm_i.dm.android.mapcore.MapView.Vec2((float) pos.target.longitude,
                            (float) pos.target.latitude));
            float regionLevel = activeDeepMapRegion.zoomInLevel(InterfaceRegion.MapType.deep_map);
            final float level = regionLevel;
            // Makes the camera callback skip the change this move causes, so runSwitchTest does
            // not send the user straight back to gmap.
            skipNextDeepMap = true;
            final float radians = (float) Math.toRadians(pos.bearing);

            if (deepMapLoaded) {
                moveDeepMapWithScale(xy, level);
                _mapView.setRotateZ(radians);
                rotateCompass(radians);
            } else {
                Runnable b = new Runnable() {
                    @Override
                    public void run() {
                        moveDeepMapWithScale(xy, level);
                        _mapView.setRotateZ(radians);
                        rotateCompass(radians);
                    }
                };
                addToReadyQueue(b);
            }

        } else {
            Runnable b = new Runnable() {
                @Override
                public void run() {
                    _mapView.moveToScale(5, false);
                }
            };
            if (newRegion instanceof OnlyDeepMapRegion) {
                final OnlyDeepMapRegion dmRegion = ((OnlyDeepMapRegion) newRegion);
                b = new Runnable() {
                    @Override
                    public void run() {
                        _mapView.moveToObjects(dmRegion.getCenter(), false);
                    }
                };
            }
            if (deepMapLoaded)
                b.run();
            else
                addToReadyQueue(b);

        }
        // Runs last, so the center button reflects the region just set.
        enableCenter();
    }

    private void moveDeepMapWithScale(com.hdm_i.dm.android.mapcore.MapView.Vec2 xy, float level, boolean animate) {
        _mapView.moveToPositionAtScale(xy, level, animate);
    }

    /**
     * Reverses what initRouting turned on: the route line, the hidden action bar, the navigation
     * views and the keep-screen-on flag. The mode is set directly, not through setMapMode.
     */
    private void turnOffNavigation() {
        deleteMapLine();
        showActionBar(true);
        hideViewForNavigation(false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mapMode = MapMode.deepMap;
    }

    /**
     * getUserLatLng never returns null here; with no fix it returns the Float.MAX_VALUE position,
     * and the venue decides whether that is routable.
     */
    private boolean insideCampus() {
        LatLng userLoc = getUserLatLng().getLatLng();
        return selectedVenue.isRoutable(userLoc);
    }

    private float mLastScale;

    /**
     * Detects a two-finger vertical drag as a tilt gesture when the map is loaded and user tilt is
     * enabled. For example, fingers starting at y 800 and 820 and moving to 760 and 780 both moved
     * up by 40, stayed 20 px apart and barely moved sideways, so the map tilts. Returning true
     * consumes the event; false lets the map pan and zoom as usual.
     */
    private synchronized boolean handleTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() == 2 && isMapLoaded() && settings.isEnableUserTilt()) {
            int action = ev.getActionMasked();

            switch (action) {

                case (MotionEvent.ACTION_MOVE): {
                    float x1 = ev.getX(1);
                    float x = ev.getX(0);
                    float y = ev.getY(0);
                    float y1 = ev.getY(1);
                    float lastDistance = (y - y1);
                    float independentChangeInY0 = startY0 - y;
                    float independentChangeInY1 = startY1 - y1;
                    boolean inTheTrueMoveTilt = false;
                    // Both fingers must move the same way vertically. A finger counts as up when
                    // its change is positive, and two zero changes count as moving together.
                    if (independentChangeInY0 > 0) {
                        if (independentChangeInY1 > 0)
                            inTheTrueMoveTilt = true;
                    } else {
                        if (independentChangeInY1 <= 0)
                            inTheTrueMoveTilt = true;
                    }
                    // Each finger may drift at most 200 px sideways from where it went down, and
                    // the fingers must stay within 200 px of each other vertically.
                    final float xPaddingForUserTilt = 200;
                    final float yPaddingForUserTilt = 200;
                    boolean x0InRange = Math.abs(startX0 - x) < xPaddingForUserTilt;
                    boolean x1InRange = Math.abs(startX1 - x1) < xPaddingForUserTilt;
                    boolean yInRange = Math.abs(lastDistance) < yPaddingForUserTilt;
                    if (x0InRange && x1InRange && yInRange && inTheTrueMoveTilt) {
                        currentTouchPosition = ev.getY(1);
                        shouldRotate();
                        return true;
                    }


                    break;
                }

                // Records where both fingers landed; the move checks measure from here, and
                // shouldRotate needs startingTouchPosition to be set.
                case (MotionEvent.ACTION_POINTER_DOWN): {
                    startingTouchPosition = ev.getY(1);
                    startX0 = ev.getX(0);
                    startX1 = ev.getX(1);
                    startY0 = ev.getY(0);
                    startY1 = ev.getY(1);
                    break;
                }
            }
        }
        return false;
    }

    private float startX0, startX1, startY1, startY0;

    /**
     * After each tilt step, the start becomes the current position, so the next move adds only the
     * new distance, not the whole drag again.
     */
    private boolean shouldRotate() {
        if (startingTouchPosition >= 0 && isMapLoaded()) {
            tiltMap();
            startingTouchPosition = currentTouchPosition;
            return true;
        }
        return false;
    }

    /**
     * Tilt in degrees, kept within 0 to 54 by tiltMap and converted to radians only in runMapTilt.
     */
    private volatile float tilt = 0;

    /**
     * A drag across half the view height gives 54 degrees. For example, with a height of 1000 the
     * half is 500, and a 50 px upward move adds 0.1 × 54 = 5.4 degrees. The height is halved in
     * integer arithmetic before the division, and the result is clamped to the 0 to 54 range.
     */
    private void tiltMap() {
        float yDelta = startingTouchPosition - currentTouchPosition;

        float screenLength = _mapView.getHeight() / 2;
        float deltaIndependentOfSize = yDelta / screenLength;
        float increasedTilt = deltaIndependentOfSize * 54;
        tilt += increasedTilt;
        if (tilt > 54) {
            tilt = 54;
        }
        if (tilt < 0)
            tilt = 0;
        runMapTilt();


    }

    /**
     * Applies the same tilt to the top and bottom rotation; the bottom call passes false.
     */
    private void runMapTilt() {
        _mapView.setRotateYTop(toRadians(tilt));
        _mapView.setRotateYBottom(toRadians(tilt), false);
    }

    /**
     * Removes the marker and line, drops keep-screen-on, and stores the camera target and scale
     * while the map view still exists.
     */
    @Override
    public void onStop() {
        deleteUserMarker();
        deleteMapLine();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (_mapView != null) {
            mLastCameraPos = _mapView.getCamera().getTarget().getXY();
            mLastScale = _mapView.getScale();
        }
        super.onStop();
    }

    protected void stopLocationUpdates() {
        // Skipped when the client never connected, since updates are only requested on a connected
        // client.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, mLocationListener);
        }
    }

    @Override
    public void onPause() {
        // Clears the items added in onCreateOptionsMenu; onResume invalidates the menu to rebuild
        // them.
        if (mMenu != null) {
            mMenu.clear();
            mMenu = null;
        }

        stopLocationUpdates();
        BusProvider.unregister(this);
        super.onPause();
    }


    /**
     * Shows the deep map processing spinner
     *
     * @param show Whether progress should be shown.
     */
    private void showDeepMapProgress(boolean show) {
        // Does nothing once the view is gone, so late callbacks such as onDrawPath and the routing
        // task cannot touch a destroyed layout.
        if (getView() != null) {
            View progressbar = getView().findViewById(R.id.pb_loading);
            if (show)
                progressbar.setVisibility(View.VISIBLE);
            else
                progressbar.setVisibility(View.GONE);
        }

    }

    /**
     * The main deep map loader
     *
     * @param show Whether the loader is showing
     */
    private void showDeepMapLoader(boolean show) {
        // Same null view guard as the progress spinner; onMapReady hides this full loader when the
        // map is ready.
        if (getView() != null) {
            View progressbar = getView().findViewById(R.id.lo_full_loader);
            if (show)
                progressbar.setVisibility(View.VISIBLE);
            else
                progressbar.setVisibility(View.GONE);
        }

    }


    /**
     * Ignored if the view is already gone. The loaded flag is set first, so calls made from here
     * on run directly. The routing task with no ids only initialises the router. The level and the
     * queue drain are posted to run after the current frame, and they check the map view again
     * because onDestroy may have cleared it.
     */
    protected void onMapReady() {
        if (getView() != null) {
            deepMapLoaded = true;
            floorSelector.addObserver(this);
            initOnClickListeners();
            showDeepMapLoader(false);
            setTapDelegate();
            setCameraDelegate();
            setTwoFingerTilt();
            setDefaultTilt();
            _mapView.setPanEnabled(true);
            new InitRoutingTask().execute();
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (_mapView != null) {
                        setLevel();
                        runningTasksWaitingForDeepMaps();

                    }
                }
            });
        }
    }

    /**
     * Uses the saved or selected floor if there is one, otherwise the start floor from settings,
     * and always moves the floor selector to match.
     */
    private void setLevel() {
        if (mSavedFloor > Integer.MIN_VALUE) {
            _mapView.setLevel(mSavedFloor);
            floorSelector.setSelectedFloor(mSavedFloor);
        } else {
            int startLevel = settings.getStartFloorLevel();
            _mapView.setLevel(startLevel);
            floorSelector.setSelectedFloor(startLevel);
        }
    }

    private void setTwoFingerTilt() {
        _mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouchEvent(event);
            }
        });
    }

    /**
     * Sets the starting tilt from settings, in degrees, before any user tilt gesture changes it.
     */
    private void setDefaultTilt() {
        tilt = settings.getDefaultTilt();
        runMapTilt();
    }

    /**
     * The size is rechecked on each pass, so a runnable that queues more work during the drain
     * also runs in this loop.
     */
    private void runningTasksWaitingForDeepMaps() {
        while (mapReadyQueue.size() > 0)
            mapReadyQueue.pop().run();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Needs a live view. It enters deepNavigation, hides the room bar, shows the navigation views,
     * keeps the screen on and hides the action bar, then calculates the route in the background.
     */
    private void initRouting(final long startId, final long endId) {
        if (getView() != null) {
            setMapMode(MapMode.deepNavigation);

            showRoomInfo(false);
            hideViewForNavigation(true);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showActionBar(false);
            calculateRoute(startId, endId);
        }

    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar and a view_padding view,
     * which is shown or hidden together with the bar.
     */
    private void showActionBar(boolean shouldShow) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (shouldShow) {
            actionBar.show();
            getActivity().findViewById(R.id.view_padding).setVisibility(View.VISIBLE);
        } else {
            actionBar.hide();
            getActivity().findViewById(R.id.view_padding).setVisibility(View.GONE);
        }
    }

    /**
     * In navigation, the top bar and step view appear and the map buttons, map changer and find me
     * are hidden; false reverses each one.
     */
    private void hideViewForNavigation(boolean hide) {
        showMapButtons(!hide);
        showStepView(hide);
        showMapChanger(!hide);
        enableFindMe(!hide);

        int visibility = View.GONE;
        if (hide)
            visibility = View.VISIBLE;
        navigationTopBar.setVisibility(visibility);
    }

    private void showMapButtons(boolean show) {

        btnCenter.setVisibility(ViewUtil.getVisibility(show));
        floorSelector.setVisibility(ViewUtil.getVisibility(show));
    }

    protected View navigationTopBar;
    protected View roomInfoHolder;

    private void showStepView(boolean status) {
        int num = View.GONE;
        if (status) {
            num = View.VISIBLE;
        }
        stepByStepHolder.setVisibility(num);
    }

    /**
     * The start venue is looked up off the UI thread, using the user's position as a hint. Back on
     * the UI thread, a valid venue creates a NavigationManager that calls back onDrawPath,
     * replaces the step views and requests the first step. An invalid venue hides the spinner and
     * shows a toast.
     */
    private void calculateRoute(final long startId, final long endId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final DeepVenue venue = DeepMapVenueFactory.getVenue(startId, null, getUserLatLng().getLatLng());
                if (getView() != null)
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (venue.isValid()) {
                                navigationManager = new NavigationManager(venue, endId, DeepMap_F.this, _mapView.getScene(), getActivity());
                                stepByStepHolder.removeAllViews();
                                navigationManager.getNextStep();
                                stepByStepHolder.addView(navigationManager.getNavigationView());
                            } else {
                                showDeepMapProgress(false);
                                Toast.makeText(getActivity(), R.string.deep_map_invalid_start, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            }
        }).start();

    }

    private void drawNextStep(com.hdm_i.dm.android.mapcore.MapView.Vec3[] vec3s) {
        // Removes the previous route line first, so only one line is on the map. The new line is
        // created on the current level and its id is kept for moveToLine and deleteMapLine.
        deleteMapLine();
        //noinspection ConstantConditions
        deepMapPathId = _mapView.createLine(_mapView.getLevel(), 201, 0, vec3s);
    }

    /**
     * Does nothing with no line or before the map is loaded, and resets the id so a second call is
     * harmless.
     */
    private void deleteMapLine() {
        if (deepMapPathId != -1 && isMapLoaded()) {
            _mapView.deleteLine(deepMapPathId);
            deepMapPathId = -1;
        }
    }

    /**
     * A null mode is replaced. Once the mode is details, it never changes through this method.
     */
    private void setMapMode(MapMode navigation) {
        if (mapMode == null || !mapMode.equals(MapMode.details))
            mapMode = navigation;
    }

    /**
     * With two ids it initialises routing and then starts navigation between them. With no ids it
     * only initialises the router. Any other count leaves both ids at -1.
     */
    private class InitRoutingTask extends AsyncTask<Long, Integer, Integer> {

        long startId = -1, endId = -1;
        /**
         * Resolved when the task is constructed on the calling thread, so the map view must exist
         * when the task is created.
         */
        String dataPath = _mapView.getAssetsManager().getResourcePath("rawdata.sqlite3");

        public InitRoutingTask(Long... params) {
            if (params.length == 2) {
                startId = params[0];
                endId = params[1];
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without both ids the task only initialises the router
            if (endId > 0 && startId > 0)
                showDeepMapProgress(true);
        }


        @Override
        protected Integer doInBackground(Long... params) {
            Activity activity = getActivity();
            // The router is initialised at most once per fragment, using the external cache
            // directory if there is one and the internal cache otherwise.
            if (!routingReady && activity != null) {
                File cacheDir = activity.getExternalCacheDir();
                if (cacheDir == null) cacheDir = activity.getCacheDir();
                String cacheDirStr = cacheDir.getAbsolutePath();
                Router.Init(dataPath, cacheDirStr);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Marks routing ready whatever happened in the background step, then starts navigation
            // only when both ids are positive; otherwise it hides the spinner.
            routingReady = true;
            if (endId > 0 && startId > 0)
                initRouting(startId, endId);
            else
                showDeepMapProgress(false);
        }
    }

    private void setCameraDelegate() {
        // The first change after moveToDeepMap is skipped. Every other change syncs the floor
        // selector and compass and checks whether to switch to gmap.
        _mapView.setCameraDelegate(new CameraDelegate() {
            @Override
            public void onCameraChanged() {
                if (skipNextDeepMap)
                    skipNextDeepMap = false;
                else {
                    com.hdm_i.dm.android.mapcore.MapView.Vec2 cameraLocation = _mapView.getCamera().getTarget().getXY();
                    Log.d(TAG, "Deep map location = " + cameraLocation.toString());

                    floorSelector.setSelectedFloor(_mapView.getLevel());
                    rotateCompass();
                    runSwitchTest();
                }
            }
        });
    }

    /**
     * True when the region allows switching and find me was tapped less than 10 seconds ago, for
     * example 3 seconds ago.
     */
    private boolean shouldCheckBounds() {
        return activeDeepMapRegion.canSwitch() && (System.currentTimeMillis() - lastFindMeTime) < 10000L;
    }

    /**
     * Only in deepMap mode, and only when the region says the current scale calls for it, the
     * camera target is converted to WGS84 and handed to gmap with the region's zoom-out level and
     * the current bearing.
     */
    private void runSwitchTest() {
        float scale = _mapView.getScale();
        if (mapMode.equals(MapMode.deepMap) && activeDeepMapRegion.shouldSwitch(InterfaceRegion.MapType.deep_map, scale, null)) {
            com.hdm_i.dm.android.mapcore.MapView.Vec2 cameraLocation = _mapView.getCamera().getTarget().getXY();
            LatLng latLng = DeepMapUtils.transformToWGS84(cameraLocation);
            if (switchListener != null) {
                SwitchInfo info = new SwitchInfo(latLng, activeDeepMapRegion.zoomOutLevel(InterfaceRegion.MapType.gmap), MapMode.gmap);
                info.setBearing(_mapView.getRotateZ());
                switchListener.onSwitch(info);
            }
        }
    }

    /**
     * The compass turns opposite to the map, so a map rotation of π/2 shows as -90 degrees. The
     * animation starts and ends at the same angle, and setFillAfter keeps that angle once it ends.
     */
    protected void rotateCompass(float angleRadians) {
        if (getView() != null && isMapLoaded()) {
            RotateAnimation rotate = new RotateAnimation((float) Math.toDegrees(angleRadians) * -1,
                    (float) Math.toDegrees(angleRadians) * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
            rotate.setFillAfter(true);
            imgCompass = getView().findViewById(R.id.img_compass);
            imgCompass.startAnimation(rotate);
        }
    }

    protected void rotateCompass() {

        rotateCompass(_mapView.getRotateZ());
    }

    private void setTapDelegate() {
        // Every tap hides the room bar. Outside navigation and details, the first visible id is
        // selected, and its point is taken from the matching index in ids_all, or index 0 if it is
        // not found. The venue is fetched off the UI thread; a valid one fills the info bar and is
        // selected, and is moved to unless config turns that off.
        com.hdm_i.dm.android.mapcore.MapView.TapDelegate tapDelegate = new com.hdm_i.dm.android.mapcore.MapView.TapDelegate() {

            @Override
            public void onSingleTap(long[] ids_all, long[] ids_vis, Vec3[] pts) {
                showRoomInfo(false);
                if (!(mapMode.equals(MapMode.deepNavigation) || mapMode.equals(MapMode.details))) {
                    if (ids_vis.length > 0) {
                        final long id = ids_vis[0];
                        int selIdx = 0;
                        for (int ind = 0; ind < ids_all.length; ind++) {
                            if (ids_all[ind] == id) {
                                selIdx = ind;
                                break;
                            }
                        }
                        final com.hdm_i.dm.android.mapcore.MapView.Vec3 pt = pts[selIdx];
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                selectedVenue = DeepMapVenueFactory.getVenue(id, pt, null);
                                if (selectedVenue.isValid() && getView() != null) {
                                    getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRoomInfo(true);
                                            selectRoom();
                                            selectObject((int) id, false);
                                            if (Settings.getBoolean("CONFIG_deep_maps_select_move_to_object", true)) {
                                                moveToObject((int) id, true);
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                }
            }

        };
        _mapView.setTapDelegate(tapDelegate);
    }

    /**
     * Deletes the old marker first, so at most one user marker is tracked in userMarkerId.
     */
    private void drawDeepMapLocation(final com.hdm_i.dm.android.mapcore.MapView.Vec3 location) {
        if (_mapView != null && isMapLoaded()) {
            deleteUserMarker();
            createUserMarker(location);
        }
    }

    /**
     * Posted to the UI thread because the fused location and bus callbacks also draw the marker.
     * The spotlight alpha falls as the accuracy radius grows. For example, a radius of 7 gives 0.6
     * + 0.2 × (1 - 7 / 200) = 0.793, and a radius of 200 gives 0.6.
     */
    private void createUserMarker(final com.hdm_i.dm.android.mapcore.MapView.Vec3 location) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (location != null) {
                    Point pt[] = new Point[1];
                    pt[0] = new Point(_mapView.getLevel(),
                            Settings.getInt("CONFIG_deepmap_user_icon_type", 103),
                            Settings.getInt("CONFIG_deepmap_user_icon_subtype", 0), location);

                    userMarkerId = _mapView.createPoints(pt);
                    float accuracyRadius = Settings.getFloat("CONFIG_deep_map_location_accuracy", 7);
                    _mapView.setSpotLightColor(0.3f, 0.7f, 0.9f, 0.6f + 0.2f * (1.0f - accuracyRadius / 200.0f));
                    _mapView.setSpotLightParams(accuracyRadius, 5, 5, 0.5f);
                    _mapView.setSpotLightPosition(location);
                }
            }
        });

    }

    /**
     * A no-op when there is no marker; it resets the id so createUserMarker starts fresh.
     */
    private void deleteUserMarker() {
        if (userMarkerId >= 0) {
            _mapView.deletePoints(userMarkerId);
            userMarkerId = -1;
        }
    }

    /**
     * When the beacon feature is on, it picks the best footfall record within the time frame; a 30
     * second frame looks back 30000 ms. A record found here also becomes the cached location. If
     * none is found, the cached location is used. If that is missing too, it returns latitude and
     * longitude Float.MAX_VALUE and shows a message, so callers never receive null.
     */
    private LatLngLevel getUserLatLng() {
        LatLngLevel userXY = null;
        if (BeaconService.isFeatureEnabled()) {
            int timeFrame = settings.getFindMeTimeFrameSec();
            long timeNearBy = (System.currentTimeMillis() - timeFrame * 1000);
            int timeInterval = settings.getFindMeTimeIntervalSec();
            FootFallTracking userXYZ = FootFallTracking.findBest(timeNearBy, timeInterval);
            if (userXYZ != null) {
                userXY = new LatLngLevel((float) userXYZ.getLat(), (float) userXYZ.getLong(), userXYZ.getLevel());
                mUsersLastLocation = userXY;
            }
        } else if (!BeaconService.isUserEnabled() && !mGoogleApiClient.isConnected())
            ViewUtil.displayAlertMsgOnUI(Settings.getString("SEMANTICS_beacon_user_disabled", R.string.deep_map_find_me_beacon_user_disabled));

        if (userXY == null) {
            if (mUsersLastLocation != null)
                userXY = mUsersLastLocation;
        }
        if (userXY == null) {
            userXY = new LatLngLevel(Float.MAX_VALUE, Float.MAX_VALUE, Integer.MAX_VALUE);
            ViewUtil.displayAlertMsgOnUI(Settings.getString("SEMANTICS_deepmaps_find_me_no_records", R.string.deep_map_find_me_no_records));
        }
        return userXY;
    }

    private void showRoomInfo(boolean shouldShow) {
        if (shouldShow)
            roomInfoHolder.setVisibility(View.VISIBLE);
        else
            roomInfoHolder.setVisibility(View.GONE);
    }

    /**
     * Fills the room bar from selectedVenue, which must be set; a null or empty category is shown
     * as "-".
     */
    private void selectRoom() {
        txtName.setText(selectedVenue.getName());
        txtSubtitle.setText(selectedVenue.getSubtitle());
        String category = selectedVenue.getCategory();
        if (TextUtils.isEmpty(category)) {
            category = "-";
        }
        txtCategory.setText(category);
        txtCategory.setText(category);
    }
}
