package com.pritelor.deepmaps.factories;

import com.google.android.gms.maps.model.LatLng;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.pritelor.deepmaps.DeepMapGeoVenue;
import com.pritelor.deepmaps.DeepVenue;

/**
 * Builds the DeepVenue for a geo id.
 */
public class DeepMapVenueFactory {

    private DeepMapVenueFactory() {
    }

    /**
     * DeepMapGeoVenue.ID with a position gives the venue standing for that GPS position. Any other
     * id is read from the database; a given map point stays the venue's point only if no row is
     * found.
     *
     * @param geoId  The mapped geo id
     * @param point  The map point, e.g. where the user tapped, or null
     * @param latLng The user's position, or null
     */
    public static DeepVenue getVenue(long geoId, Vec3 point, LatLng latLng) {
        if (geoId == DeepMapGeoVenue.ID && latLng != null) {
            return new DeepMapGeoVenue(latLng);
        }
        if (point != null) {
            return new DeepVenue(geoId, point);
        }
        return new DeepVenue(geoId);
    }
}
