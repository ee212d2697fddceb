/*
 * Collects the content database's table and column names as String constants, so that queries and
 * cursor reads spell each name in one place. Top-level fields hold every column name. Each nested
 * class re-exports a subset for one table by assigning the top-level field, so BOOTH.UUID and
 * TRACK.UUID both equal "uuid". The class has no state or behavior and cannot be instantiated.
 * Every field is a compile-time constant, so javac inlines its value into each class that reads
 * it, and changing a value means recompiling those classes too.
 */
package com.sollezo.database.generated;

/**
 * Table and column names of the event content database (src/main/content/data/schema.sql).
 * Tables are named as the {@link Entities} values; columns are snake_case. A nested class groups
 * the columns of one table. ANNOTATION, BOOTH, LOCATION, MODERATOR and PERSON are also plain
 * column names (the referencing column), so their nested classes are reached through the
 * {@code ((EntityColumns.BOOTH) null).UUID} form.
 */
@SuppressWarnings({"unused", "static-access"})
public final class EntityColumns {

    // Each constant's name() is the table name as written, so Entities.EVENT_NEWS.name() is
    // "EVENT_NEWS", and renaming a constant changes the table it names. Several constants share a
    // name with a top-level field or nested class. They never clash, because enum constants are
    // always reached through Entities.
    public enum Entities {
        EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES,
        PERSON,
        ANNOTATION,
        ATTENDEES,
        SESSION,
        VERSION,
        PRODUCT,
        BOOTH,
        DOCUMENT,
        SCAN,
        MODERATOR,
        TRACK,
        LOCATION,
        MORE_TAB,
        CONTACT_DETAIL,
        PRODUCT_CATEGORY,
        EVENT,
        BOOTH_LOCATION,
        BRAND,
        LISTS
    }

    // Same string as android.provider.BaseColumns._ID, which is the row-id column name Android's
    // CursorAdapter expects in its cursor.
    public static final String _ID = "_id";
    // Every nested class that exposes a uuid assigns it from here. The reference columns grouped
    // below store values of this column.
    public static final String UUID = "uuid";
    public static final String ACCESS = "access";

    // columns that reference other tables by uuid
    public static final String ANNOTATION = "annotation";
    // This field and the nested class BOOTH share a name. In an expression, Java resolves
    // EntityColumns.BOOTH to the field, because a variable obscures a type of the same name.
    // EntityColumns.BOOTH.UUID therefore does not compile: it would look up UUID on a String. The
    // same holds for ANNOTATION, LOCATION, MODERATOR and PERSON.
    public static final String BOOTH = "booth";
    public static final String LOCATION = "location";
    public static final String MODERATOR = "moderator";
    public static final String PERSON = "person";
    public static final String PARENT = "parent";
    public static final String PARENT_UUID = "parent_uuid";
    public static final String TRACK_UUID = "track_uuid";
    // Spelled without an underscore, unlike track_uuid and parent_uuid, so raw SQL must use this
    // exact spelling.
    public static final String SESSIONUUID = "sessionuuid";
    public static final String CONTACT_PERSON = "contact_person";
    public static final String SPONSORED_BY = "sponsored_by";
    public static final String MAP_LOCATION = "map_location";
    public static final String RECURRING_SESSION = "recurring_session";
    public static final String MORE_TAB_UUID = "more_tab_uuid";
    public static final String MORE_TAB_LINK = "more_tab_link";
    // EVENT_NEWS_ENCLOSURES carries this column, so each enclosure row points at one news row
    // through that row's uuid.
    public static final String EVENT_NEWS_UUID = "event_news_uuid";

    // space separated uuid lists
    public static final String BOOTHS = "booths";
    public static final String BRANDS = "brands";
    public static final String DOCUMENTS = "documents";
    // LISTS pairs this column with ENTITY_TYPE and HIGHLIGHT_ON_MAPS, and stores its uuids
    // separated by spaces.
    public static final String ITEMS = "items";

    // texts
    public static final String TITLE = "title";
    public static final String SHORT_TITLE = "short_title";
    public static final String DETAIL_TITLE = "detail_title";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SUMMARY = "summary";
    public static final String ROW_TOP = "row_top";
    public static final String ROW_BOTTOM = "row_bottom";
    public static final String FIRST_LETTER = "first_letter";
    public static final String LOWER_SHORT = "lower_short";
    public static final String LABEL = "label";
    public static final String TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String ENTITY_TYPE = "entity_type";
    public static final String FULL_NAME = "full_name";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String POSITION = "position";
    public static final String COMPANY = "company";
    public static final String EXHIBITOR = "exhibitor";
    public static final String PEOPLE_TITLES = "people_titles";
    public static final String LOCATION_TITLE = "location_title";
    public static final String TRACK_TITLE = "track_title";
    public static final String SESSION_TYPE = "session_type";
    public static final String PRODUCTCATEGORIES = "productcategories";
    public static final String FIRST_PRODUCT_CATEGORY = "first_product_category";
    public static final String BOOTH_NUMBER = "booth_number";
    public static final String COLOR = "color";
    public static final String VALUE = "value";
    public static final String VERSION = "version";

