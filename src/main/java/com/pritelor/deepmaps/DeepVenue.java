/*
 * Loads a venue record for a map geo id from the local SQLite database and exposes its name,
 * subtitle, category, GPS position and a map-space point. For positive ids the constructor runs
 * VENUE_QUERY and copies the first row into the fields, turning the polygon's bounding-box centre
 * and level into a Vec3. Static helpers build cursor loaders for nearest-venue and name searches,
 * and look up coordinates or the top-level building name for a geo id. Distance checks compare the
 * stored GPS position with another position using Android's Location.distanceBetween.
 */
package com.pritelor.deepmaps;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

/**
 * Represents the mapping between a DeepMapPoint and a location marker
 */
public class DeepVenue {
    protected String name;
    protected LatLng latlng;
    /**
     * Map-space point; replaced by the polygon centre once a row is read, otherwise it keeps
     * whatever the constructor was given.
     */
    protected com.hdm_i.dm.android.mapcore.MapView.Vec3 point;
    private long serial;
    private String category;
    private float x, y;
    private float level;
    /**
     * Set only after every column of the first row was read without an exception; stays false for
     * ids of zero or less and for ids with no matching row.
     */
    private boolean valid = false;
    public static final String VENUE_NAME = "name";
    public static final String SUBTITLE = "subtitle";
    private static final String TAG = DeepVenue.class.toString();
    private String subtitle;
    /**
     * The mapped geo id
     */
    private final long geoId;

    /**
     * Default constructor with id and coordinate provided
     *
     * @param id    The mapped geo id - matches the mapview geo id
     * @param point The deep map point
     */
    public DeepVenue(long id, com.hdm_i.dm.android.mapcore.MapView.Vec3 point) {
        this.geoId = id;
        this.point = point;
        // Ids of zero or less skip the database, leaving name, latlng and the other loaded fields
        // unset and valid false.
        if (id > 0) {
            populateVenueFromId();
        }
    }

    /**
     * Default constructor - uses -1 for x coordinate, y coordinate and level and populates the values from the id.
     *
     * @param id The mapped geo id
     */
    public DeepVenue(long id) {
        this(id, new com.hdm_i.dm.android.mapcore.MapView.Vec3(-1, -1, -1));
    }

    public long getGeoId() {
        return geoId;
    }

    public com.hdm_i.dm.android.mapcore.MapView.Vec3 getPoint() {
        return point;
    }

    private void populateVenueFromId() {
        SqliteDB db = Database.getDB(Controller.getInstance());
        // VENUE_QUERY can return one row per polygon joined to the geo id; populateValues reads
        // only the first.
        Cursor response = db.query(String.format(VENUE_QUERY, geoId));
        populateValues(response);
        response.close();
    }

    /**
     * Sets values based on query response
     *
     * @param response The current response
     */
    private void populateValues(Cursor response) {
        // An empty result leaves all fields untouched and valid false.
        if (response.moveToFirst()) {
            try {
                name = response.getString(response.getColumnIndex(VENUE_NAME));
                subtitle = response.getString(response.getColumnIndex(SUBTITLE));
                category = response.getString(response.getColumnIndex(CATEGORY_NAME));
                double lat = response.getDouble(response.getColumnIndex(LAT));
                double lng = response.getDouble(response.getColumnIndex(LNG));
                serial = response.getLong(response.getColumnIndex(SERIAL));
                x = response.getFloat(response.getColumnIndex(X));
                y = response.getFloat(response.getColumnIndex(Y));
                level = response.getFloat(response.getColumnIndex(LEVEL));
                latlng = new LatLng(lat, lng);
                // Must run after x, y and level are read, since createDeepMapPoint builds the
                // point from them.
                createDeepMapPoint();
                valid = true;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                valid = false;
            }
        }
    }

    public long getSerial() {
        return serial;
    }

