-- The sample event's startup screens: intro pages and an interstitial. They show on every start of
-- the app, so they are not part of the event by default; to try them, serve a copy of the sample
-- data with this file beside sample_event.sql (it is then appended like the other parts).

-- Intro pages of the app's config (com.selbero.azimov.model.Intro), each shown once.
INSERT INTO kv VALUES ('CONFIG_intro_screens', '[{"page":"startup","type":"welcome","title":"Welcome to Azimov 2015","text":"Two days on robots, people and the rules between them."},{"page":"startup","type":"login","title":"Log in","text":"Log in to keep your schedule and favourites on all your devices."}]');

-- The event's own intro pages (com.pritelor.core.model.Intro, page "startup"), shown once the
-- config's are done; a mandatory page is shown on every start, and Back there closes the app.
ALTER TABLE intro ADD COLUMN mandatory INTEGER DEFAULT 0;
INSERT INTO intro (serial, page, type, title, text, image_url, sort_order, mandatory)
    VALUES (1, 'startup', 'welcome', 'Find your way', 'The venue guide shows the halls and rooms.', 'intro_venue', 1, 0);
INSERT INTO intro (serial, page, type, title, text, image_url, sort_order, mandatory)
    VALUES (2, 'startup', 'welcome', 'House rules', 'Please wear your badge at all times.', 'intro_badge', 2, 1);

-- The interstitial (Interstitial_F): a picture of the app's resources, its click-through link.
INSERT INTO kv VALUES ('info_interstitial_picture_local', 'interstitial_sample');
INSERT INTO kv VALUES ('INFO_interstitial_picture_link', 'https://example.com/usr');
