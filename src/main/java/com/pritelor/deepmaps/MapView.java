package com.pritelor.deepmaps;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.model.Database;

import java.io.File;

/**
 * MapView widget to manage the map database and display
 */
public class MapView extends OriginalMapView {

    /**
     * The Current time set
     */
    private static final long TIME_CURRENT = -1;

    /**
     * Default constructor for derived classes
     *
     * @param context The current context
     */
    public MapView(Context context) {
        super(context);
    }

    /**
     * Returns a map view with its active time updated
     *
     * @return The map view
     */
    private static MapView getInstance() {
        // A fresh view is built on every call; no instance is shared between callers.
        MapView view = new MapView(Controller.getContext());
        // Resolves the current-time marker right after construction.
        view.updateTime();
        return view;
    }

    /**
     * Gets the correctly configured map view instance
     *
     * @param mode The current map mode
     * @return The correctly configured map view instance
     */
    public static MapView getInstance(MapMode mode) {
        MapView mapView = getInstance();

        if (mode == MapMode.details) {
            // Disable panning for details mode
            mapView.setPanEnabled(false);
        } else {
            mapView.setPanEnabled(true);
        }

        return mapView;
    }

    /**
     * Sets the current active time of this map view
     *
     * @param time The current time
     */
    public void setActiveTime(long time) {
        _activeTime = time;
    }

    /**
     * Only the -1 marker is replaced with the current time; an explicit time set through
     * setActiveTime is kept.
     */
    protected void updateTime() {
        // Manage time if necessary
        if (_activeTime == TIME_CURRENT) {
            _activeTime = ObjectMapping.getCurrentTime();
        }
    }

    /**
     * Run the specified runnable when Ready
     */
    public void setReadyDelegateOrRun(final Runnable runnable) {

        // Simple delegate wrapper
        setReadyDelegate(new ReadyDelegate() {
            @Override
            public void onReady() {
                // The runnable runs only when onReady is delivered to this delegate.
                runnable.run();
            }
        });

    }

    /**
     * Checks whether the time map is enabled or not
     *
     * @return True if the time map is enabled in the settings, false otherwise
     */
    private static Boolean isTimeMapEnabled() {
        return Settings.getBoolean("CONFIG_enable_deep_map_time_map", false);
    }

    /**
     * Select and Move to the POI with the specified geoId if available
     *
     * @param geoId The GeoId
     */
    public void moveToAndSelect(final int geoId) {
        // Moves to the object first, then selects it, using the same geo id.
        moveToObject(geoId);
        selectObject(geoId);
    }

    @Override
    public void changeDb() {
        // Load the new DB
        new DataUpdateTask().execute();
    }

    @Override
    protected void uploadRawData(String path, String resourceKey) {
        // Check whether the asset was already uploaded or not
        if (_assetsManager.getResourcePath(resourceKey) == null) {
            // Get the DB and its path
            File oDbFile = Database.getDatabasePathFile(Controller.getContext());
            String oDbPath = oDbFile.getAbsolutePath();
            _assetsManager.uploadResource(resourceKey, oDbPath);
        }
    }
}