    private void createDeepMapPoint() {
        com.hdm_i.dm.android.mapcore.MapView.Vec2 convertedPoint = new com.hdm_i.dm.android.mapcore.MapView.Vec2(x, y);
        // The z value is the stored level scaled by ten, so level 2 becomes z 20.0; x and y are
        // used as they are.
        com.hdm_i.dm.android.mapcore.MapView.Vec3 finalPoint = new com.hdm_i.dm.android.mapcore.MapView.Vec3(convertedPoint, level * 10.0f);
        this.point = finalPoint;
    }

    public float getLevel() {
        return level;
    }

    /**
     * x and y are the centres of the polygon's bounding box, e.g. a_minX 10 and a_maxX 30 give x
     * 20; the category comes from a left join, so a venue without one still matches with a null
     * category, while the inner joins drop venues without a geo mapping or polygon.
     */
    private static final String VENUE_QUERY = "SELECT v1.name,v1.subtitle,venue_category.name as category,v1.gps_lat,v1.gps_long, (SELECT COUNT(*) FROM venue as v2 where v2.parent_ref= v1.serial) as children,v1.serial, (polygons.a_minX+polygons.a_maxX) / 2 AS x, (polygons.a_minY+polygons.a_maxY) / 2 AS y,polygons.level FROM venue as v1 LEFT JOIN venue_category ON venue_category.serial=v1.venue_category_ref INNER JOIN geo_mapping ON geo_mapping.legacy_id=v1.original_serial INNER JOIN polygons ON  polygons.geo_id = geo_mapping.geo_id  WHERE geo_mapping.geo_id = %s";
    private static final String LAT = "gps_lat";
    private static final String LNG = "gps_long";
    private static final String CATEGORY_NAME = "category";
    private static final String SERIAL = "serial";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String LEVEL = "level";

    /**
     * Parameters bind in the order latMin, latMax, lonMin, lonMax, then the target latitude and
     * longitude; only top-level venues (parent_ref 0) inside the box are returned, sorted by
     * latitude gap first and by longitude gap only as a tie-breaker.
     */
    private static final String SEARCH_QUERY = "SELECT serial , geo_id FROM venue " +
            "INNER JOIN geo_mapping " +
            "ON geo_mapping.legacy_id=venue.original_serial " +
            "WHERE ? <= gps_lat " +
            "AND gps_lat <= ? " +
            "AND ? <= gps_long " +
            "AND gps_long <= ? " +
            "AND parent_ref = 0 " +
            "ORDER BY abs(gps_lat - ?) ASC, abs(gps_long - (?))";

    /**
     * serial is aliased to _id because Android cursor adapters need a column of that name; the
     * search text is bound as is, so any LIKE wildcards must be in the caller's string.
     */
    private static final String BACKUP_QUERY = "SELECT serial as _id , name , subtitle FROM venue WHERE name LIKE ? ORDER BY serial";

    /**
     * Restricted to parent_ref 0, so the name returned is that of the top-level venue mapped to
     * the geo id.
     */
    private static final String BUILDING_NAME_QUERY = "SELECT name FROM venue JOIN geo_mapping ON original_serial = legacy_id WHERE parent_ref = 0 and geo_id = %s";

    public boolean isValid() {
        return valid;
    }

    public String getName() {
        return name;
    }

    public String getBuildingName() {
        SqliteDB db = Database.getDB(Controller.getInstance());
        Cursor response = db.query(String.format(BUILDING_NAME_QUERY, geoId));
        String name = parseBuildingName(response);
        response.close();
        return name;
    }

