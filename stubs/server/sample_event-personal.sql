-- The sample event's part for the user's own data: feedback, notes, Share My Schedule and
-- matches (appended to sample_event.sql). The server's records of its users (their social
-- network ids and shared schedules) are in personal.sql, which the app never gets.

INSERT INTO kv VALUES ('API_url_feedback_sync', 'v1/feedback/sync/');
INSERT INTO kv VALUES ('API_url_note_sync', 'v1/notes/sync/');
INSERT INTO kv VALUES ('API_url_friend_share', 'v1/share_my_schedule/friends/');
INSERT INTO kv VALUES ('API_url_profile_matches', 'v1/profile/matches/');
-- The social network sign-in stand-in (services.SocialNetwork): the user's Facebook identity and
-- friends. Alan shares his schedule, Grace does not, Charles has no account.
INSERT INTO kv VALUES ('STANDIN_facebook_id', 'ada.lovelace');
INSERT INTO kv VALUES ('STANDIN_facebook_email', 'ada@example.com');
INSERT INTO kv VALUES ('STANDIN_facebook_first_name', 'Ada');
INSERT INTO kv VALUES ('STANDIN_facebook_last_name', 'Lovelace');
INSERT INTO kv VALUES ('STANDIN_facebook_friends', '[{"id": "alan.turing", "name": "Alan Turing"}, {"id": "grace.hopper", "name": "Grace Hopper"}, {"id": "charles.babbage", "name": "Charles Babbage"}]');
-- a friend opens as the attendee, whose details show the friend's schedule
INSERT INTO kv VALUES ('CONFIG_share_my_schedule_link_to_attendee', '1');

INSERT INTO navigation VALUES (21, 'Feedback', '/feedback', NULL, 21);
INSERT INTO navigation VALUES (22, 'Friends', '/friends', NULL, 22);
INSERT INTO navigation VALUES (23, 'Matches', '/matches', NULL, 23);

INSERT INTO screen VALUES ('/feedback', 'Feedback', 'Feedback', NULL);
INSERT INTO screen VALUES ('/friends', 'Friends', 'Friends', NULL);
INSERT INTO screen VALUES ('/matches', 'Matches', 'Matches', NULL);

-- Feedback forms: a set of questions; type is single, multiple, text or rating, choices a JSON
-- array of strings or {"key", "text"} objects.
CREATE TABLE feedback_set (serial INTEGER PRIMARY KEY, name TEXT);
INSERT INTO feedback_set VALUES (1, 'Session feedback');

CREATE TABLE feedback_question (
    serial INTEGER PRIMARY KEY, feedback_set INTEGER, name TEXT, type TEXT, choices TEXT, sort_order INTEGER
);
INSERT INTO feedback_question VALUES (1, 1, 'How would you rate this session?', 'rating', '["1", "2", "3", "4", "5"]', 1);
INSERT INTO feedback_question VALUES (2, 1, 'Would you recommend it?', 'single',
    '[{"key": "yes", "text": "Yes"}, {"key": "no", "text": "No"}]', 2);
INSERT INTO feedback_question VALUES (3, 1, 'Comments', 'text', NULL, 3);

-- The session's star, its feedback form and the user's note; a friend's schedules.
INSERT INTO details_display VALUES ('event', 'add_favorite', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('event', 'feedback', NULL, '{"feedback_set": "1", "title_txt": "Feedback"}', NULL);
INSERT INTO details_display VALUES ('event', 'notes', NULL, '{"title_txt": "My note"}', NULL);
INSERT INTO details_display VALUES ('attendee', 'header', NULL, NULL, NULL);
INSERT INTO details_display VALUES ('attendee', 'friend_common_favorites', NULL, '{"title_txt": "Sessions in common"}', NULL);
INSERT INTO details_display VALUES ('attendee', 'friend_schedule', NULL, '{"title_txt": "Schedule"}', NULL);
