-- The platform server's own records, never sent to an app: the events it serves (the SQL of each
-- event's schedule and attendee databases, beside this file) and the accounts that can log in.
CREATE TABLE event (
    pid TEXT PRIMARY KEY,
    schedule_sql TEXT NOT NULL,
    attendee_sql TEXT NOT NULL
);
INSERT INTO event VALUES ('azimov2015', 'sample_event.sql', 'sample_attendees.sql');

-- attendee: the user's serial in the attendee database; roles: JSON array; permissions: JSON object;
-- sso_id: the social sign-in id, qualified as the app sends it ("fb:::" Facebook, "li:::" LinkedIn)
CREATE TABLE account (
    pid TEXT NOT NULL,
    user TEXT NOT NULL,
    pass TEXT,
    sso_id TEXT,
    attendee INTEGER NOT NULL,
    roles TEXT,
    permissions TEXT,
    game_role TEXT,
    PRIMARY KEY (pid, user)
);
INSERT INTO account VALUES ('azimov2015', 'ada@example.com', 'lovelace', 'fb:::ada.lovelace', 1001,
    '["attendee"]', '{"attendee.list": 1, "attendee.radar": 1, "attendee.polls": 1, "action.connections": 1,
    "attendee.stream": 1, "attendee.messaging.instant": 1, "attendee.messaging.email": 1}', 'player');
INSERT INTO account VALUES ('azimov2015', 'alan@example.com', 'enigma', 'li:::alan-t', 1002,
    '["attendee", "speaker"]', '{"attendee.list": 1}', 'player');
INSERT INTO account VALUES ('azimov2015', 'grace@example.com', 'cobol', NULL, 1003,
    '["attendee", "exhibitor"]', '{"attendee.list": 1, "leads": 1, "exhibitor.leadgen": 1}', 'player');
-- the account the code's own unit-test login uses (AuthorityEventbase.showLoginDialog)
INSERT INTO account VALUES ('azimov2015', 'test_user', 'test_pass', NULL, 1004,
    '["attendee"]', '{"attendee.list": 1}', 'player');
