-- The sample event's part for the details screens, favourites and session registration (appended
-- to sample_event.sql).

-- Favourite sync and session registration (FavoriteRoutes, RegistrationRoutes). Registration is
-- refused to exhibitors (RegistrationClickListener's role rule).
INSERT OR REPLACE INTO kv VALUES ('API_xomo_url_favorite_sync', 'v1/favorites/sync/');
INSERT OR REPLACE INTO kv VALUES ('API_get_seats_url', 'v1/sessions/seats/');
INSERT OR REPLACE INTO kv VALUES ('API_register_for_sessions_url', 'v1/sessions/register/');
INSERT OR REPLACE INTO kv VALUES ('CONFIG_nonregistering_roles', 'exhibitor');

INSERT OR REPLACE INTO screen VALUES ('/event_type', 'Speaker', 'Speaker', NULL);
INSERT OR REPLACE INTO screen VALUES ('/index', 'Speaker', 'Speaker', NULL);
INSERT OR REPLACE INTO screen VALUES ('/my_profile', 'My profile', 'My profile', NULL);

-- Sessions that take registrations (registration_requirement 1). The labs overlap; the masterclass
-- is full. The workshop of 2015 has started long ago, so its registration is closed.
INSERT INTO event VALUES (105, 'E105', 'Lab: Three Laws in Practice', 'Hands-on', 'Two seats only.',
    '2035-06-01 10:00:00', '2035-06-01 12:00:00', 12, NULL, NULL, NULL, NULL, 'event', NULL, 1);
INSERT INTO event VALUES (106, 'E106', 'Lab: Robot Ethics', 'Hands-on', NULL,
    '2035-06-01 11:00:00', '2035-06-01 12:30:00', 13, NULL, NULL, NULL, NULL, 'event', NULL, 1);
INSERT INTO event VALUES (107, 'E107', 'Masterclass: Positronics', NULL, NULL,
    '2035-06-02 10:00:00', '2035-06-02 11:00:00', 12, NULL, NULL, NULL, NULL, 'event', NULL, 1);
UPDATE event SET registration_requirement = 1 WHERE serial = 103;
INSERT INTO event_event_category_links VALUES (105, 2);
INSERT INTO event_event_category_links VALUES (106, 2);
INSERT INTO event_event_category_links VALUES (107, 1);

-- The seats of each session that takes registrations, by original serial. Read by the server
-- stand-in only (RegistrationRoutes); the app does not use it.
CREATE TABLE registration_capacity (original_serial TEXT PRIMARY KEY, seats INTEGER);
INSERT INTO registration_capacity VALUES ('E103', 20);
INSERT INTO registration_capacity VALUES ('E105', 2);
INSERT INTO registration_capacity VALUES ('E106', 5);
INSERT INTO registration_capacity VALUES ('E107', 0);

-- More sections (DetailsSectionFactory). An event: where and when; an exhibitor kit link shown
-- only to users with the "leads" permission. A venue: its category, the venue it is in and its
-- star. A speaker or exhibitor: its header and star.
INSERT INTO details_display VALUES ('event', 'schedule', NULL, '{"title_txt": "When and where"}', NULL);
INSERT INTO details_display VALUES ('event', 'related', NULL,
    '{"title_txt": "Exhibitor kit", "url": "https://example.com/kit?session={:original_serial:}"}', 'leads');
INSERT INTO details_display VALUES ('venue', 'categories', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('venue', 'parent_objs', NULL, '{"title_txt": "Part of"}', NULL);
INSERT INTO details_display VALUES ('venue', 'add_favorite', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event_type', 'header', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event_type', 'add_favorite', NULL, NULL, NULL);

-- The "my profile" screen (MyProfile_F, ProfileTileFactory), from the main screen's list, and its
-- tiles: the user's notes (after a login), the event's website, the settings.
INSERT INTO navigation VALUES (35, 'My profile', '/my_profile', NULL, 6);
INSERT OR REPLACE INTO kv VALUES ('CONFIG_my_profile_tile', '[{"title": "My notes", "url": "/notes", "needs_login": true}, {"title": "Event website", "url": "https://example.com/azimov2015", "titleColor": "#3366CC"}, {"title": "Settings", "type": "settings"}]');
INSERT OR REPLACE INTO screen VALUES ('/notes', 'My notes', 'My notes', NULL);
