-- The sample event's part for the About screen, the web page, the day grid and the banner ads.
-- (The intro pages and the interstitial, shown on every start, are in startup/sample_event-startup.sql.)

-- About_F: its sections in order (CONFIG_about_json_array), the texts its rows send.
INSERT INTO kv VALUES ('CONFIG_about_json_array', '[{"type":"sendfeedback"},{"type":"tellafriend"},{"type":"ratethisapp"},{"type":"url","text":"FAQ","url":"azimov:///web?bundle=faq"},{"type":"url","text":"Event website","url":"https://example.com/azimov2015"},{"type":"custom","title":"My badge","link_url":"https://example.com/badge?attendee={:user.Id:}&event=azimov2015"},{"type":"settings"},{"type":"poweredby"},{"type":"info_text"}]');
INSERT INTO kv VALUES ('info_info_feedback_body', 'Hello Azimov team,');
INSERT INTO kv VALUES ('info_info_tellafriend_subject', 'Azimov 2015');
INSERT INTO kv VALUES ('info_info_tellafriend_body', 'I am going to Azimov 2015, on robots, people and the rules between them. Come along!');

-- WebView_Fragment: "/web?bundle=faq" shows assets/html/faq.html.
INSERT OR REPLACE INTO screen VALUES ('/web', 'Web page', 'Browser', NULL);

-- AdService: bottom banners, one shown every INFO_banner_ad_frequency_secs for ..._duration_secs.
-- Their pictures are served by the server stand-in (ScreensRoutes) on the README's port.
INSERT INTO kv VALUES ('INFO_banner_ad_frequency_secs', '20');
INSERT INTO kv VALUES ('INFO_banner_ad_duration_secs', '8');
INSERT INTO advertising VALUES (1, 'bottom', 'US Robots', 'http://127.0.0.1:8765/v1/media/banner/1.png', 'https://example.com/usr', 1);
INSERT INTO advertising VALUES (2, 'bottom', 'Positronic Labs', 'http://127.0.0.1:8765/v1/media/banner/2.png', 'https://example.com/positronic', 2);
