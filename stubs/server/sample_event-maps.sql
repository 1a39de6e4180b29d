-- The sample event's indoor map (DeepMap_F, BasicDeepMapFragment) and its beacons: appended to
-- sample_event.sql. The map lies in metres on a transverse Mercator projection centred on the Main
-- Hall (45.5017, -73.5673); x grows to the east, y to the north. Level 0 is the ground floor.

-- The entry of the main screen's list and the screen titles.
INSERT INTO navigation VALUES (28, 'Map', '/deep_map', NULL, 28);
INSERT INTO screen VALUES ('/deep_map', 'Map', 'Map', NULL);
INSERT INTO screen VALUES ('/deep_map_details', 'Map', 'Map details', NULL);

-- The map settings (DeepMapSettings, DeepMap_F) and beacons (BeaconService).
-- The region has the indoor map only ("center_ids": the building) and covers the building.
INSERT INTO kv VALUES ('CONFIG_deep_map_enabled', 'true');
INSERT INTO kv VALUES ('CONFIG_deep_map_regions',
    '[{"north":45.5021,"south":45.5015,"east":-73.5667,"west":-73.5677,"center_ids":[100]}]');
INSERT INTO kv VALUES ('CONFIG_deep_map_ground_floor', '0');
INSERT INTO kv VALUES ('CONFIG_deep_map_start_floor', '0');
INSERT INTO kv VALUES ('CONFIG_deep_map_routing_enabled', 'true');
INSERT INTO kv VALUES ('CONFIG_deep_map_find_me_enabled', 'true');
INSERT INTO kv VALUES ('CONFIG_beacon_enabled', 'true');
INSERT INTO kv VALUES ('CONFIG_beacon_footfall_tracking', 'true');
INSERT INTO kv VALUES ('CONFIG_beacon_indoor_move_user_location_auto', 'true');

-- Venues to map objects (venue.original_serial = legacy_id).
CREATE TABLE geo_mapping (legacy_id TEXT, geo_id INTEGER);
INSERT INTO geo_mapping VALUES ('V11', 111);
INSERT INTO geo_mapping VALUES ('V12', 112);
INSERT INTO geo_mapping VALUES ('V13', 113);

CREATE TABLE mapmetainfo (sourceprojection TEXT);
INSERT INTO mapmetainfo VALUES ('+proj=tmerc +lat_0=45.5017 +lon_0=-73.5673 +k_0=1 +x_0=0 +y_0=0 +ellps=WGS84 +units=m');

-- The map objects, one row per object and level: its bounds and its centre (x, y).
-- type 0: building, 3: corridor, 6: room, 7: stairs.
CREATE TABLE polygons (
    geo_id INTEGER, level INTEGER, type INTEGER, subtype INTEGER,
    x REAL, y REAL, a_minX REAL, a_maxX REAL, a_minY REAL, a_maxY REAL
);
INSERT INTO polygons VALUES (100, 0, 0, 0, 10, 10, -20, 40, -10, 30);
INSERT INTO polygons VALUES (100, 1, 0, 0, 10, 10, -20, 40, -10, 30);
INSERT INTO polygons VALUES (111, 0, 6, 0, 1, 2, -16, 18, -8, 12);
INSERT INTO polygons VALUES (120, 0, 3, 0, 29, 10, 20, 38, -8, 28);
INSERT INTO polygons VALUES (130, 0, 7, 0, 34, 24, 30, 38, 20, 28);
INSERT INTO polygons VALUES (112, 1, 6, 0, 11, 10, -4, 26, 2, 18);
INSERT INTO polygons VALUES (113, 1, 6, 0, 15, 24, 4, 26, 20, 28);
INSERT INTO polygons VALUES (121, 1, 3, 0, 33, 10, 28, 38, -8, 28);
INSERT INTO polygons VALUES (130, 1, 7, 0, 34, 24, 30, 38, 20, 28);

-- The walkways (type 1) and the stairs (type 2) between the floors; a NULL weight is the length.
CREATE TABLE routing_edges (
    from_x REAL, from_y REAL, from_level INTEGER, to_x REAL, to_y REAL, to_level INTEGER,
    type INTEGER, weight REAL
);
INSERT INTO routing_edges VALUES (1, 2, 0, 18, 2, 0, 1, NULL);
INSERT INTO routing_edges VALUES (18, 2, 0, 24, 2, 0, 1, NULL);
INSERT INTO routing_edges VALUES (24, 2, 0, 24, 24, 0, 1, NULL);
INSERT INTO routing_edges VALUES (24, 24, 0, 34, 24, 0, 1, NULL);
INSERT INTO routing_edges VALUES (34, 24, 0, 34, 24, 1, 2, 10);
INSERT INTO routing_edges VALUES (34, 24, 1, 34, 10, 1, 1, NULL);
INSERT INTO routing_edges VALUES (34, 10, 1, 26, 10, 1, 1, NULL);
INSERT INTO routing_edges VALUES (26, 10, 1, 11, 10, 1, 1, NULL);
INSERT INTO routing_edges VALUES (34, 24, 1, 26, 24, 1, 1, NULL);
INSERT INTO routing_edges VALUES (26, 24, 1, 15, 24, 1, 1, NULL);

-- Beacon actions (com.pritelor.core.model.BeaconAction): what to show when the user meets the
-- beacon with that major. action_when: ON_ARRIVAL, ON_DEPARTURE or ON_DWELL_TIME; times in UTC,
-- NULL for no bound; min_dwell_time in milliseconds.
CREATE TABLE beacon (
    serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, beacon_major TEXT, action_when TEXT,
    time_start TEXT, time_stop TEXT, min_dwell_time INTEGER, message TEXT, deeplink_url TEXT,
    icon_url TEXT, icon_name TEXT, fallback_deeplink_url TEXT, fallback_message TEXT,
    background_mode INTEGER, tracking_footfall INTEGER
);
INSERT INTO beacon VALUES (1, 'B1', 'Main Hall door', '100', 'ON_ARRIVAL', NULL, NULL, 0,
    'Welcome to the Main Hall: the keynote starts here.', '/event/101', NULL, NULL, NULL, NULL, 1, 1);
INSERT INTO beacon VALUES (2, 'B2', 'Main Hall door', '100', 'ON_DEPARTURE', NULL, NULL, 0,
    'Thanks for coming!', NULL, NULL, NULL, NULL, NULL, 1, 1);
INSERT INTO beacon VALUES (3, 'B3', 'Room B', '101', 'ON_ARRIVAL', '2015-06-01 00:00:00', '2015-06-02 00:00:00', 0,
    'Build a robot today in Room B.', '/event/103', NULL, NULL, NULL, NULL, 1, 1);

-- A venue's details end with its place on the map (DeepMapSection, opening BasicDeepMapFragment).
INSERT INTO details_display VALUES ('venue', 'venue_map', NULL, NULL, NULL);
