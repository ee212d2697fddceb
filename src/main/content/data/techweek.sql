-- Sample content of the event 'techweek' (Tech Week 2038). Invented, generic texts.
-- Load after schema.sql: cat schema.sql techweek.sql | sqlite3 content.sqlite

BEGIN TRANSACTION;

INSERT INTO VERSION (uuid, version, created) VALUES
    ('tw-version', '4', 2155161600000);

INSERT INTO EVENT (uuid, title, description, location_title, start_day_epoch, end_time_epoch, link, meg_basic_detail_image_full_url) VALUES
    ('tw-event', 'Tech Week 2038', 'Two days of talks, workshops and a startup exhibition on software and hardware.', 'Harbour Conference Center', 2157753600000, 2157904800000, NULL, NULL);

INSERT INTO TRACK (uuid, title, short_title, color, track_order) VALUES
    ('tw-track-1', 'Software', 'SW', -7461718, 1),
    ('tw-track-2', 'Hardware', 'HW', -16742021, 2),
    ('tw-track-3', 'Startups', 'Startup', -1754827, 3);

INSERT INTO LOCATION (uuid, title, row_top, row_bottom, detail_title, description, lower_short, first_letter, annotation, display_as_map, mapfloor, meg_basic_detail_image_full_url, meg_table_image_full_url) VALUES
    ('tw-hall-1', 'Expo Floor', 'Expo Floor', NULL, 'Expo Floor', 'Floor plan of Expo Floor.', 'ef', 'E', NULL, 1, 0, NULL, NULL),
    ('tw-room-1', 'Main Stage', 'Main Stage', 'Expo Floor', 'Main Stage', 'Main Stage in Expo Floor.', 'main stage', 'M', 'tw-ann-room-1', 0, 0, NULL, NULL),
    ('tw-room-2', 'Lab 1', 'Lab 1', 'Expo Floor', 'Lab 1', 'Lab 1 in Expo Floor.', 'lab 1', 'L', 'tw-ann-room-2', 0, 0, NULL, NULL),
    ('tw-room-3', 'Lab 2', 'Lab 2', 'Expo Floor', 'Lab 2', 'Lab 2 in Expo Floor.', 'lab 2', 'L', 'tw-ann-room-3', 0, 0, NULL, NULL);

