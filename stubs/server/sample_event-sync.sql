-- The live and social sync calls (SyncRoutes): their endpoints and switches. The URLs the code
-- takes as they are (no API domain put before them) name the server's own address.
INSERT INTO kv VALUES ('API_url_radar_view', 'v1/radar/view/');
INSERT INTO kv VALUES ('API_url_radar_details', 'v1/radar/details/');
INSERT INTO kv VALUES ('API_url_radar_join', 'v1/radar/join/');
INSERT INTO kv VALUES ('API_url_radar_leave', 'v1/radar/leave/');
INSERT INTO kv VALUES ('API_session_live_info_url', 'v1/session_live/info/');
INSERT INTO kv VALUES ('API_url_sessions_with_polls', 'v1/polls/sessions/?pid=azimov2015');
INSERT INTO kv VALUES ('API_url_poll_sync', 'v1/polls/sync/');
INSERT INTO kv VALUES ('CONFIG_actions_enabled', '1');
INSERT INTO kv VALUES ('API_url_action_get_rank', 'v1/action/rank/');
INSERT INTO kv VALUES ('API_url_action_get_sections', 'v1/action/sections/');
INSERT INTO kv VALUES ('API_url_action_leaderboard', 'v1/action/leaderboard/');
INSERT INTO kv VALUES ('API_url_action_add_actions', 'v1/action/add/');
INSERT INTO kv VALUES ('API_url_lead_sync', 'v1/leads/sync/');
INSERT INTO kv VALUES ('API_url_profile_get_private_data', 'v1/leads/private_data/');
INSERT INTO kv VALUES ('API_url_message_sync', 'v1/messages/instant/');
INSERT INTO kv VALUES ('API_url_stream_sync', 'v1/messages/stream/');
INSERT INTO kv VALUES ('API_url_message_email', 'v1/messages/email/');
INSERT INTO kv VALUES ('API_url_psn_list', 'v1/psn/list/');
INSERT INTO kv VALUES ('API_url_psn_message_detail', 'v1/psn/detail/');
INSERT INTO kv VALUES ('API_url_psn_message_like', 'v1/psn/like/');
INSERT INTO kv VALUES ('API_url_psn_message_delete', 'v1/psn/delete/');
INSERT INTO kv VALUES ('API_url_upload_image', 'http://127.0.0.1:8765/v1/media/upload/');
INSERT INTO kv VALUES ('CONFIG_eventbrite_enable', '1');
INSERT INTO kv VALUES ('API_eventbrite_url', 'http://127.0.0.1:8765/v1/tickets/');
INSERT INTO kv VALUES ('API_attendee_data_extensions_url', 'v1/attendee/data_extensions/');
INSERT INTO kv VALUES ('CONFIG_indoor_footfall_tracking_enabled', '1');
INSERT INTO kv VALUES ('CONFIG_indoor_footfall_track_url', 'http://127.0.0.1:8765/v1/footfall/track/');
INSERT INTO kv VALUES ('CONFIG_indoor_footfall_config_data_enabled', '1');
INSERT INTO kv VALUES ('CONFIG_indoor_footfall_config_data_url', 'http://127.0.0.1:8765/v1/footfall/config/');

-- the workshop sells its seats through Eventbrite
UPDATE event SET eventbrite_id = 'EB103' WHERE serial = 103;
-- the main hall's map shows the pins of its annotations
INSERT INTO data_extensions VALUES ('venue', 11, 'remote_annotations_url', 'http://127.0.0.1:8765/v1/annotations/venue/11/', NULL);
-- a session's screen shows who joined it live
INSERT INTO details_display VALUES ('event', 'session_live_radar', NULL, '{"title_txt": "In the room now"}', NULL);
