-- The attendee directory of the sample event (pid azimov2015), served as its attendee database.
-- The server keeps info.version (and PRAGMA user_version) at the database's version.
CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE attendee (
    serial INTEGER PRIMARY KEY,
    original_serial TEXT,
    name TEXT,
    name_first TEXT,
    name_last TEXT,
    subtitle TEXT,
    company TEXT,
    email TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    details_display_type TEXT,
    profile_visible TEXT DEFAULT '1',
    share_my_schedule TEXT DEFAULT '0',
    qr_code TEXT
);
INSERT INTO attendee VALUES (1001, 'A1001', 'Ada Lovelace', 'Ada', 'Lovelace', 'Analyst', 'Analytical Engines',
    'ada@example.com', NULL, NULL, 'attendee', '1', '0', 'A1001');
INSERT INTO attendee VALUES (1002, 'A1002', 'Alan Turing', 'Alan', 'Turing', 'Speaker', 'Bletchley Park',
    'alan@example.com', NULL, NULL, 'attendee', '1', '1', 'A1002');
INSERT INTO attendee VALUES (1003, 'A1003', 'Grace Hopper', 'Grace', 'Hopper', 'Exhibitor', 'Compilers Inc.',
    'grace@example.com', NULL, NULL, 'attendee', '1', '0', 'A1003');
INSERT INTO attendee VALUES (1004, 'A1004', 'Test User', 'Test', 'User', NULL, NULL,
    NULL, NULL, NULL, 'attendee', '1', '0', 'A1004');

CREATE TABLE attendee_category (serial INTEGER PRIMARY KEY, name TEXT, active INTEGER DEFAULT 1);
INSERT INTO attendee_category VALUES (1, 'Developer', 1);
INSERT INTO attendee_category VALUES (2, 'Designer', 1);
INSERT INTO attendee_category VALUES (3, 'Press', 0);

CREATE TABLE attendee_category_links (attendee INTEGER, category INTEGER, PRIMARY KEY (attendee, category));
INSERT INTO attendee_category_links VALUES (1001, 1);
INSERT INTO attendee_category_links VALUES (1002, 1);
