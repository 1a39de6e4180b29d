-- The platform server's records of the users' live and social data (SyncRoutes), never sent to an
-- app as they are. Rows are per event (pid); attendee is the attendee serial of an account.

-- Session live (radar): who joined which session (the session's serial); active 0 = left.
CREATE TABLE radar (pid TEXT NOT NULL, session_id TEXT NOT NULL, attendee INTEGER NOT NULL, active INTEGER,
    modified TEXT, PRIMARY KEY (pid, session_id, attendee));
INSERT INTO radar VALUES ('azimov2015', '101', 1002, 1, '2015-06-01T13:05:00Z');
INSERT INTO radar VALUES ('azimov2015', '101', 1003, 0, '2015-06-01T13:10:00Z');

-- Live polls of a session; options is a JSON array of {key, text}.
CREATE TABLE poll (pid TEXT NOT NULL, session_id TEXT NOT NULL, id TEXT NOT NULL, question TEXT, type TEXT,
    options TEXT, open TEXT, closed TEXT, active INTEGER, layout TEXT, grp TEXT, pvalue TEXT, added TEXT,
    PRIMARY KEY (pid, id));
INSERT INTO poll VALUES ('azimov2015', '101', 'P1', 'Should robots obey the three laws?', 'single',
    '[{"key": "yes", "text": "Yes"}, {"key": "no", "text": "No"}]', '2015-06-01T13:00:00Z', NULL, 1, 'vert', NULL, NULL,
    '2015-05-30T10:00:00Z');
INSERT INTO poll VALUES ('azimov2015', '101', 'P2', 'Which laws matter most?', 'multiple',
    '[{"key": "first", "text": "First"}, {"key": "second", "text": "Second"}, {"key": "third", "text": "Third"}]',
    '2015-06-01T13:00:00Z', NULL, 1, 'horz', NULL, NULL, '2015-05-30T10:00:00Z');
-- the users' answers: one row per chosen key; version is the sync version of the change
CREATE TABLE poll_answer (pid TEXT NOT NULL, poll_id TEXT NOT NULL, attendee INTEGER NOT NULL, answer TEXT NOT NULL,
    version INTEGER, PRIMARY KEY (pid, poll_id, attendee, answer));
INSERT INTO poll_answer VALUES ('azimov2015', 'P1', 1002, 'yes', 1);
INSERT INTO poll_answer VALUES ('azimov2015', 'P1', 1003, 'no', 1);

-- The game: points per action type, the sections the types count in, the actions the users sent.
CREATE TABLE game_points (pid TEXT NOT NULL, type TEXT NOT NULL, section TEXT, points INTEGER, PRIMARY KEY (pid, type));
INSERT INTO game_points VALUES ('azimov2015', 'about_send_feedback', 'explore', 10);
INSERT INTO game_points VALUES ('azimov2015', 'about_rate', 'explore', 20);
INSERT INTO game_points VALUES ('azimov2015', 'interstitial_click', 'explore', 5);
INSERT INTO game_points VALUES ('azimov2015', 'code', 'codes', 50);
CREATE TABLE game_section (pid TEXT NOT NULL, key TEXT NOT NULL, name TEXT, sort INTEGER, PRIMARY KEY (pid, key));
INSERT INTO game_section VALUES ('azimov2015', 'explore', 'Explore the app', 1);
INSERT INTO game_section VALUES ('azimov2015', 'codes', 'Secret codes', 2);
-- the codes hidden at the event, for actions of type "code" (their data)
CREATE TABLE game_code (pid TEXT NOT NULL, code TEXT NOT NULL, PRIMARY KEY (pid, code));
INSERT INTO game_code VALUES ('azimov2015', 'R2D2');
CREATE TABLE game_action (pid TEXT NOT NULL, attendee INTEGER NOT NULL, type TEXT, data TEXT, timestamp TEXT, points INTEGER);
INSERT INTO game_action VALUES ('azimov2015', 1002, 'code', 'R2D2', '2015-06-01T12:00:00Z', 50);
INSERT INTO game_action VALUES ('azimov2015', 1003, 'about_rate', NULL, '2015-06-01T12:00:00Z', 20);

-- Leads the exhibitors collected; data is a JSON object of the lead's fields.
CREATE TABLE lead (pid TEXT NOT NULL, attendee INTEGER NOT NULL, uuid TEXT NOT NULL, active INTEGER, date TEXT,
    badge_id TEXT, data TEXT, version INTEGER, PRIMARY KEY (pid, attendee, uuid));
-- what registration knows of the people by their badge, as the private data of a lead
CREATE TABLE registrant (pid TEXT NOT NULL, badge_id TEXT NOT NULL, data TEXT, PRIMARY KEY (pid, badge_id));
INSERT INTO registrant VALUES ('azimov2015', 'B-2001',
    '{"first_name": "Susan", "last_name": "Calvin", "title": "Robopsychologist", "company_name": "US Robots", "email": "susan@example.com", "_internal": "x"}');

-- Messages: type 0 instant, 1 stream, 2 email, 3 private social network (PSN); object_type and
-- object_id name the object posted on (the app's type name, e.g. 'e' for a session); version is
-- the sync version of the last change.
CREATE TABLE message (pid TEXT NOT NULL, id TEXT NOT NULL, type INTEGER, sender INTEGER, recipient TEXT,
    object_type TEXT, object_id TEXT, parent_id TEXT, subject TEXT, body TEXT, timestamp TEXT, anonymous INTEGER,
    picture_url TEXT, picture_big_url TEXT, version INTEGER, PRIMARY KEY (pid, id));
INSERT INTO message VALUES ('azimov2015', 'M1', 0, 1002, '1001', NULL, NULL, NULL, NULL, 'See you at the keynote?',
    '2015-06-01T09:00:00Z', 0, NULL, NULL, 1);
INSERT INTO message VALUES ('azimov2015', 'M2', 3, 1003, NULL, NULL, NULL, NULL, NULL, 'Visit our booth for a free compiler!',
    '2015-06-01T10:00:00Z', 0, NULL, NULL, 1);
INSERT INTO message VALUES ('azimov2015', 'M3', 3, 1002, NULL, NULL, NULL, 'M2', NULL, 'Does it compile COBOL?',
    '2015-06-01T10:05:00Z', 0, NULL, NULL, 1);
INSERT INTO message VALUES ('azimov2015', 'M4', 1, 1002, NULL, 'e', '101', NULL, NULL, 'Great start!',
    '2015-06-01T13:15:00Z', 0, NULL, NULL, 1);
CREATE TABLE message_like (pid TEXT NOT NULL, message_id TEXT NOT NULL, attendee INTEGER NOT NULL,
    PRIMARY KEY (pid, message_id, attendee));
INSERT INTO message_like VALUES ('azimov2015', 'M2', 1002);

-- Quiz answers as submitted.
CREATE TABLE quiz_submission (pid TEXT, quiz_id TEXT, user_device TEXT, user_name TEXT, email TEXT, phone TEXT,
    answers TEXT);

-- Documents served as PDF files under v1/documents/NAME.pdf; restricted ones need more access.
CREATE TABLE document (name TEXT PRIMARY KEY, title TEXT, restricted INTEGER);
INSERT INTO document VALUES ('program', 'Azimov 2015 program', 0);
INSERT INTO document VALUES ('speaker-notes', 'Speaker notes', 1);

-- Ticket classes of the sessions sold through Eventbrite (the event table's eventbrite_id).
CREATE TABLE ticket_class (pid TEXT NOT NULL, id TEXT NOT NULL, quantity_total INTEGER, quantity_sold INTEGER,
    PRIMARY KEY (pid, id));
INSERT INTO ticket_class VALUES ('azimov2015', 'EB103', 30, 12);

-- Pins shown on an object's map (v1/annotations/TYPE/SERIAL/).
CREATE TABLE annotation (pid TEXT NOT NULL, object TEXT NOT NULL, x TEXT, y TEXT);
INSERT INTO annotation VALUES ('azimov2015', 'venue/11', '45.5017', '-73.5673');

-- The extra profile data of attendees, as JSON.
CREATE TABLE data_extension_json (pid TEXT NOT NULL, attendee INTEGER NOT NULL, json TEXT, PRIMARY KEY (pid, attendee));
INSERT INTO data_extension_json VALUES ('azimov2015', 1002, '{"interests": ["cryptography", "morphogenesis"], "booth": null}');

-- Footfall points and deep map configuration data as the apps sent them (kind 'track' or 'config').
CREATE TABLE footfall (kind TEXT, data TEXT);

-- Uploaded images (JPEG), served under v1/media/uploads/ID.jpg
CREATE TABLE upload (id TEXT PRIMARY KEY, pid TEXT, bytes BLOB);