    // contact details
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String FAX = "fax";
    public static final String WEBSITE = "website";
    public static final String STREET = "street";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String LINKEDIN = "linkedin";
    public static final String XING = "xing";
    public static final String YOUTUBE = "youtube";
    public static final String INSTAGRAM = "instagram";

    // links and files
    public static final String LINK = "link";
    public static final String IMAGE_URL = "image_url";
    public static final String MEG_TABLE_IMAGE_FULL_URL = "meg_table_image_full_url";
    public static final String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
    public static final String VALUE_FULL_URL = "value_full_url";
    public static final String FILE_FULL_URL = "file_full_url";
    public static final String FILE_FILE_SIZE = "file_file_size";
    public static final String FILE_URL = "file_url";
    public static final String FILE_TYPE = "file_type";
    public static final String PDF_PAGE_COUNT = "pdf_page_count";
    public static final String SURVEY_LINK = "survey_link";
    public static final String QUESTION_LINK = "question_link";
    public static final String VOTING_LINK = "voting_link";
    public static final String RATING_LINK = "rating_link";

    // flags and numbers
    public static final String RECOMMENDED = "recommended";
    public static final String RECOMMENDATION_PRIORITY = "recommendation_priority";
    public static final String PREMIUM = "premium";
    public static final String ISMODERATOR = "ismoderator";
    public static final String PREVIEW_SESSION = "preview_session";
    public static final String SHARE = "share";
    public static final String PUBLIC = "public";
    public static final String READ = "read";
    public static final String DISPLAY_AS_MAP = "display_as_map";
    public static final String HIGHLIGHT_ON_MAPS = "highlight_on_maps";
    public static final String MAPFLOOR = "mapfloor";
    public static final String RANK = "rank";
    public static final String SESSION_ORDER = "session_order";
    public static final String TRACK_ORDER = "track_order";
    public static final String ITEM_ORDER = "item_order";

    // times: *_epoch and pub_date in epoch milliseconds (start_day_epoch: start of the day), start_time as "HH:mm"
    public static final String START_TIME_EPOCH = "start_time_epoch";
    public static final String END_TIME_EPOCH = "end_time_epoch";
    public static final String START_DAY_EPOCH = "start_day_epoch";
    public static final String START_TIME = "start_time";
    public static final String PUB_DATE = "pub_date";

    // map geometry, normalized to 0..1 of the map size
    public static final String CENTROID_NORMALIZED = "centroid_normalized";
    public static final String SVG_PATH_NORMALIZED = "svg_path_normalized";
    public static final String BOUNDING_BOX_NORMALIZED = "bounding_box_normalized";

    // Per-table subset for annotation rows. Both LOCATION and MAP_LOCATION here sit in the
    // uuid-reference group of the top-level constants.
    public static final class ANNOTATION {
        /**
         * Fields are assigned from qualified top-level names. Inside the nested class, the simple
         * name UUID would resolve to the field being declared, and a static final field
         * initialized from itself is a compile-time self-reference error.
         */
        public static final String UUID = EntityColumns.UUID;
        public static final String LABEL = EntityColumns.LABEL;
        /**
         * EntityColumns.LOCATION resolves to the String field "location", not to the nested class
         * LOCATION, because a variable obscures a type in expression context. The same rule makes
         * LOCATION.ANNOTATION and BOOTH_LOCATION.BOOTH plain strings.
         */
        public static final String LOCATION = EntityColumns.LOCATION;
        public static final String MAP_LOCATION = EntityColumns.MAP_LOCATION;
        public static final String CENTROID_NORMALIZED = EntityColumns.CENTROID_NORMALIZED;
        public static final String SVG_PATH_NORMALIZED = EntityColumns.SVG_PATH_NORMALIZED;
        public static final String BOUNDING_BOX_NORMALIZED = EntityColumns.BOUNDING_BOX_NORMALIZED;
    }

    // Reached through a null cast: ((EntityColumns.BOOTH) null).TITLE yields "title". Static field
    // access does not dereference the cast value, so no NullPointerException occurs. The
    // static-access suppression on the outer class silences the compiler warning for that form.
    public static final class BOOTH {
        public static final String UUID = EntityColumns.UUID;
        public static final String TITLE = EntityColumns.TITLE;
        public static final String TRACK_UUID = EntityColumns.TRACK_UUID;
        public static final String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static final String LOCATION = EntityColumns.LOCATION;
        public static final String CONTACT_PERSON = EntityColumns.CONTACT_PERSON;
    }

    public static final class LOCATION {
        public static final String UUID = EntityColumns.UUID;
        public static final String ROW_TOP = EntityColumns.ROW_TOP;
        public static final String DETAIL_TITLE = EntityColumns.DETAIL_TITLE;
        public static final String ANNOTATION = EntityColumns.ANNOTATION;
        public static final String MAPFLOOR = EntityColumns.MAPFLOOR;
    }

    // PERSON and SESSIONUUID both belong to the uuid-reference group, so a moderator row ties a
    // person row to a session row by their uuids.
    public static final class MODERATOR {
        public static final String PERSON = EntityColumns.PERSON;
        public static final String SESSIONUUID = EntityColumns.SESSIONUUID;
        public static final String CATEGORY = EntityColumns.CATEGORY;
    }

