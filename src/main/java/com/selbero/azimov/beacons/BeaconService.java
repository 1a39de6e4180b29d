package com.selbero.azimov.beacons;

import android.location.Location;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Footfall;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FootFallTracking;

/**
 * Indoor positioning from beacons. Each sighting is a footfall: it is kept for "find me", logged
 * for the footfall analytics and announced on the bus with {@link OnNewFootfallTracking}.
 * <p>
 * Stand-in: the beacon scanning (Bluetooth and the beacon SDK) is not part of this build; a
 * scanner reports its sightings through {@link #onBeaconSighted}.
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
     * Posted on the bus for every footfall.
     */
    public static class OnNewFootfallTracking {
        public final FootFallTracking footFallTracking;

        public OnNewFootfallTracking(FootFallTracking footFallTracking) {
            this.footFallTracking = footFallTracking;
        }
    }
}
