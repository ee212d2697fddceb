-- Sample content of the event 'fairexpo' (Fair Expo 2038). Invented, generic texts.
-- Load after schema.sql: cat schema.sql fairexpo.sql | sqlite3 content.sqlite

BEGIN TRANSACTION;

INSERT INTO VERSION (uuid, version, created) VALUES
    ('fx-version', '12', 2149200000000);

INSERT INTO EVENT (uuid, title, description, location_title, start_day_epoch, end_time_epoch, link, meg_basic_detail_image_full_url) VALUES
    ('fx-event', 'Fair Expo 2038', 'Three days of exhibitors, product launches and talks for the industrial supply trade.', 'Riverside Exhibition Centre', 2151792000000, 2152029600000, NULL, NULL);

INSERT INTO TRACK (uuid, title, short_title, color, track_order) VALUES
    ('fx-track-1', 'Industry Talks', 'Talks', -14776091, 1),
    ('fx-track-2', 'Product Launches', 'Launch', -12345273, 2),
    ('fx-track-3', 'Workshops', 'Workshop', -291840, 3);

INSERT INTO LOCATION (uuid, title, row_top, row_bottom, detail_title, description, lower_short, first_letter, annotation, display_as_map, mapfloor, meg_basic_detail_image_full_url, meg_table_image_full_url) VALUES
    ('fx-hall-1', 'Hall 1', 'Hall 1', NULL, 'Hall 1', 'Floor plan of Hall 1.', 'h1', 'H', NULL, 1, 0, NULL, NULL),
    ('fx-hall-2', 'Hall 2', 'Hall 2', NULL, 'Hall 2', 'Floor plan of Hall 2.', 'h2', 'H', NULL, 1, 1, NULL, NULL),
    ('fx-room-1', 'Forum Stage', 'Forum Stage', 'Hall 1', 'Forum Stage', 'Forum Stage in Hall 1.', 'forum stage', 'F', 'fx-ann-room-1', 0, 0, NULL, NULL),
    ('fx-room-2', 'Room 2', 'Room 2', 'Hall 2', 'Room 2', 'Room 2 in Hall 2.', 'room 2', 'R', 'fx-ann-room-2', 0, 1, NULL, NULL),
    ('fx-room-3', 'Room 10', 'Room 10', 'Hall 2', 'Room 10', 'Room 10 in Hall 2.', 'room 10', 'R', 'fx-ann-room-3', 0, 1, NULL, NULL);

