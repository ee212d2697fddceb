-- Content database of one event (android_data/content.sqlite).
-- Tables are named as EntityColumns.Entities, columns as the EntityColumns constants.
-- Conventions:
--   uuid lists: documents, brands, booths, items are space separated; BOOTH.location and
--   BOOTH.location_title are ';' separated (one entry per hall).
--   *_epoch and pub_date are epoch milliseconds (start_day_epoch = 00:00 of the day, UTC);
--   start_time is "HH:mm". Flags are 0/1. access = 1 means visible.
--   Map geometry is normalized to 0..1 of the map: centroid "x,y", bounding box "x,y,width,height",
--   svg path in SVG path syntax.
--   The user's attendees and scans are not here: they live in the user database (ATTENDEES, SCAN).

CREATE TABLE VERSION (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT,
    version TEXT,
    created INTEGER
);

CREATE TABLE EVENT (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    title TEXT,
    description TEXT,
    location_title TEXT,
    start_day_epoch INTEGER,
    end_time_epoch INTEGER,
    link TEXT,
    meg_basic_detail_image_full_url TEXT
);

CREATE TABLE TRACK (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    title TEXT,
    short_title TEXT,
    color INTEGER,
    track_order INTEGER
);

CREATE TABLE LOCATION (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    row_top TEXT,
    row_bottom TEXT,
    detail_title TEXT,
    description TEXT,
    lower_short TEXT,
    first_letter TEXT,
    annotation TEXT,
    display_as_map INTEGER DEFAULT 0,
    mapfloor INTEGER,
    meg_basic_detail_image_full_url TEXT,
    meg_table_image_full_url TEXT
);

CREATE TABLE ANNOTATION (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    label TEXT,
    location TEXT,
    map_location TEXT,
    centroid_normalized TEXT,
    svg_path_normalized TEXT,
    bounding_box_normalized TEXT
);

CREATE TABLE BOOTH (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    type TEXT,
    recommended INTEGER DEFAULT 0,
    recommendation_priority INTEGER DEFAULT 0,
    location TEXT,
    location_title TEXT,
    track_uuid TEXT,
    track_title TEXT,
    brands TEXT,
    documents TEXT,
    contact_person TEXT,
    people_titles TEXT,
    productcategories TEXT,
    first_product_category TEXT,
    country TEXT,
    link TEXT,
    meg_table_image_full_url TEXT,
    meg_basic_detail_image_full_url TEXT
);

CREATE TABLE BOOTH_LOCATION (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    booth TEXT,
    location TEXT,
    annotation TEXT,
    booth_number TEXT,
    row_top TEXT
);

CREATE TABLE PERSON (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    full_name TEXT,
    first_name TEXT,
    last_name TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    position TEXT,
    company TEXT,
    exhibitor TEXT,
    country TEXT,
    ismoderator INTEGER DEFAULT 0,
    recommended INTEGER DEFAULT 0,
    documents TEXT,
    meg_table_image_full_url TEXT,
    meg_basic_detail_image_full_url TEXT
);

CREATE TABLE CONTACT_DETAIL (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    company TEXT,
    email TEXT,
    phone TEXT,
    fax TEXT,
    website TEXT,
    street TEXT,
    zip TEXT,
    city TEXT,
    country TEXT,
    facebook TEXT,
    twitter TEXT,
    linkedin TEXT,
    xing TEXT,
    youtube TEXT,
    instagram TEXT
);

CREATE TABLE SESSION (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    type TEXT,
    session_type TEXT,
    track_uuid TEXT,
    track_title TEXT,
    location TEXT,
    location_title TEXT,
    moderator TEXT,
    people_titles TEXT,
    exhibitor TEXT,
    sponsored_by TEXT,
    parent TEXT,
    preview_session INTEGER DEFAULT 0,
    recurring_session TEXT,
    recommended INTEGER DEFAULT 0,
    rank INTEGER DEFAULT 0,
    session_order INTEGER DEFAULT 0,
    start_time_epoch INTEGER,
    end_time_epoch INTEGER,
    start_day_epoch INTEGER,
    start_time TEXT,
    documents TEXT,
    survey_link TEXT,
    question_link TEXT,
    voting_link TEXT,
    rating_link TEXT,
    meg_table_image_full_url TEXT,
    meg_basic_detail_image_full_url TEXT
);

CREATE TABLE MODERATOR (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    person TEXT,
    sessionuuid TEXT,
    category TEXT
);

CREATE TABLE PRODUCT (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    booth TEXT,
    exhibitor TEXT,
    location_title TEXT,
    productcategories TEXT,
    premium INTEGER DEFAULT 0,
    recommended INTEGER DEFAULT 0,
    documents TEXT,
    link TEXT,
    meg_table_image_full_url TEXT,
    meg_basic_detail_image_full_url TEXT
);

CREATE TABLE PRODUCT_CATEGORY (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    exhibitor TEXT,
    parent_uuid TEXT,
    booths TEXT
);

CREATE TABLE BRAND (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    name TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    exhibitor TEXT,
    location_title TEXT,
    meg_table_image_full_url TEXT
);

CREATE TABLE DOCUMENT (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    row_top TEXT,
    row_bottom TEXT,
    description TEXT,
    recommended INTEGER DEFAULT 0,
    file_full_url TEXT,
    file_file_size INTEGER,
    pdf_page_count INTEGER,
    share INTEGER DEFAULT 1,
    public INTEGER DEFAULT 1
);

CREATE TABLE LISTS (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    first_letter TEXT,
    entity_type TEXT,
    items TEXT,
    highlight_on_maps INTEGER DEFAULT 0
);

CREATE TABLE MORE_TAB (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    access INTEGER DEFAULT 1,
    title TEXT,
    row_top TEXT,
    description TEXT,
    type TEXT,
    link TEXT,
    phone TEXT,
    email TEXT,
    website TEXT,
    value_full_url TEXT,
    item_order INTEGER
);

CREATE TABLE EVENT_NEWS (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    title TEXT,
    description TEXT,
    summary TEXT,
    link TEXT,
    image_url TEXT,
    pub_date INTEGER,
    read INTEGER DEFAULT 0,
    more_tab_uuid TEXT,
    more_tab_link TEXT
);

CREATE TABLE EVENT_NEWS_ENCLOSURES (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    event_news_uuid TEXT,
    title TEXT,
    file_url TEXT,
    file_type TEXT
);

CREATE INDEX booth_uuid ON BOOTH (uuid);
CREATE INDEX booth_location_booth ON BOOTH_LOCATION (booth);
CREATE INDEX person_uuid ON PERSON (uuid);
CREATE INDEX session_uuid ON SESSION (uuid);
CREATE INDEX moderator_session ON MODERATOR (sessionuuid);
CREATE INDEX contact_detail_uuid ON CONTACT_DETAIL (uuid);
CREATE INDEX annotation_map_location ON ANNOTATION (map_location);
