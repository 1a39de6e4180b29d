-- The sample event (pid azimov2015), served as its schedule database. Times are UTC,
-- "yyyy-MM-dd HH:mm:ss". The server sets PRAGMA user_version to the database's version.

-- Event settings (com.selbero.azimov.Settings reads them before the app's resources).
-- API_url_*: the platform endpoints, relative to the configured Eventbase_api_domain.
CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO kv VALUES ('API_url_live_authenticate', 'v1/auth/live/authenticate/');
INSERT INTO kv VALUES ('API_url_live_add_identity', 'v1/auth/live/add_identity/');
INSERT INTO kv VALUES ('API_url_live_logout', 'v1/auth/live/logout/');
INSERT INTO kv VALUES ('API_url_attendee_list_get_updates', 'v1/db/attendee/get_updates/');
INSERT INTO kv VALUES ('API_url_profile_update', 'v1/profile/update/');
INSERT INTO kv VALUES ('API_url_profile_get_categories', 'v1/profile/categories/');
INSERT INTO kv VALUES ('info_info_text', 'Azimov 2015 is a two-day conference on robots, people and the rules between them.');
INSERT INTO kv VALUES ('info_info_feedback_email', 'feedback@example.com');
INSERT INTO kv VALUES ('info_info_feedback_subject', 'Azimov 2015 app');

-- The main screen's list (Azimov_Activity.NavigationList_F), in sort_order.
CREATE TABLE navigation (serial INTEGER PRIMARY KEY, name TEXT, url TEXT, picture_url TEXT, sort_order INTEGER);
INSERT INTO navigation VALUES (1, 'Schedule', '/calendar', NULL, 1);
INSERT INTO navigation VALUES (2, 'Keynote', '/event/101', NULL, 2);
INSERT INTO navigation VALUES (3, 'Venue guide', '/html/1', NULL, 3);
INSERT INTO navigation VALUES (4, 'About', '/about', NULL, 4);
INSERT INTO navigation VALUES (5, 'Settings', '/settings', NULL, 5);

-- Screen titles and analytics names by path (ScreenInfo).
CREATE TABLE screen (path TEXT PRIMARY KEY, title TEXT, analytics TEXT, unique_params TEXT);
INSERT INTO screen VALUES ('/calendar', 'Schedule', 'Schedule', NULL);
INSERT INTO screen VALUES ('/about', 'About', 'About', NULL);
INSERT INTO screen VALUES ('/settings', 'Settings', 'Settings', NULL);
INSERT INTO screen VALUES ('/event', 'Session', 'Session', NULL);
INSERT INTO screen VALUES ('/venue', 'Room', 'Room', NULL);
INSERT INTO screen VALUES ('/html', 'Venue guide', 'Venue guide', NULL);

CREATE TABLE venue_category (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT);
INSERT INTO venue_category VALUES (1, 'VC1', 'Halls');
INSERT INTO venue_category VALUES (2, 'VC2', 'Rooms');

CREATE TABLE venue (
    serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, subtitle TEXT, description TEXT,
    picture_url TEXT, parent_ref INTEGER, venue_category_ref INTEGER, gps_lat TEXT, gps_long TEXT,
    details_display_type TEXT
);
INSERT INTO venue VALUES (11, 'V11', 'Main Hall', 'Ground floor', 'The big hall.', NULL, NULL, 1, '45.5017', '-73.5673', 'venue');
INSERT INTO venue VALUES (12, 'V12', 'Room A', 'First floor', NULL, NULL, 11, 2, '45.5018', '-73.5672', 'venue');
INSERT INTO venue VALUES (13, 'V13', 'Room B', 'First floor', NULL, NULL, 11, 2, '45.5019', '-73.5671', 'venue');

CREATE TABLE event_category (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, color TEXT, sort_order INTEGER);
INSERT INTO event_category VALUES (1, 'C1', 'Talks', '#3366CC', 1);
INSERT INTO event_category VALUES (2, 'C2', 'Workshops', '#CC6633', 2);

CREATE TABLE event (
    serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, subtitle TEXT, description TEXT,
    time_start TEXT, time_stop TEXT, venue INTEGER, picture_url TEXT, tbl_header_type TEXT,
    access_restriction TEXT, access_effect TEXT, details_display_type TEXT, eventbrite_id TEXT,
    registration_requirement INTEGER DEFAULT 0
);
INSERT INTO event VALUES (101, 'E101', 'Keynote: The Three Laws', 'Opening talk', 'Why robots need rules, and people too.',
    '2015-06-01 13:00:00', '2015-06-01 14:00:00', 11, NULL, NULL, NULL, NULL, 'event', NULL, 0);
INSERT INTO event VALUES (102, 'E102', 'Positronic Brains', NULL, 'A tour of thinking machines.',
    '2015-06-01 14:30:00', '2015-06-01 15:30:00', 12, NULL, NULL, NULL, NULL, 'event', NULL, 0);
INSERT INTO event VALUES (103, 'E103', 'Workshop: Build a Robot', NULL, 'Bring a screwdriver.',
    '2015-06-01 14:30:00', '2015-06-01 16:30:00', 13, NULL, NULL, NULL, NULL, 'event', NULL, 0);
INSERT INTO event VALUES (104, 'E104', 'Closing Panel', NULL, NULL,
    '2015-06-02 15:00:00', '2015-06-02 16:00:00', 11, NULL, NULL, NULL, NULL, 'event', NULL, 0);

CREATE TABLE event_event_category_links (event INTEGER, event_category INTEGER, PRIMARY KEY (event, event_category));
INSERT INTO event_event_category_links VALUES (101, 1);
INSERT INTO event_event_category_links VALUES (102, 1);
INSERT INTO event_event_category_links VALUES (103, 2);
INSERT INTO event_event_category_links VALUES (104, 1);

-- Speakers and exhibitors (the index).
CREATE TABLE event_type (
    serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, subtitle TEXT, description TEXT,
    picture_url TEXT, venue INTEGER, details_display_type TEXT
);
INSERT INTO event_type VALUES (201, 'S201', 'Susan Calvin', 'Robopsychologist', NULL, NULL, NULL, 'event_type');
INSERT INTO event_type VALUES (202, 'S202', 'US Robots', 'Exhibitor', NULL, NULL, 13, 'event_type');

CREATE TABLE event_type_category (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT);
INSERT INTO event_type_category VALUES (1, 'TC1', 'Speakers');
INSERT INTO event_type_category VALUES (2, 'TC2', 'Exhibitors');

CREATE TABLE event_type_event_type_category_links (event_type INTEGER, event_type_category INTEGER);
INSERT INTO event_type_event_type_category_links VALUES (201, 1);
INSERT INTO event_type_event_type_category_links VALUES (202, 2);

-- Sections of the details screens, by object type, in rowid order (DynamicDetails_F).
CREATE TABLE details_display (type TEXT, style TEXT, data_extension_key TEXT, options TEXT, access_restriction TEXT);
INSERT INTO details_display VALUES ('event', 'header', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event', 'categories', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event', 'parent_objs', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event', 'related', 'website', NULL, NULL);
INSERT INTO details_display VALUES ('venue', 'header', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('venue', 'subevents', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('venue', 'subvenues', NULL, NULL, NULL);

CREATE TABLE data_extensions (table_name TEXT, serial_ref INTEGER, key TEXT, value TEXT, link TEXT);
INSERT INTO data_extensions VALUES ('event', 101, 'website', NULL, 'https://example.com/keynote');

CREATE TABLE html_page (serial INTEGER PRIMARY KEY, name TEXT, html TEXT);
INSERT INTO html_page VALUES (1, 'Venue guide',
    '<html><body><h1>Venue guide</h1><p>The Main Hall is on the ground floor; Rooms A and B are upstairs.</p></body></html>');

CREATE TABLE sponsor (serial INTEGER PRIMARY KEY, original_serial TEXT, name TEXT, picture_url TEXT, url TEXT, sort_order INTEGER);
INSERT INTO sponsor VALUES (1, 'SP1', 'US Robots', NULL, 'https://example.com/usr', 1);

CREATE TABLE advertising (serial INTEGER PRIMARY KEY, type TEXT, name TEXT, picture_url TEXT, url TEXT, sort_order INTEGER);

CREATE TABLE intro (serial INTEGER PRIMARY KEY, page TEXT, type TEXT, title TEXT, text TEXT, image_url TEXT, sort_order INTEGER);
