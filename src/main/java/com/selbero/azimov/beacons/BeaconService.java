package com.selbero.azimov.beacons;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Footfall;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.pojo.BeaconMessageParser;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqliteDB;

/**
 * Indoor positioning from beacons. Each sighting is a footfall: it is kept for "find me", logged
 * for the footfall analytics and announced on the bus with {@link OnNewFootfallTracking}.
 * <p>
 * Arriving at a beacon runs its arrival actions (schedule db table "beacon"): each one on time
 * posts its message ({@link BeaconMessageParser}).
 * <p>
 * Stand-in: the beacon scanning (Bluetooth and the beacon SDK) is not part of this build; a
 * scanner reports its sightings through {@link #onBeaconSighted} and arrivals through
 * {@link #onBeaconArrival}.
 */
public final class BeaconService {
    public static final String PREF_BEACONS_USER_ENABLED = "pref_beacons_user_enabled";

    private BeaconService() {
    }

    /**
     * True when the event uses beacons and the user allows them.
     */
    public static boolean isFeatureEnabled() {
        return Settings.getBoolean("CONFIG_beacon_enabled", false) && isUserEnabled();
    }

    /**
     * False once the user turned beacons off.
     */
    public static boolean isUserEnabled() {
        return Prefs.getInstance().get(PREF_BEACONS_USER_ENABLED, true);
    }

    /**
     * Records a sighting of the beacon at the given position. Ignored while the feature is off.
     *
     * @param rssi the signal strength, e.g. -65
     */
    public static void onBeaconSighted(double latitude, double longitude, int level, int rssi,
                                       @Nullable String beaconMajor) {
        if (!isFeatureEnabled()) {
            return;
        }
        FootFallTracking footFallTracking = new FootFallTracking(latitude, longitude, level, rssi);
        footFallTracking.save();

        Location location = new Location("beacon");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Footfall.log(String.valueOf(level), location, beaconMajor);

        BusProvider.post(new OnNewFootfallTracking(footFallTracking));
    }

    /**
     * The user came into range of the beacon with this major. Ignored while the feature is off.
     */
    public static void onBeaconArrival(String beaconMajor) {
        if (!isFeatureEnabled() || !SqliteDB.tableExists(Database.getDB(), "beacon")) {
            return;
        }
        Cursor c = Database.getDB().query("SELECT serial, time_start, time_stop, min_dwell_time, message, deeplink_url,"
                + " icon_url, icon_name, fallback_deeplink_url, fallback_message, background_mode, tracking_footfall"
                + " FROM beacon WHERE beacon_major = ? AND action_when = ? ORDER BY serial",
                beaconMajor, BeaconAction.ActionWhen.ON_ARRIVAL.name());
        try {
            while (c.moveToNext()) {
                BeaconAction action = new BeaconAction(c.getLong(0), BeaconAction.ActionWhen.ON_ARRIVAL,
                        DateUtil.datetime_from_utc(c.getString(1)), DateUtil.datetime_from_utc(c.getString(2)),
                        c.getLong(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                        c.getString(8), c.getString(9), c.getInt(10) != 0, true, c.getInt(11) != 0);
                if (action.isOnTime()) {
                    new BeaconMessageParser().createMessage(action);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Posted on the bus for every footfall.
     */
    public static class OnNewFootfallTracking {
        public final FootFallTracking footFallTracking;

        public OnNewFootfallTracking(FootFallTracking footFallTracking) {
            this.footFallTracking = footFallTracking;
        }
    }
}
