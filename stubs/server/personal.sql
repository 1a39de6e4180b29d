-- The platform server's records of its users' own data (PersonalRoutes), never sent to an app as
-- they are. Rows are per event (pid) and user (the attendee serial of the account).

-- Social network ids of the users besides the one their account signed in with (platform.sql's
-- account.sso_id); Share My Schedule finds friends by them.
CREATE TABLE identity (pid TEXT NOT NULL, sso_id TEXT NOT NULL, attendee INTEGER NOT NULL, PRIMARY KEY (pid, sso_id));
INSERT INTO identity VALUES ('azimov2015', 'fb:::alan.turing', 1002);
INSERT INTO identity VALUES ('azimov2015', 'fb:::grace.hopper', 1003);

-- The schedules the users keep (their favourites by sync list, e.g. schedule_list), which their
-- friends see when they share them (the attendee's share_my_schedule).
CREATE TABLE schedule (
    pid TEXT NOT NULL, attendee INTEGER NOT NULL, type TEXT NOT NULL, object_id TEXT NOT NULL,
    PRIMARY KEY (pid, attendee, type, object_id)
);
INSERT INTO schedule VALUES ('azimov2015', 1002, 'schedule_list', '101');
INSERT INTO schedule VALUES ('azimov2015', 1002, 'schedule_list', '103');
INSERT INTO schedule VALUES ('azimov2015', 1003, 'schedule_list', '102');
INSERT INTO schedule VALUES ('azimov2015', 1003, 'schedule_list', '104');

-- The feedback answers and notes the users' apps synced. value is the answer as sent, kept as a
-- JSON array of that one value; version is the sync version of the last change.
CREATE TABLE feedback (
    pid TEXT NOT NULL, attendee INTEGER NOT NULL, type TEXT NOT NULL, object_id TEXT NOT NULL,
    question_id TEXT NOT NULL, value TEXT, timestamp TEXT, version INTEGER,
    PRIMARY KEY (pid, attendee, type, object_id, question_id)
);
CREATE TABLE note (
    pid TEXT NOT NULL, attendee INTEGER NOT NULL, type TEXT NOT NULL, object_id TEXT NOT NULL,
    note TEXT, timestamp TEXT, version INTEGER,
    PRIMARY KEY (pid, attendee, type, object_id)
);