    public static final class PERSON {
        public static final String UUID = EntityColumns.UUID;
        public static final String ACCESS = EntityColumns.ACCESS;
        public static final String FULL_NAME = EntityColumns.FULL_NAME;
        public static final String POSITION = EntityColumns.POSITION;
        public static final String COMPANY = EntityColumns.COMPANY;
    }

    // BOOTH, ANNOTATION and LOCATION here are the lowercase column strings "booth", "annotation"
    // and "location", each holding a uuid reference.
    public static final class BOOTH_LOCATION {
        public static final String UUID = EntityColumns.UUID;
        public static final String BOOTH = EntityColumns.BOOTH;
        public static final String ANNOTATION = EntityColumns.ANNOTATION;
        public static final String LOCATION = EntityColumns.LOCATION;
        public static final String BOOTH_NUMBER = EntityColumns.BOOTH_NUMBER;
    }

    // START_DAY_EPOCH holds the start of the session's day in epoch milliseconds, so sessions on
    // the same day share one value. START_TIME_EPOCH and END_TIME_EPOCH hold the exact times.
    public static final class SESSION {
        public static final String PARENT = EntityColumns.PARENT;
        public static final String START_DAY_EPOCH = EntityColumns.START_DAY_EPOCH;
        public static final String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
        public static final String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
        public static final String ROW_TOP = EntityColumns.ROW_TOP;
        public static final String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static final String PREVIEW_SESSION = EntityColumns.PREVIEW_SESSION;
        public static final String SPONSORED_BY = EntityColumns.SPONSORED_BY;
        public static final String MODERATOR = EntityColumns.MODERATOR;
        public static final String LOCATION = EntityColumns.LOCATION;
        public static final String TRACK_UUID = EntityColumns.TRACK_UUID;
    }

    public static final class TRACK {
        public static final String UUID = EntityColumns.UUID;
        public static final String TITLE = EntityColumns.TITLE;
        public static final String SHORT_TITLE = EntityColumns.SHORT_TITLE;
        public static final String COLOR = EntityColumns.COLOR;
        public static final String TRACK_ORDER = EntityColumns.TRACK_ORDER;
    }

    // PUB_DATE is epoch milliseconds. READ sits with the flags and numbers, so it is a per-row
    // value rather than text.
    public static final class EVENT_NEWS {
        public static final String UUID = EntityColumns.UUID;
        public static final String TITLE = EntityColumns.TITLE;
        public static final String PUB_DATE = EntityColumns.PUB_DATE;
        public static final String IMAGE_URL = EntityColumns.IMAGE_URL;
        public static final String LINK = EntityColumns.LINK;
        public static final String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static final String SUMMARY = EntityColumns.SUMMARY;
        public static final String READ = EntityColumns.READ;
    }

    public static final class EVENT_NEWS_ENCLOSURES {
        public static final String EVENT_NEWS_UUID = EntityColumns.EVENT_NEWS_UUID;
        public static final String FILE_URL = EntityColumns.FILE_URL;
        public static final String FILE_TYPE = EntityColumns.FILE_TYPE;
    }

    public static final class LISTS {
        public static final String UUID = EntityColumns.UUID;
        public static final String TITLE = EntityColumns.TITLE;
        public static final String ENTITY_TYPE = EntityColumns.ENTITY_TYPE;
        public static final String ITEMS = EntityColumns.ITEMS;
        public static final String HIGHLIGHT_ON_MAPS = EntityColumns.HIGHLIGHT_ON_MAPS;
    }

    public static final class MORE_TAB {
        public static final String PHONE = EntityColumns.PHONE;
        public static final String EMAIL = EntityColumns.EMAIL;
        public static final String ACCESS = EntityColumns.ACCESS;
        public static final String TYPE = EntityColumns.TYPE;
        public static final String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static final String LINK = EntityColumns.LINK;
        public static final String VALUE_FULL_URL = EntityColumns.VALUE_FULL_URL;
    }

    public static final class PRODUCT {
        public static final String UUID = EntityColumns.UUID;
        public static final String TITLE = EntityColumns.TITLE;
        public static final String BOOTH = EntityColumns.BOOTH;
    }

    // PARENT_UUID holds another row's uuid. BOOTHS holds booth uuids separated by spaces, for
    // example "a b c" for three booths.
    public static final class PRODUCT_CATEGORY {
        public static final String PARENT_UUID = EntityColumns.PARENT_UUID;
        public static final String ROW_TOP = EntityColumns.ROW_TOP;
        public static final String BOOTHS = EntityColumns.BOOTHS;
    }

    public static final class DOCUMENT {
        public static final String ROW_TOP = EntityColumns.ROW_TOP;
        public static final String PDF_PAGE_COUNT = EntityColumns.PDF_PAGE_COUNT;
    }

    public static final class BRAND {
        public static final String TITLE = EntityColumns.TITLE;
    }

    // Private, so the class cannot be instantiated. None is needed, since every member is a static
    // constant or a nested holder of static constants.
    private EntityColumns() {
    }
}