INSERT INTO BOOTH (uuid, title, first_letter, row_top, row_bottom, description, type, recommended, recommendation_priority, location, location_title, track_uuid, track_title, brands, documents, contact_person, people_titles, productcategories, first_product_category, country, link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('tw-booth-1', 'Nimbus Cloud', 'N', 'Nimbus Cloud', 'Cloud hosting', 'Nimbus Cloud runs managed servers and databases.', 'exhibitor', 1, 8, 'tw-hall-1', 'Expo Floor', 'tw-track-1', 'Software', 'tw-brand-1', 'tw-doc-1', 'tw-person-1', 'Ida Moreau', 'Cloud', 'Cloud', 'France', 'https://nimbus.example', NULL, NULL),
    ('tw-booth-2', 'Quark Devices', 'Q', 'Quark Devices', 'Sensors and boards', 'Quark Devices builds small sensor boards for makers and industry.', 'exhibitor', 0, 0, 'tw-hall-1', 'Expo Floor', 'tw-track-2', 'Hardware', 'tw-brand-2 tw-brand-3', 'tw-doc-2', 'tw-person-2', 'Jonas Weber', 'Hardware,Sensors', 'Hardware', 'Switzerland', 'https://quark.example', NULL, NULL),
    ('tw-booth-3', 'Sprout Labs', 'S', 'Sprout Labs', 'Startup studio', 'Sprout Labs helps young teams turn prototypes into products.', 'startup', 1, 3, 'tw-hall-1', 'Expo Floor', 'tw-track-3', 'Startups', NULL, NULL, 'tw-person-3', 'Kemal Aydin', 'Startups', 'Startups', 'Turkey', NULL, NULL, NULL),
    ('tw-booth-4', 'Vector Security', 'V', 'Vector Security', 'Application security', 'Vector Security audits and protects web applications.', 'exhibitor', 0, 0, 'tw-hall-1', 'Expo Floor', 'tw-track-1', 'Software', NULL, NULL, NULL, NULL, 'Cloud,Security', 'Cloud', 'Poland', 'https://vector-sec.example', NULL, NULL);

INSERT INTO BOOTH_LOCATION (uuid, booth, location, annotation, booth_number, row_top) VALUES
    ('tw-bl-1-1', 'tw-booth-1', 'tw-hall-1', 'tw-ann-booth-1-1', 'E01', 'Expo Floor'),
    ('tw-bl-2-1', 'tw-booth-2', 'tw-hall-1', 'tw-ann-booth-2-1', 'E07', 'Expo Floor'),
    ('tw-bl-2-2', 'tw-booth-2', 'tw-hall-1', 'tw-ann-booth-2-2', 'E08', 'Expo Floor'),
    ('tw-bl-3-1', 'tw-booth-3', 'tw-hall-1', 'tw-ann-booth-3-1', 'S03', 'Expo Floor'),
    ('tw-bl-4-1', 'tw-booth-4', 'tw-hall-1', 'tw-ann-booth-4-1', 'E15', 'Expo Floor');

INSERT INTO ANNOTATION (uuid, label, location, map_location, centroid_normalized, svg_path_normalized, bounding_box_normalized) VALUES
    ('tw-ann-room-1', 'Main Stage', 'tw-room-1', 'tw-hall-1', '0.50,0.15', 'M0.45,0.11 L0.55,0.11 L0.55,0.19 L0.45,0.19 Z', '0.45,0.11,0.10,0.08'),
    ('tw-ann-room-2', 'Lab 1', 'tw-room-2', 'tw-hall-1', '0.15,0.85', 'M0.10,0.81 L0.20,0.81 L0.20,0.89 L0.10,0.89 Z', '0.10,0.81,0.10,0.08'),
    ('tw-ann-room-3', 'Lab 2', 'tw-room-3', 'tw-hall-1', '0.85,0.85', 'M0.80,0.81 L0.90,0.81 L0.90,0.89 L0.80,0.89 Z', '0.80,0.81,0.10,0.08'),
    ('tw-ann-booth-1-1', 'E01', 'tw-hall-1', 'tw-hall-1', '0.20,0.40', 'M0.17,0.38 L0.23,0.38 L0.23,0.42 L0.17,0.42 Z', '0.17,0.38,0.06,0.04'),
    ('tw-ann-booth-2-1', 'E07', 'tw-hall-1', 'tw-hall-1', '0.40,0.40', 'M0.37,0.38 L0.43,0.38 L0.43,0.42 L0.37,0.42 Z', '0.37,0.38,0.06,0.04'),
    ('tw-ann-booth-2-2', 'E08', 'tw-hall-1', 'tw-hall-1', '0.46,0.40', 'M0.43,0.38 L0.49,0.38 L0.49,0.42 L0.43,0.42 Z', '0.43,0.38,0.06,0.04'),
    ('tw-ann-booth-3-1', 'S03', 'tw-hall-1', 'tw-hall-1', '0.70,0.55', 'M0.67,0.53 L0.73,0.53 L0.73,0.57 L0.67,0.57 Z', '0.67,0.53,0.06,0.04'),
    ('tw-ann-booth-4-1', 'E15', 'tw-hall-1', 'tw-hall-1', '0.60,0.30', 'M0.57,0.28 L0.63,0.28 L0.63,0.32 L0.57,0.32 Z', '0.57,0.28,0.06,0.04');

INSERT INTO PERSON (uuid, title, full_name, first_name, last_name, first_letter, row_top, row_bottom, description, position, company, exhibitor, country, ismoderator, recommended, documents, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('tw-person-1', NULL, 'Ida Moreau', 'Ida', 'Moreau', 'M', 'Ida Moreau', 'CTO, Nimbus Cloud', 'Ida builds platforms that scale.', 'CTO', 'Nimbus Cloud', 'Nimbus Cloud', 'France', 1, 1, 'tw-doc-1', NULL, NULL),
    ('tw-person-2', NULL, 'Jonas Weber', 'Jonas', 'Weber', 'W', 'Jonas Weber', 'Hardware Lead, Quark Devices', 'Jonas designs low power sensor boards.', 'Hardware Lead', 'Quark Devices', 'Quark Devices', 'Switzerland', 1, 0, NULL, NULL, NULL),
    ('tw-person-3', NULL, 'Kemal Aydin', 'Kemal', 'Aydin', 'A', 'Kemal Aydin', 'Founder, Sprout Labs', 'Kemal has mentored more than forty startups.', 'Founder', 'Sprout Labs', 'Sprout Labs', 'Turkey', 1, 0, NULL, NULL, NULL),
    ('tw-person-4', 'Prof.', 'Lena Fischer', 'Lena', 'Fischer', 'F', 'Lena Fischer', 'Professor of Computer Science, Technical University', 'Lena teaches distributed systems.', 'Professor of Computer Science', 'Technical University', NULL, 'Germany', 1, 1, NULL, NULL, NULL),
    ('tw-person-5', NULL, 'Marco Rossi', 'Marco', 'Rossi', 'R', 'Marco Rossi', 'Programme Chair, Tech Week', 'Marco puts together the conference programme.', 'Programme Chair', 'Tech Week', NULL, 'Italy', 0, 0, NULL, NULL, NULL);

INSERT INTO CONTACT_DETAIL (uuid, company, email, phone, fax, website, street, zip, city, country, facebook, twitter, linkedin, xing, youtube, instagram) VALUES
    ('tw-booth-1', 'Nimbus Cloud', 'hello@nimbus.example', '+33 1 55 50 01 20', NULL, 'https://nimbus.example', 'Rue de la Paix 8', '75002', 'Paris', 'France', NULL, NULL, 'https://linkedin.example/nimbus', NULL, NULL, NULL),
    ('tw-booth-2', 'Quark Devices', 'info@quark.example', '+41 44 555 01 30', NULL, 'https://quark.example', NULL, NULL, 'Zurich', 'Switzerland', NULL, NULL, NULL, NULL, 'https://youtube.example/quark', NULL),
    ('tw-booth-3', 'Sprout Labs', 'team@sprout.example', NULL, NULL, NULL, NULL, NULL, 'Istanbul', 'Turkey', NULL, NULL, NULL, NULL, NULL, 'https://instagram.example/sproutlabs'),
    ('tw-booth-4', 'Vector Security', 'contact@vector-sec.example', '+48 22 555 01 50', NULL, 'https://vector-sec.example', 'ul. Prosta 20', '00-850', 'Warszawa', 'Poland', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-person-1', 'Nimbus Cloud', 'ida.moreau@nimbus.example', NULL, NULL, NULL, NULL, NULL, NULL, 'France', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-person-2', 'Quark Devices', 'jonas.weber@quark.example', '+41 44 555 01 31', NULL, NULL, NULL, NULL, NULL, 'Switzerland', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-person-3', 'Sprout Labs', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Turkey', NULL, NULL, 'https://linkedin.example/kemalaydin', NULL, NULL, NULL),
    ('tw-person-4', 'Technical University', 'lena.fischer@tu.example', NULL, NULL, NULL, NULL, NULL, NULL, 'Germany', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-person-5', 'Tech Week', 'marco.rossi@techweek.example', '+39 06 555 0140', NULL, NULL, NULL, NULL, NULL, 'Italy', NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO SESSION (uuid, title, first_letter, row_top, row_bottom, description, type, session_type, track_uuid, track_title, location, location_title, moderator, people_titles, exhibitor, sponsored_by, parent, preview_session, recurring_session, recommended, rank, session_order, start_time_epoch, end_time_epoch, start_day_epoch, start_time, documents, survey_link, question_link, voting_link, rating_link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('tw-session-1', 'Keynote: Building for Scale', 'K', 'Keynote: Building for Scale', 'Lena Fischer, Marco Rossi', 'How systems grow from one server to thousands.', 'keynote', 'keynote', 'tw-track-1', 'Software', 'tw-room-1', 'Main Stage', 'speaker;tw-person-4', 'Lena Fischer, Marco Rossi', NULL, NULL, NULL, 0, NULL, 1, 1, 1, 2157787800000, 2157790500000, 2157753600000, '09:30', NULL, NULL, 'https://qa.example/tw-keynote', NULL, NULL, NULL, NULL),
    ('tw-session-2', 'Sensor Boards Hands-on', 'S', 'Sensor Boards Hands-on', 'Jonas Weber', 'Wire up a sensor board and read your first values.', 'talk', 'talk', 'tw-track-2', 'Hardware', 'tw-room-2', 'Lab 1', 'speaker;tw-person-2', 'Jonas Weber', 'Quark Devices', 'tw-booth-2', NULL, 0, 'tw-series-1', 0, 2, 2, 2157793200000, 2157796800000, 2157753600000, '11:00', 'tw-doc-2', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-session-3', 'Sensor Boards Hands-on', 'S', 'Sensor Boards Hands-on', 'Jonas Weber', 'Wire up a sensor board and read your first values.', 'talk', 'talk', 'tw-track-2', 'Hardware', 'tw-room-2', 'Lab 1', 'speaker;tw-person-2', 'Jonas Weber', 'Quark Devices', 'tw-booth-2', NULL, 0, 'tw-series-1', 0, 3, 3, 2157879600000, 2157883200000, 2157840000000, '11:00', 'tw-doc-2', NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-session-4', 'Startup Pitches', 'S', 'Startup Pitches', 'Kemal Aydin, Marco Rossi', 'Ten young companies present their ideas in five minutes each.', 'talk', 'talk', 'tw-track-3', 'Startups', 'tw-room-1', 'Main Stage', 'speaker;tw-person-3', 'Kemal Aydin, Marco Rossi', 'Sprout Labs', 'tw-booth-3', NULL, 0, NULL, 0, 4, 4, 2157804000000, 2157811200000, 2157753600000, '14:00', NULL, 'https://survey.example/tw-pitches', NULL, NULL, NULL, NULL, NULL),
    ('tw-session-5', 'Startup Pitches: Round One', 'S', 'Startup Pitches: Round One', 'Kemal Aydin', 'The first five pitches.', 'talk', 'talk', 'tw-track-3', 'Startups', 'tw-room-1', 'Main Stage', 'speaker;tw-person-3', 'Kemal Aydin', NULL, NULL, 'tw-session-4', 0, NULL, 0, 5, 5, 2157804000000, 2157807000000, 2157753600000, '14:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-session-6', 'Startup Pitches: Round Two', 'S', 'Startup Pitches: Round Two', 'Kemal Aydin', 'The second five pitches and the audience vote.', 'talk', 'talk', 'tw-track-3', 'Startups', 'tw-room-1', 'Main Stage', 'speaker;tw-person-3', 'Kemal Aydin', NULL, NULL, 'tw-session-4', 0, NULL, 0, 6, 6, 2157807600000, 2157810600000, 2157753600000, '15:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('tw-session-7', 'Securing Cloud Applications', 'S', 'Securing Cloud Applications', 'Ida Moreau', 'Common mistakes in cloud setups and how to avoid them.', 'talk', 'talk', 'tw-track-1', 'Software', 'tw-room-3', 'Lab 2', 'speaker;tw-person-1', 'Ida Moreau', 'Vector Security', 'tw-booth-4', NULL, 0, NULL, 0, 7, 7, 2157876000000, 2157878700000, 2157840000000, '10:00', NULL, NULL, NULL, NULL, 'https://rating.example/tw-security', NULL, NULL),
    ('tw-session-8', 'Preview: Tech Week 2039', 'P', 'Preview: Tech Week 2039', NULL, 'A short look ahead at next year''s programme.', 'talk', 'talk', 'tw-track-1', 'Software', 'tw-room-1', 'Main Stage', NULL, NULL, NULL, NULL, NULL, 1, NULL, 0, 8, 8, 2157897600000, 2157899400000, 2157840000000, '16:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO MODERATOR (uuid, person, sessionuuid, category) VALUES
    ('tw-mod-1-1', 'tw-person-4', 'tw-session-1', 'speaker'),
    ('tw-mod-1-2', 'tw-person-5', 'tw-session-1', 'moderator'),
    ('tw-mod-1-org', 'tw-person-5', 'tw-session-1', 'organizer'),
    ('tw-mod-2-1', 'tw-person-2', 'tw-session-2', 'speaker'),
    ('tw-mod-2-org', 'tw-person-2', 'tw-session-2', 'organizer'),
    ('tw-mod-3-1', 'tw-person-2', 'tw-session-3', 'speaker'),
    ('tw-mod-4-1', 'tw-person-3', 'tw-session-4', 'speaker'),
    ('tw-mod-4-2', 'tw-person-5', 'tw-session-4', 'moderator'),
    ('tw-mod-4-org', 'tw-person-3', 'tw-session-4', 'organizer'),
    ('tw-mod-5-1', 'tw-person-3', 'tw-session-5', 'speaker'),
    ('tw-mod-6-1', 'tw-person-3', 'tw-session-6', 'speaker'),
    ('tw-mod-7-1', 'tw-person-1', 'tw-session-7', 'speaker');

INSERT INTO PRODUCT_CATEGORY (uuid, title, first_letter, row_top, row_bottom, description, exhibitor, parent_uuid, booths) VALUES
    ('tw-cat-1', 'Cloud', 'C', 'Cloud', 'Hosting and services', NULL, 'Nimbus Cloud, Vector Security', NULL, 'tw-booth-1 tw-booth-4'),
    ('tw-cat-2', 'Security', 'S', 'Security', 'Security services', NULL, 'Vector Security', 'tw-cat-1', 'tw-booth-4'),
    ('tw-cat-3', 'Hardware', 'H', 'Hardware', 'Devices and boards', NULL, 'Quark Devices', NULL, 'tw-booth-2'),
    ('tw-cat-4', 'Startups', 'S', 'Startups', 'Young companies', NULL, 'Sprout Labs', NULL, 'tw-booth-3');

INSERT INTO PRODUCT (uuid, title, first_letter, row_top, row_bottom, description, booth, exhibitor, location_title, productcategories, premium, recommended, documents, link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('tw-product-1', 'Managed Database', 'M', 'Managed Database', 'Nimbus Cloud', 'A database service with daily backups.', 'tw-booth-1', 'Nimbus Cloud', 'Expo Floor', 'Cloud', 1, 1, 'tw-doc-1', NULL, NULL, NULL),
    ('tw-product-2', 'Quark Mini Board', 'Q', 'Quark Mini Board', 'Quark Devices', 'A thumb-sized board with four sensors.', 'tw-booth-2', 'Quark Devices', 'Expo Floor', 'Hardware', 1, 0, 'tw-doc-2', NULL, NULL, NULL),
    ('tw-product-3', 'Quark Weather Kit', 'Q', 'Quark Weather Kit', 'Quark Devices', 'A kit for building a small weather station.', 'tw-booth-2', 'Quark Devices', 'Expo Floor', 'Hardware,Sensors', 0, 0, NULL, NULL, NULL, NULL),
    ('tw-product-4', 'Security Audit', 'S', 'Security Audit', 'Vector Security', 'A two week review of a web application.', 'tw-booth-4', 'Vector Security', 'Expo Floor', 'Security', 0, 0, NULL, NULL, NULL, NULL);

INSERT INTO BRAND (uuid, title, name, first_letter, row_top, row_bottom, description, exhibitor, location_title, meg_table_image_full_url) VALUES
    ('tw-brand-1', 'Nimbus', 'Nimbus', 'N', 'Nimbus', 'Cloud services', 'Cloud services', 'Nimbus Cloud', 'Expo Floor', NULL),
    ('tw-brand-2', 'Quark', 'Quark', 'Q', 'Quark', 'Sensor boards', 'Sensor boards', 'Quark Devices', 'Expo Floor', NULL),
    ('tw-brand-3', 'QuarkKit', 'QuarkKit', 'Q', 'QuarkKit', 'Maker kits', 'Maker kits', 'Quark Devices', 'Expo Floor', NULL);

INSERT INTO DOCUMENT (uuid, title, first_letter, row_top, row_bottom, description, recommended, file_full_url, file_file_size, pdf_page_count, share, public) VALUES
    ('tw-doc-1', 'Nimbus Service Overview', 'N', 'Nimbus Service Overview', 'Brochure', NULL, 1, 'documents/tw-doc-1.pdf', 1310720, 12, 1, 1),
    ('tw-doc-2', 'Quark Mini Board Datasheet', 'Q', 'Quark Mini Board Datasheet', 'Datasheet', NULL, 0, 'documents/tw-doc-2.pdf', 409600, 4, 1, 1),
    ('tw-doc-3', 'Conference Programme', 'C', 'Conference Programme', 'All sessions', NULL, 1, 'documents/tw-doc-3.pdf', 921600, 8, 1, 1);

INSERT INTO LISTS (uuid, title, first_letter, entity_type, items, highlight_on_maps) VALUES
    ('tw-list-1', 'Hardware Trail', 'H', 'booths', 'tw-booth-2 tw-booth-3', 1),
    ('tw-list-2', 'Featured Products', 'F', 'products', 'tw-product-1 tw-product-2', 0);

INSERT INTO MORE_TAB (uuid, title, row_top, description, type, link, phone, email, website, value_full_url, item_order) VALUES
    ('tw-more-1', 'About Tech Week', 'About Tech Week', '<p>Tech Week is a conference for people who build software and hardware.</p>', 'detail', NULL, NULL, NULL, NULL, NULL, 1),
    ('tw-more-2', 'Wi-Fi and Venue', 'Wi-Fi and Venue', NULL, 'link', 'https://techweek.example/venue', NULL, NULL, NULL, NULL, 2),
    ('tw-more-3', 'Conference News', 'Conference News', NULL, 'newsfeed', NULL, NULL, NULL, NULL, NULL, 3),
    ('tw-more-4', 'Info Desk', 'Info Desk', NULL, 'phone', '+39 06 5550100', '+39 06 5550100', 'info@techweek.example', 'https://techweek.example', NULL, 4);

INSERT INTO EVENT_NEWS (uuid, title, description, summary, link, image_url, pub_date, read, more_tab_uuid, more_tab_link) VALUES
    ('tw-news-1', 'Programme online', 'The full programme is now available.', '<p>All talks and workshops are now listed in the app.</p>', NULL, NULL, 2153815200000, 0, 'tw-more-3', NULL),
    ('tw-news-2', 'Startup pitch applications', 'Apply for a pitch slot.', '<p>Young companies can apply for one of ten pitch slots.</p>', NULL, NULL, 2155366800000, 0, 'tw-more-3', NULL);

INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, title, file_url, file_type) VALUES
    ('tw-encl-1-1', 'tw-news-1', 'Programme', 'documents/tw-news-1-1.pdf', 'application/pdf');

COMMIT;