INSERT INTO BOOTH (uuid, title, first_letter, row_top, row_bottom, description, type, recommended, recommendation_priority, location, location_title, track_uuid, track_title, brands, documents, contact_person, people_titles, productcategories, first_product_category, country, link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('fx-booth-1', 'Acme Tools', 'A', 'Acme Tools', 'Hand and power tools', 'Acme Tools makes hand and power tools for workshops of every size.', 'exhibitor', 1, 10, 'fx-hall-1;fx-hall-2', 'Hall 1;Hall 2', 'fx-track-2', 'Product Launches', 'fx-brand-1 fx-brand-2', 'fx-doc-1', 'fx-person-1', 'Anna Berg', 'Tools,Power tools', 'Tools', 'Germany', 'https://acme-tools.example', NULL, NULL),
    ('fx-booth-2', 'Brightline Lighting', 'B', 'Brightline Lighting', 'LED lighting systems', 'Brightline designs energy saving LED lighting for halls and offices.', 'exhibitor', 1, 5, 'fx-hall-1', 'Hall 1', 'fx-track-2', 'Product Launches', 'fx-brand-3', 'fx-doc-2', 'fx-person-2', 'Ben Ortiz', 'Lighting', 'Lighting', 'Spain', 'https://brightline.example', NULL, NULL),
    ('fx-booth-3', 'Cobalt Safety', 'C', 'Cobalt Safety', 'Protective equipment', 'Cobalt Safety supplies protective clothing, gloves and helmets.', 'exhibitor', 0, 0, 'fx-hall-1', 'Hall 1', 'fx-track-1', 'Industry Talks', 'fx-brand-4', NULL, 'fx-person-3', 'Chen Li', 'Safety', 'Safety', 'Netherlands', 'https://cobalt-safety.example', NULL, NULL),
    ('fx-booth-4', 'Delta Fasteners', 'D', 'Delta Fasteners', 'Screws, bolts and anchors', 'Delta Fasteners stocks more than ten thousand kinds of screws and anchors.', 'exhibitor', 0, 0, 'fx-hall-2', 'Hall 2', NULL, NULL, NULL, NULL, NULL, NULL, 'Tools', 'Tools', 'Italy', NULL, NULL, NULL),
    ('fx-booth-5', 'Evergreen Packaging', 'E', 'Evergreen Packaging', 'Recyclable packaging', 'Evergreen Packaging produces boxes and fillers from recycled paper.', 'exhibitor', 0, 0, 'fx-hall-2', 'Hall 2', 'fx-track-3', 'Workshops', NULL, 'fx-doc-3', NULL, NULL, 'Packaging', 'Packaging', 'Austria', 'https://evergreen-pack.example', NULL, NULL),
    ('fx-booth-6', 'Fjord Logistics', 'F', 'Fjord Logistics', 'Warehouse software', 'Fjord Logistics offers software for stock control and shipping.', 'partner', 0, 0, 'fx-hall-2', 'Hall 2', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Norway', NULL, NULL, NULL);

INSERT INTO BOOTH_LOCATION (uuid, booth, location, annotation, booth_number, row_top) VALUES
    ('fx-bl-1-1', 'fx-booth-1', 'fx-hall-1', 'fx-ann-booth-1-1', 'A12', 'Hall 1'),
    ('fx-bl-1-2', 'fx-booth-1', 'fx-hall-2', 'fx-ann-booth-1-2', 'B04', 'Hall 2'),
    ('fx-bl-2-1', 'fx-booth-2', 'fx-hall-1', 'fx-ann-booth-2-1', 'A20', 'Hall 1'),
    ('fx-bl-3-1', 'fx-booth-3', 'fx-hall-1', 'fx-ann-booth-3-1', 'A31', 'Hall 1'),
    ('fx-bl-4-1', 'fx-booth-4', 'fx-hall-2', 'fx-ann-booth-4-1', 'B10', 'Hall 2'),
    ('fx-bl-5-1', 'fx-booth-5', 'fx-hall-2', 'fx-ann-booth-5-1', 'B22', 'Hall 2'),
    ('fx-bl-6-1', 'fx-booth-6', 'fx-hall-2', 'fx-ann-booth-5-1', 'B22', 'Hall 2');

INSERT INTO ANNOTATION (uuid, label, location, map_location, centroid_normalized, svg_path_normalized, bounding_box_normalized) VALUES
    ('fx-ann-room-1', 'Forum Stage', 'fx-room-1', 'fx-hall-1', '0.80,0.20', 'M0.75,0.16 L0.85,0.16 L0.85,0.24 L0.75,0.24 Z', '0.75,0.16,0.10,0.08'),
    ('fx-ann-room-2', 'Room 2', 'fx-room-2', 'fx-hall-2', '0.15,0.80', 'M0.10,0.76 L0.20,0.76 L0.20,0.84 L0.10,0.84 Z', '0.10,0.76,0.10,0.08'),
    ('fx-ann-room-3', 'Room 10', 'fx-room-3', 'fx-hall-2', '0.85,0.80', 'M0.80,0.76 L0.90,0.76 L0.90,0.84 L0.80,0.84 Z', '0.80,0.76,0.10,0.08'),
    ('fx-ann-booth-1-1', 'A12', 'fx-hall-1', 'fx-hall-1', '0.20,0.30', 'M0.17,0.28 L0.23,0.28 L0.23,0.32 L0.17,0.32 Z', '0.17,0.28,0.06,0.04'),
    ('fx-ann-booth-1-2', 'B04', 'fx-hall-2', 'fx-hall-2', '0.30,0.25', 'M0.27,0.23 L0.33,0.23 L0.33,0.27 L0.27,0.27 Z', '0.27,0.23,0.06,0.04'),
    ('fx-ann-booth-2-1', 'A20', 'fx-hall-1', 'fx-hall-1', '0.45,0.30', 'M0.42,0.28 L0.48,0.28 L0.48,0.32 L0.42,0.32 Z', '0.42,0.28,0.06,0.04'),
    ('fx-ann-booth-3-1', 'A31', 'fx-hall-1', 'fx-hall-1', '0.65,0.55', 'M0.62,0.53 L0.68,0.53 L0.68,0.57 L0.62,0.57 Z', '0.62,0.53,0.06,0.04'),
    ('fx-ann-booth-4-1', 'B10', 'fx-hall-2', 'fx-hall-2', '0.50,0.40', 'M0.47,0.38 L0.53,0.38 L0.53,0.42 L0.47,0.42 Z', '0.47,0.38,0.06,0.04'),
    ('fx-ann-booth-5-1', 'B22', 'fx-hall-2', 'fx-hall-2', '0.70,0.45', 'M0.67,0.43 L0.73,0.43 L0.73,0.47 L0.67,0.47 Z', '0.67,0.43,0.06,0.04');

INSERT INTO PERSON (uuid, title, full_name, first_name, last_name, first_letter, row_top, row_bottom, description, position, company, exhibitor, country, ismoderator, recommended, documents, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('fx-person-1', NULL, 'Anna Berg', 'Anna', 'Berg', 'B', 'Anna Berg', 'Head of Sales, Acme Tools', 'Anna has worked in the tool trade for fifteen years.', 'Head of Sales', 'Acme Tools', 'Acme Tools', 'Germany', 1, 1, 'fx-doc-1', NULL, NULL),
    ('fx-person-2', NULL, 'Ben Ortiz', 'Ben', 'Ortiz', 'O', 'Ben Ortiz', 'Product Manager, Brightline Lighting', 'Ben leads the product team for office lighting.', 'Product Manager', 'Brightline Lighting', 'Brightline Lighting', 'Spain', 1, 0, NULL, NULL, NULL),
    ('fx-person-3', NULL, 'Chen Li', 'Chen', 'Li', 'L', 'Chen Li', 'Safety Engineer, Cobalt Safety', 'Chen tests protective equipment against the current standards.', 'Safety Engineer', 'Cobalt Safety', 'Cobalt Safety', 'Netherlands', 1, 0, NULL, NULL, NULL),
    ('fx-person-4', 'Dr.', 'Dana Novak', 'Dana', 'Novak', 'N', 'Dana Novak', 'Researcher, Institute for Materials', 'Dana researches durable and recyclable materials.', 'Researcher', 'Institute for Materials', NULL, 'Czech Republic', 1, 1, NULL, NULL, NULL),
    ('fx-person-5', NULL, 'Erik Lund', 'Erik', 'Lund', 'L', 'Erik Lund', 'Event Manager, Fair Expo', 'Erik organises the talk programme of the fair.', 'Event Manager', 'Fair Expo', NULL, 'Denmark', 0, 0, NULL, NULL, NULL),
    ('fx-person-6', NULL, 'Farah Khan', 'Farah', 'Khan', 'K', 'Farah Khan', 'Consultant, Khan Consulting', 'Farah advises small companies on supply chains.', 'Consultant', 'Khan Consulting', NULL, 'United Kingdom', 1, 0, NULL, NULL, NULL);

INSERT INTO CONTACT_DETAIL (uuid, company, email, phone, fax, website, street, zip, city, country, facebook, twitter, linkedin, xing, youtube, instagram) VALUES
    ('fx-booth-1', 'Acme Tools', 'info@acme-tools.example', '+49 30 1234567', '+49 30 1234568', 'https://acme-tools.example', 'Werkstrasse 5', '10115', 'Berlin', 'Germany', NULL, NULL, 'https://linkedin.example/acme-tools', NULL, NULL, NULL),
    ('fx-booth-2', 'Brightline Lighting', 'hello@brightline.example', '+34 91 555 0101', NULL, 'https://brightline.example', 'Calle Mayor 12', '28013', 'Madrid', 'Spain', NULL, NULL, NULL, NULL, NULL, 'https://instagram.example/brightline'),
    ('fx-booth-3', 'Cobalt Safety', 'sales@cobalt-safety.example', '+31 20 555 0199', NULL, 'https://cobalt-safety.example', NULL, NULL, 'Amsterdam', 'Netherlands', NULL, 'https://twitter.example/cobaltsafety', NULL, NULL, NULL, NULL),
    ('fx-booth-4', 'Delta Fasteners', 'orders@delta-fasteners.example', '+39 02 555 0123', NULL, NULL, 'Via Roma 3', '20121', 'Milano', 'Italy', NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-booth-5', 'Evergreen Packaging', 'contact@evergreen-pack.example', '+43 1 555 0177', NULL, 'https://evergreen-pack.example', NULL, NULL, 'Wien', 'Austria', NULL, NULL, NULL, NULL, 'https://youtube.example/evergreen', NULL),
    ('fx-booth-6', 'Fjord Logistics', 'post@fjord-logistics.example', '+47 22 55 01 44', NULL, NULL, NULL, NULL, 'Oslo', 'Norway', 'https://facebook.example/fjordlogistics', NULL, NULL, NULL, NULL, NULL),
    ('fx-person-1', 'Acme Tools', 'anna.berg@acme-tools.example', '+49 30 1234570', NULL, NULL, NULL, NULL, 'Berlin', 'Germany', NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-person-2', 'Brightline Lighting', 'ben.ortiz@brightline.example', NULL, NULL, NULL, NULL, NULL, NULL, 'Spain', NULL, NULL, 'https://linkedin.example/benortiz', NULL, NULL, NULL),
    ('fx-person-3', 'Cobalt Safety', 'chen.li@cobalt-safety.example', NULL, NULL, NULL, NULL, NULL, NULL, 'Netherlands', NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-person-4', 'Institute for Materials', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Czech Republic', NULL, 'https://twitter.example/dananovak', NULL, NULL, NULL, NULL),
    ('fx-person-5', 'Fair Expo', 'erik.lund@fairexpo.example', '+45 33 55 01 10', NULL, NULL, NULL, NULL, NULL, 'Denmark', NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-person-6', 'Khan Consulting', 'farah@khan-consulting.example', NULL, NULL, NULL, NULL, NULL, NULL, 'United Kingdom', NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO SESSION (uuid, title, first_letter, row_top, row_bottom, description, type, session_type, track_uuid, track_title, location, location_title, moderator, people_titles, exhibitor, sponsored_by, parent, preview_session, recurring_session, recommended, rank, session_order, start_time_epoch, end_time_epoch, start_day_epoch, start_time, documents, survey_link, question_link, voting_link, rating_link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('fx-session-1', 'Opening Keynote: The Future of Supply', 'O', 'Opening Keynote: The Future of Supply', 'Dana Novak, Erik Lund', 'The fair opens with a look at the trends shaping industrial supply.', 'keynote', 'keynote', 'fx-track-1', 'Industry Talks', 'fx-room-1', 'Forum Stage', 'speaker;fx-person-4', 'Dana Novak, Erik Lund', NULL, NULL, NULL, 0, NULL, 1, 1, 1, 2151828000000, 2151831600000, 2151792000000, '10:00', 'fx-doc-4', NULL, 'https://qa.example/fx-keynote', NULL, NULL, NULL, NULL),
    ('fx-session-2', 'New Cordless Tools', 'N', 'New Cordless Tools', 'Anna Berg', 'Acme Tools presents its new line of cordless tools.', 'talk', 'talk', 'fx-track-2', 'Product Launches', 'fx-room-2', 'Room 2', 'speaker;fx-person-1', 'Anna Berg', 'Acme Tools', 'fx-booth-1', NULL, 0, NULL, 0, 2, 2, 2151833400000, 2151836100000, 2151792000000, '11:30', NULL, 'https://survey.example/fx-tools', NULL, NULL, NULL, NULL, NULL),
    ('fx-session-3', 'Lighting Workshop', 'L', 'Lighting Workshop', 'Ben Ortiz', 'Hands-on workshop on planning LED lighting for halls.', 'talk', 'talk', 'fx-track-3', 'Workshops', 'fx-room-3', 'Room 10', 'speaker;fx-person-2', 'Ben Ortiz', 'Brightline Lighting', 'fx-booth-2', NULL, 0, 'fx-series-1', 0, 3, 3, 2151842400000, 2151847800000, 2151792000000, '14:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-session-4', 'Lighting Workshop', 'L', 'Lighting Workshop', 'Ben Ortiz', 'Hands-on workshop on planning LED lighting for halls.', 'talk', 'talk', 'fx-track-3', 'Workshops', 'fx-room-3', 'Room 10', 'speaker;fx-person-2', 'Ben Ortiz', 'Brightline Lighting', 'fx-booth-2', NULL, 0, 'fx-series-1', 0, 4, 4, 2151928800000, 2151934200000, 2151878400000, '14:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-session-5', 'Safety Day', 'S', 'Safety Day', 'Chen Li, Farah Khan', 'A morning on workplace safety with short talks and a panel.', 'talk', 'talk', 'fx-track-1', 'Industry Talks', 'fx-room-1', 'Forum Stage', 'speaker;fx-person-3', 'Chen Li, Farah Khan', NULL, NULL, NULL, 0, NULL, 0, 5, 5, 2151914400000, 2151921600000, 2151878400000, '10:00', NULL, NULL, NULL, NULL, 'https://rating.example/fx-safety', NULL, NULL),
    ('fx-session-6', 'Safety Day: Gloves and Helmets', 'S', 'Safety Day: Gloves and Helmets', 'Chen Li', 'What the new standards mean for gloves and helmets.', 'talk', 'talk', 'fx-track-1', 'Industry Talks', 'fx-room-1', 'Forum Stage', 'speaker;fx-person-3', 'Chen Li', NULL, NULL, 'fx-session-5', 0, NULL, 0, 6, 6, 2151914400000, 2151916200000, 2151878400000, '10:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-session-7', 'Safety Day: Panel', 'S', 'Safety Day: Panel', 'Farah Khan, Chen Li', 'Panel discussion on safety in small warehouses.', 'talk', 'talk', 'fx-track-1', 'Industry Talks', 'fx-room-1', 'Forum Stage', 'speaker;fx-person-6', 'Farah Khan, Chen Li', NULL, NULL, 'fx-session-5', 0, NULL, 0, 7, 7, 2151917100000, 2151919800000, 2151878400000, '10:45', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    ('fx-session-8', 'Preview: Packaging Awards', 'P', 'Preview: Packaging Awards', NULL, 'A first look at the nominees of the packaging awards.', 'talk', 'talk', 'fx-track-2', 'Product Launches', 'fx-room-2', 'Room 2', NULL, NULL, 'Evergreen Packaging', 'fx-booth-5', NULL, 1, NULL, 0, 8, 8, 2151997200000, 2151999000000, 2151964800000, '09:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO MODERATOR (uuid, person, sessionuuid, category) VALUES
    ('fx-mod-1-1', 'fx-person-4', 'fx-session-1', 'speaker'),
    ('fx-mod-1-2', 'fx-person-5', 'fx-session-1', 'moderator'),
    ('fx-mod-1-org', 'fx-person-5', 'fx-session-1', 'organizer'),
    ('fx-mod-2-1', 'fx-person-1', 'fx-session-2', 'speaker'),
    ('fx-mod-2-org', 'fx-person-1', 'fx-session-2', 'organizer'),
    ('fx-mod-3-1', 'fx-person-2', 'fx-session-3', 'speaker'),
    ('fx-mod-4-1', 'fx-person-2', 'fx-session-4', 'speaker'),
    ('fx-mod-5-1', 'fx-person-3', 'fx-session-5', 'speaker'),
    ('fx-mod-5-2', 'fx-person-6', 'fx-session-5', 'moderator'),
    ('fx-mod-5-org', 'fx-person-3', 'fx-session-5', 'organizer'),
    ('fx-mod-6-1', 'fx-person-3', 'fx-session-6', 'speaker'),
    ('fx-mod-7-1', 'fx-person-6', 'fx-session-7', 'moderator'),
    ('fx-mod-7-2', 'fx-person-3', 'fx-session-7', 'speaker');

INSERT INTO PRODUCT_CATEGORY (uuid, title, first_letter, row_top, row_bottom, description, exhibitor, parent_uuid, booths) VALUES
    ('fx-cat-1', 'Tools', 'T', 'Tools', 'Hand and power tools', NULL, 'Acme Tools, Delta Fasteners', NULL, 'fx-booth-1 fx-booth-4'),
    ('fx-cat-2', 'Power tools', 'P', 'Power tools', 'Cordless and corded', NULL, 'Acme Tools', 'fx-cat-1', 'fx-booth-1'),
    ('fx-cat-3', 'Lighting', 'L', 'Lighting', 'Lamps and systems', NULL, 'Brightline Lighting', NULL, 'fx-booth-2'),
    ('fx-cat-4', 'Safety', 'S', 'Safety', 'Protective equipment', NULL, 'Cobalt Safety', NULL, 'fx-booth-3'),
    ('fx-cat-5', 'Packaging', 'P', 'Packaging', 'Boxes and fillers', NULL, 'Evergreen Packaging', NULL, 'fx-booth-5');

INSERT INTO PRODUCT (uuid, title, first_letter, row_top, row_bottom, description, booth, exhibitor, location_title, productcategories, premium, recommended, documents, link, meg_table_image_full_url, meg_basic_detail_image_full_url) VALUES
    ('fx-product-1', 'Cordless Drill CD-18', 'C', 'Cordless Drill CD-18', 'Acme Tools', 'An 18 volt cordless drill with two batteries.', 'fx-booth-1', 'Acme Tools', 'Hall 1', 'Power tools', 1, 1, 'fx-doc-1', NULL, NULL, NULL),
    ('fx-product-2', 'Workbench Pro', 'W', 'Workbench Pro', 'Acme Tools', 'A foldable workbench with clamps.', 'fx-booth-1', 'Acme Tools', 'Hall 1', 'Tools', 0, 0, NULL, NULL, NULL, NULL),
    ('fx-product-3', 'Panel Light 60', 'P', 'Panel Light 60', 'Brightline Lighting', 'A flat LED panel for suspended ceilings.', 'fx-booth-2', 'Brightline Lighting', 'Hall 1', 'Lighting', 1, 0, 'fx-doc-2', NULL, NULL, NULL),
    ('fx-product-4', 'Safety Helmet S3', 'S', 'Safety Helmet S3', 'Cobalt Safety', 'A light helmet with adjustable straps.', 'fx-booth-3', 'Cobalt Safety', 'Hall 1', 'Safety', 0, 0, NULL, NULL, NULL, NULL),
    ('fx-product-5', 'Eco Box M', 'E', 'Eco Box M', 'Evergreen Packaging', 'A medium box made from recycled board.', 'fx-booth-5', 'Evergreen Packaging', 'Hall 2', 'Packaging', 0, 0, 'fx-doc-3', NULL, NULL, NULL);

INSERT INTO BRAND (uuid, title, name, first_letter, row_top, row_bottom, description, exhibitor, location_title, meg_table_image_full_url) VALUES
    ('fx-brand-1', 'AcmePro', 'AcmePro', 'A', 'AcmePro', 'Professional tools by Acme', 'Professional tools by Acme', 'Acme Tools', 'Hall 1', NULL),
    ('fx-brand-2', 'AcmeHome', 'AcmeHome', 'A', 'AcmeHome', 'Tools for the home workshop', 'Tools for the home workshop', 'Acme Tools', 'Hall 1', NULL),
    ('fx-brand-3', 'Brightline', 'Brightline', 'B', 'Brightline', 'LED lighting', 'LED lighting', 'Brightline Lighting', 'Hall 1', NULL),
    ('fx-brand-4', 'CobaltGuard', 'CobaltGuard', 'C', 'CobaltGuard', 'Protective clothing', 'Protective clothing', 'Cobalt Safety', 'Hall 1', NULL);

INSERT INTO DOCUMENT (uuid, title, first_letter, row_top, row_bottom, description, recommended, file_full_url, file_file_size, pdf_page_count, share, public) VALUES
    ('fx-doc-1', 'Acme Tools Catalogue', 'A', 'Acme Tools Catalogue', 'Catalogue 2038', NULL, 1, 'documents/fx-doc-1.pdf', 2411724, 48, 1, 1),
    ('fx-doc-2', 'Brightline Product Sheet', 'B', 'Brightline Product Sheet', 'Panel Light 60', NULL, 0, 'documents/fx-doc-2.pdf', 512000, 2, 1, 1),
    ('fx-doc-3', 'Evergreen Sustainability Report', 'E', 'Evergreen Sustainability Report', 'Report', NULL, 0, 'documents/fx-doc-3.pdf', 1048576, 16, 0, 1),
    ('fx-doc-4', 'Keynote Slides', 'K', 'Keynote Slides', 'Opening keynote', NULL, 0, 'documents/fx-doc-4.pdf', 3145728, 30, 1, 0),
    ('fx-doc-5', 'Hall Plan', 'H', 'Hall Plan', 'Overview of both halls', NULL, 0, 'documents/fx-doc-5.png', 6093, NULL, 1, 1);

INSERT INTO LISTS (uuid, title, first_letter, entity_type, items, highlight_on_maps) VALUES
    ('fx-list-1', 'Editor''s Picks', 'E', 'booths', 'fx-booth-1 fx-booth-2 fx-booth-5', 1),
    ('fx-list-2', 'Must-see Talks', 'M', 'sessions', 'fx-session-1 fx-session-5', 0);

INSERT INTO MORE_TAB (uuid, title, row_top, description, type, link, phone, email, website, value_full_url, item_order) VALUES
    ('fx-more-1', 'About the Fair', 'About the Fair', '<p>Fair Expo brings together suppliers and buyers of the industrial supply trade.</p>', 'detail', NULL, NULL, NULL, NULL, NULL, 1),
    ('fx-more-2', 'Getting There', 'Getting There', NULL, 'link', 'https://fairexpo.example/travel', NULL, NULL, NULL, NULL, 2),
    ('fx-more-3', 'Fair News', 'Fair News', NULL, 'newsfeed', NULL, NULL, NULL, NULL, NULL, 3),
    ('fx-more-4', 'Visitor Hotline', 'Visitor Hotline', NULL, 'phone', '+49 30 5550100', '+49 30 5550100', 'visitors@fairexpo.example', 'https://fairexpo.example', NULL, 4);

INSERT INTO EVENT_NEWS (uuid, title, description, summary, link, image_url, pub_date, read, more_tab_uuid, more_tab_link) VALUES
    ('fx-news-1', 'Registration is open', 'Get your visitor ticket now.', '<p>Visitor tickets for Fair Expo 2038 are now available online.</p>', NULL, NULL, 2147158800000, 0, NULL, NULL),
    ('fx-news-2', 'New hall plan', 'Hall 2 has been extended.', '<p>Hall 2 now hosts thirty more exhibitors.</p>', NULL, NULL, 2150280000000, 0, 'fx-more-3', NULL),
    ('fx-news-3', 'Keynote speaker announced', 'Dr. Dana Novak opens the fair.', '<p>Dr. Dana Novak will give the opening keynote.</p>', NULL, NULL, 2151043200000, 0, 'fx-more-3', NULL);

INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, title, file_url, file_type) VALUES
    ('fx-encl-2-1', 'fx-news-2', 'Hall plan', 'documents/fx-news-2-1.pdf', 'application/pdf');

COMMIT;