    /**
     * Parses the VENUE_NAME of a building
     *
     * @param response The current response
     * @return The building name
     */
    private String parseBuildingName(Cursor response) {
        // With no matching row the localized not-found string is returned instead of null.
        return response.moveToFirst() ?
                response.getString(response.getColumnIndex(VENUE_NAME))
                : Controller.getInstance().getString(R.string.building_name_not_found);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCategory() {
        return category;
    }

    public static SqlCursorLoader searchVenues(Context ctx, int round, String query, float geoLatMin, float geoLatMax, float geoLonMin, float geoLonMax, float geoLat, float geoLon) {
        // A round of zero or less runs the bounding-box nearest-venue query; any later round
        // ignores the coordinates and searches by name.
        if (round <= 0) {
            return closestVenue(ctx, geoLatMin, geoLatMax, geoLonMin, geoLonMax, geoLat, geoLon);
        }

        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend(BACKUP_QUERY);
        sqlQuery.sqlArgsAppend(query);

        return new SqlCursorLoader(ctx, sqlQuery);
    }

    public static SqlCursorLoader closestVenue(Context ctx, float geoLatMin, float geoLatMax, float geoLonMin, float geoLonMax, float geoLat, float geoLon) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend(SEARCH_QUERY);

        // Floats are turned into strings because SqlQuery takes its arguments as text; the append
        // order must match the placeholders in SEARCH_QUERY.
        sqlQuery.sqlArgsAppend(geoLatMin + "");
        sqlQuery.sqlArgsAppend(geoLatMax + "");
        sqlQuery.sqlArgsAppend(geoLonMin + "");
        sqlQuery.sqlArgsAppend(geoLonMax + "");
        sqlQuery.sqlArgsAppend(geoLat + "");
        sqlQuery.sqlArgsAppend(geoLon + "");

        return new SqlCursorLoader(ctx, sqlQuery);
    }

    public boolean isRoutable(LatLng userPosition) {
        float distanceToVenue = distanceToPoint(userPosition);
        // Distances are in metres, so by default users up to 3000 m from the venue count as
        // routable; a configured value overrides that limit.
        double maxDist = Settings.getDouble("CONFIG_disney_max_campus_distance", 3000d);

        return (distanceToVenue <= maxDist);
    }

    private float distanceToPoint(LatLng point) {
        // distanceBetween writes the distance in metres to index 0 and bearings to the other
        // slots; only the distance is used, and latlng must already be loaded, so this needs a
        // venue that found its row.
        float[] distanceTo = new float[3];
        android.location.Location.distanceBetween(point.latitude, point.longitude, this.latlng.latitude, this.latlng.longitude, distanceTo);
        return distanceTo[0];
    }

    public float distanceToPoint(DeepVenue dest) {
        float[] distanceTo = new float[3];
        // Same calculation measured from the other venue's position; both venues need a loaded
        // latlng.
        android.location.Location.distanceBetween(dest.latlng.latitude, dest.latlng.longitude, this.latlng.latitude, this.latlng.longitude, distanceTo);
        return distanceTo[0];
    }

    /**
     * Attempts to return the coords for a given ID. If not found 0,0,0 is returned
     *
     * @param id The ID
     * @return X, Y and Z coords as a Vec3
     */
    public static com.hdm_i.dm.android.mapcore.MapView.Vec3 getCoordsFromId(long id) {
        SqliteDB db = Database.getDB(Controller.getInstance());
        Cursor response = db.query(String.format(BUILD_COORDS_QUERY, id));
        // The zero defaults stay when no polygon has this geo id, giving Vec3(0, 0, 0).
        float x = 0, y = 0, level = 0;
        if (response.moveToFirst()) {
            // Columns are read by position, following the x, y, level order of BUILD_COORDS_QUERY.
            x = response.getFloat(0);
            y = response.getFloat(1);
            level = response.getFloat(2);
        }
        response.close();
        // Level is scaled by ten as in createDeepMapPoint, so both paths put the same venue at the
        // same height.
        return new com.hdm_i.dm.android.mapcore.MapView.Vec3(x, y, level * 10.0f);
    }
    private static final String BUILD_COORDS_QUERY = "SELECT (a_minX+a_maxX) / 2 AS x, (a_minY+a_maxY) / 2 AS y, level FROM polygons  WHERE geo_id = %s";

    public Location getLocation() {
        return LocationUtil.createLocation(latlng);
    }
}
