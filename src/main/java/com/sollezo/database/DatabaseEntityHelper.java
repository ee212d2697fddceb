/*
 * Translates loosely spelled entity names into DatabaseEntityAliases constants, then into
 * generated EntityColumns.Entities tables, and builds SQL ORDER BY clauses for those tables. Three
 * string resolvers split related names to different degrees: resolveToDatabaseEntity keeps
 * speakers, moderators, top sponsors and maps apart, resolveToEntity folds some of them together
 * before falling back to it, and resolveToTableEntity folds them into broad table kinds.
 * resolveEntity is the bridge from an alias to a table, and getTableName and several sort builders
 * qualify columns through it, so an alias it does not map has no table name. Session orderings
 * read a flag from CurrentEventConfigurationProvider on each call, and text keys are usually
 * uppercased and compared with the locale-aware collation from defaultSortOrder.
 */
package com.sollezo.database;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;

import java.util.ArrayList;

/**
 * Holder of static helpers that keeps no fields, so each result depends only on its arguments, the
 * generated column constants and, for sessions, the current event configuration.
 */
public class DatabaseEntityHelper{



    /**
     * Alias set spanning table kinds, filter modes such as FAVORITES_ONLY and NOTES_ONLY,
     * messaging kinds and plural forms. isEntity compares constant names ignoring case, and
     * resolveEntity maps only the constants it lists, so a new constant has no table name until a
     * case is added there.
     */
    public static enum DatabaseEntityAliases{
        NONE,
        ATTENDEES,
        SCAN,
        SESSION,
        DOCUMENT,
        PRODUCT,
        PRODUCT_SPECIAL,
        BOOTH,
        SPEAKER,
        PERSON,
        PEOPLE,
        MODERATOR,
        RELATED_MODERATORS,
        TRACK,
        BOOTH_LOCATION,
        SESSION_LOCATION,
        EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES,
        EVENT,
        MAP,
        MORE_TAB,
        VERSION,
        LOCATION,
        PRODUCT_CATEGORY,
        CONTACT_DETAIL,
        ANNOTATION,
        TOP_SPONSOR,
        FAVORITES_ONLY,
        NOTES_ONLY,
        FAVORITES_AND_NOTES,
        FAVORITES,
        NOTES,
        BRAND,
        LISTS,

        Conversation,
        Message,
        Meeting,
        Inbox,

        // Plural reps
        SESSIONS,
        SCANS,
        BRANDS,
        PAGES,
        DOCUMENTS,
        PRODUCTS,
        BOOTHS,
        LOCATIONS
    }


    /**
     * Coarse mapping used when only the backing table kind matters: exhibitors and top sponsors
     * fold into BOOTH, maps and both location kinds into LOCATION, and speakers and moderators
     * into PERSON. Matching ignores case, so "Booths" and "BOOTHS" give the same result. Null or
     * any unlisted name returns NONE rather than null. Tracks, attendees, scans and filter names
     * are not recognised here, so "track" gives NONE.
     */
    public static DatabaseEntityAliases resolveToTableEntity(String alias){
        DatabaseEntityAliases r = DatabaseEntityAliases.NONE;
        if (alias == null){
            return r;
        }
        // The enclosure name lands on EVENT_NEWS here, the same constant as plain news, whereas
        // resolveToDatabaseEntity gives it EVENT_NEWS_ENCLOSURES.
        if (
            alias.equalsIgnoreCase("news") ||
            alias.equalsIgnoreCase("event_news")
        ) { r = DatabaseEntityAliases.EVENT_NEWS;
        } else if (alias.equalsIgnoreCase("event_news_enclosures")) { r = DatabaseEntityAliases.EVENT_NEWS;
        } else if (
                alias.equalsIgnoreCase("booth") ||
                alias.equalsIgnoreCase("booths")||
                alias.equalsIgnoreCase("exhibitor")||
                alias.equalsIgnoreCase("exhibitors")||
                alias.equalsIgnoreCase("top_sponsor") ||
                alias.equalsIgnoreCase("top_sponsors")
                ) { r = DatabaseEntityAliases.BOOTH;
        } else if (
                alias.equalsIgnoreCase("map") ||
                alias.equalsIgnoreCase("maps") ||
                alias.equalsIgnoreCase("location") ||
                alias.equalsIgnoreCase("locations") ||
                alias.equalsIgnoreCase("session_location") ||
                alias.equalsIgnoreCase("booth_location")
        ) { r = DatabaseEntityAliases.LOCATION;
        } else if (
                alias.equalsIgnoreCase("product") ||
                        alias.equalsIgnoreCase("products")
                ) { r = DatabaseEntityAliases.PRODUCT;
        } else if (
                alias.equalsIgnoreCase("document") ||
                        alias.equalsIgnoreCase("documents")
           ) {  r =  DatabaseEntityAliases.DOCUMENT;
        } else if (
                alias.equalsIgnoreCase("session") ||
                        alias.equalsIgnoreCase("sessions")
               ) { r = DatabaseEntityAliases.SESSION;
        } else if (
                alias.equalsIgnoreCase("person") ||
                alias.equalsIgnoreCase("persons") ||
                alias.equalsIgnoreCase("people") ||
                alias.equalsIgnoreCase("related_moderators") ||
                alias.equalsIgnoreCase("speaker") ||
                alias.equalsIgnoreCase("speakers") ||
                alias.equalsIgnoreCase("moderator") ||
                alias.equalsIgnoreCase("moderators")
            ) { r = DatabaseEntityAliases.PERSON;
        } else if (
                alias.equalsIgnoreCase("more_tab") ||
                alias.equalsIgnoreCase("more_tab_item") ||
                alias.equalsIgnoreCase("more_tab_items") ||
                alias.equalsIgnoreCase("moretabitems") ||
                alias.equalsIgnoreCase("MoreTabItem") ||
                alias.equalsIgnoreCase("pages") ||
                alias.equalsIgnoreCase("page") ||
                alias.equalsIgnoreCase("newsfeeds") ||
                        alias.equalsIgnoreCase("newsfeed")
           ) { r = DatabaseEntityAliases.MORE_TAB;
        } else if (
                alias.equalsIgnoreCase("list") ||
                alias.equalsIgnoreCase("lists")
        ) { r = DatabaseEntityAliases.LISTS;
        } else if (
                alias.equalsIgnoreCase("brand") ||
                        alias.equalsIgnoreCase("brands")
                ) { r = DatabaseEntityAliases.BRAND;
        } else if (
                alias.equalsIgnoreCase("product_category") ||
                alias.equalsIgnoreCase("product_categories") ||
                alias.equalsIgnoreCase("productcategories") ||
                alias.equalsIgnoreCase("category") ||
                alias.equalsIgnoreCase("categories")
        ) { r = DatabaseEntityAliases.PRODUCT_CATEGORY;
        }
        // Each branch only assigns r, so the first matching group wins and the NONE default
        // survives when no group matches.
        return r;
    } // resolveToTableEntity

    /**
     * Middle-grain mapping that overrides a few names and defers the rest to
     * resolveToDatabaseEntity. Compared with that method, enclosures become EVENT_NEWS, top
     * sponsors become BOOTH, every location name becomes MAP instead of LOCATION, and speakers and
     * moderators become PERSON instead of SPEAKER or MODERATOR. Example: "speakers" stops at
     * PERSON here, while "track" falls through and resolves to TRACK.
     */
    public static DatabaseEntityAliases resolveToEntity(String alias){


        DatabaseEntityAliases r = DatabaseEntityAliases.NONE;
        if (alias == null){
            return r;
        }

        // These overrides have to be tested before the fallback, because resolveToDatabaseEntity
        // would map the same names to finer constants.
        if (alias.equalsIgnoreCase("event_news_enclosures")){
            r = DatabaseEntityAliases.EVENT_NEWS;
        } else if (
            alias.equalsIgnoreCase("top_sponsor") ||
            alias.equalsIgnoreCase("top_sponsors")
        )
        {
            r = DatabaseEntityAliases.BOOTH;
        } else if (
            alias.equalsIgnoreCase("location") ||
            alias.equalsIgnoreCase("locations") ||
            alias.equalsIgnoreCase("session_location") ||
            alias.equalsIgnoreCase("booth_location")
        ) {
            // Location names go to MAP here; resolveEntity maps both MAP and LOCATION to the
            // LOCATION table, so table lookups still reach the same table.
            r = DatabaseEntityAliases.MAP;
        } else if (
                alias.equalsIgnoreCase("person") ||
                alias.equalsIgnoreCase("persons") ||
                alias.equalsIgnoreCase("people") ||
                alias.equalsIgnoreCase("related_moderators") ||
                alias.equalsIgnoreCase("speaker") ||
                alias.equalsIgnoreCase("speakers") ||
                alias.equalsIgnoreCase("moderator") ||
                alias.equalsIgnoreCase("moderators")
        ) {
             r = DatabaseEntityAliases.PERSON;
        } else {
             // Unknown names come back as NONE through this call.
             r = resolveToDatabaseEntity(alias);
        }
        return r;


    } // resolveToEntity

        /**
         * Finest-grained string resolver, in which each related name keeps its own constant:
         * "top_sponsors" gives TOP_SPONSOR, "speaker" SPEAKER, "moderators" MODERATOR, "maps" MAP
         * and "booth_location" LOCATION. It also recognises attendees, meetings, tracks, several
         * scan spellings and the favorites and notes filter names. Case is ignored in every
         * comparison, and null or an unlisted name gives NONE, never null.
         */
        public static DatabaseEntityAliases resolveToDatabaseEntity(String alias){

        DatabaseEntityAliases r = DatabaseEntityAliases.NONE;
        if (alias == null){
            return r;
        }

        // Among the filter names, "notes" selects NOTES_ONLY while plain "favorites" selects
        // FAVORITES_AND_NOTES. Only the singular "meeting" maps to Meeting.
        if (
            alias.equalsIgnoreCase("event_news") ||
            alias.equalsIgnoreCase("news")
        ) { r = DatabaseEntityAliases.EVENT_NEWS;
        } else if (alias.equalsIgnoreCase("event_news_enclosures")) { r = DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        } else if (
                alias.equalsIgnoreCase("booth") ||
                alias.equalsIgnoreCase("booths")||
                alias.equalsIgnoreCase("exhibitor")||
                alias.equalsIgnoreCase("exhibitors")
            ) { r = DatabaseEntityAliases.BOOTH;
        } else if (
                alias.equalsIgnoreCase("top_sponsor") ||
                        alias.equalsIgnoreCase("top_sponsors")
        ) { r = DatabaseEntityAliases.TOP_SPONSOR;
        } else if (
                alias.equalsIgnoreCase("map") ||
                alias.equalsIgnoreCase("maps")
        ) { r = DatabaseEntityAliases.MAP;
        } else if (
                alias.equalsIgnoreCase("location") ||
                        alias.equalsIgnoreCase("locations") ||
                        alias.equalsIgnoreCase("session_location") ||
                        alias.equalsIgnoreCase("booth_location")
        ) { r = DatabaseEntityAliases.LOCATION;
        } else if (
                alias.equalsIgnoreCase("product") ||
                alias.equalsIgnoreCase("products")
            ) { r = DatabaseEntityAliases.PRODUCT;
        } else if (
                alias.equalsIgnoreCase("document") ||
                alias.equalsIgnoreCase("documents")
            ) {  r =  DatabaseEntityAliases.DOCUMENT;
        } else if (
                alias.equalsIgnoreCase("session") ||
                alias.equalsIgnoreCase("sessions")
            ) { r = DatabaseEntityAliases.SESSION;
        } else if (
                alias.equalsIgnoreCase("person") ||
                        alias.equalsIgnoreCase("persons") ||
                        alias.equalsIgnoreCase("people") ||
                        alias.equalsIgnoreCase("related_moderators")
        ) { r = DatabaseEntityAliases.PERSON;
        } else if (
                alias.equalsIgnoreCase("speaker") ||
                alias.equalsIgnoreCase("speakers")
                ) { r = DatabaseEntityAliases.SPEAKER;
        } else if (
                alias.equalsIgnoreCase("moderator") ||
                        alias.equalsIgnoreCase("moderators")
                ) { r = DatabaseEntityAliases.MODERATOR;
        } else if (
                alias.equalsIgnoreCase("more_tab") ||
                        alias.equalsIgnoreCase("more_tab_item") ||
                        alias.equalsIgnoreCase("more_tab_items") ||
                        alias.equalsIgnoreCase("moretabitems") ||
                        alias.equalsIgnoreCase("MoreTabItem") ||
                        alias.equalsIgnoreCase("pages") ||
                        alias.equalsIgnoreCase("page") ||
                        alias.equalsIgnoreCase("newsfeeds") ||
                        alias.equalsIgnoreCase("newsfeed")
            ) { r = DatabaseEntityAliases.MORE_TAB;
        } else if (
                alias.equalsIgnoreCase("list") ||
                alias.equalsIgnoreCase("lists")
                ) { r = DatabaseEntityAliases.LISTS;
        } else if (
                alias.equalsIgnoreCase("track") ||
                        alias.equalsIgnoreCase("tracks")
                ) { r = DatabaseEntityAliases.TRACK;
        } else if (
                alias.equalsIgnoreCase("brand") ||
                        alias.equalsIgnoreCase("brands")
                ) { r = DatabaseEntityAliases.BRAND;
        } else if (
                alias.equalsIgnoreCase("product_category") ||
                alias.equalsIgnoreCase("product_categories") ||
                alias.equalsIgnoreCase("productcategories") ||
                alias.equalsIgnoreCase("category") ||
                alias.equalsIgnoreCase("categories")
        ) { r = DatabaseEntityAliases.PRODUCT_CATEGORY;
        } else if (
                alias.equalsIgnoreCase("attendee") ||
                alias.equalsIgnoreCase("attendees")
        ) { r = DatabaseEntityAliases.ATTENDEES;
        } else if (alias.equalsIgnoreCase("meeting")) { r = DatabaseEntityAliases.Meeting;
        } else if (
                alias.equalsIgnoreCase("scan") ||
                    alias.equalsIgnoreCase("scans") ||
                    alias.equalsIgnoreCase("coscans") ||
                    alias.equalsIgnoreCase("coscan") ||
                    alias.equalsIgnoreCase("co_scans") ||
                    alias.equalsIgnoreCase("co_scan")
        ) { r = DatabaseEntityAliases.SCAN;
        } else if (
                alias.equalsIgnoreCase("notes") ||
                alias.equalsIgnoreCase("notes_only")||
                alias.equalsIgnoreCase("notesonly")
        ) { r = DatabaseEntityAliases.NOTES_ONLY;
        } else if (
                alias.equalsIgnoreCase("favorites_only")||
                alias.equalsIgnoreCase("favoritesonly")||
                alias.equalsIgnoreCase("favoritesOnly")
        ) { r = DatabaseEntityAliases.FAVORITES_ONLY;
        } else if (
                alias.equalsIgnoreCase("favorites") ||
                alias.equalsIgnoreCase("favorites_and_notes")||
                alias.equalsIgnoreCase("favoritesandnotes")
        ) { r = DatabaseEntityAliases.FAVORITES_AND_NOTES;
        }

        return r;
    } // resolveToDatabaseEntity

    /**
     * Maps a singular alias to its plural constant: SESSION to SESSIONS, SCAN to SCANS, BRAND to
     * BRANDS, MORE_TAB to PAGES, DOCUMENT to DOCUMENTS, PRODUCT to PRODUCTS, BOOTH to BOOTHS,
     * PERSON and PEOPLE to PEOPLE, LOCATION to LOCATIONS. Any other constant, including plurals
     * and NONE, is returned unchanged, and null returns null. Apart from PEOPLE, the plural
     * constants have no case in resolveEntity, so getTableName returns null for them.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntityToPlural(DatabaseEntityAliases alias){

        if (alias == null){
            return null;
        }

        // Starting from the input lets the switch list only the values that change; with no
        // default branch, r stays as given for every other constant.
        DatabaseEntityAliases r = alias;

        switch (alias){

            case SESSION: {
                r = DatabaseEntityAliases.SESSIONS;
                break;
            }

            case SCAN: {
                r = DatabaseEntityAliases.SCANS;
                break;
            }

            case BRAND: {
                r = DatabaseEntityAliases.BRANDS;
                break;
            }

            case MORE_TAB: {
                r = DatabaseEntityAliases.PAGES; break;
            }

            case DOCUMENT: {
                r = DatabaseEntityAliases.DOCUMENTS;
                break;
            }

            case PRODUCT: {
                r = DatabaseEntityAliases.PRODUCTS;
                break;
            }

            case BOOTH: {
                r = DatabaseEntityAliases.BOOTHS;
                break;
            }

            case PERSON: {
                r = DatabaseEntityAliases.PEOPLE;
                break;
            }

            case PEOPLE: {
                r = DatabaseEntityAliases.PEOPLE;
                break;
            }

            case LOCATION: {
                r = DatabaseEntityAliases.LOCATIONS;
                break;
            }



        } // switch

        return r;

    } // resolveToDatabaseEntityToPlural


    // Utilities >>>
    public static String getTableName(DatabaseEntityAliases databaseEntityName) {

        String r = null;
        // Returns the name() of the generated table constant, so PEOPLE goes through
        // Entities.PERSON to "PERSON". Aliases that resolveEntity does not map, such as NONE, the
        // filters and most plurals, give null.
        EntityColumns.Entities e = resolveEntity(databaseEntityName);
        if (e != null){
            r = e.name();
        }

        return r;
    }

    /**
     * True when the string resolves to any constant other than NONE under the finest resolver. For
     * example, "coscan" gives SCAN and true, "banana" gives NONE and false, and null gives NONE
     * and false. Because resolveToDatabaseEntity returns NONE rather than null, the name
     * comparison decides the result.
     */
    public static boolean isEntity(String name) {
        DatabaseEntityAliases d = resolveToDatabaseEntity(name);
        if (d == null){
            return false;
        }
        return !d.name().equalsIgnoreCase(DatabaseEntityAliases.NONE.name());
    }

    /**
     * Bridges an alias to the generated table enum, with several aliases sharing one table.
     * SPEAKER, RELATED_MODERATORS, PEOPLE and PERSON all give PERSON; MAP, SESSION_LOCATION and
     * LOCATION give LOCATION; TOP_SPONSOR gives BOOTH; PRODUCT_SPECIAL gives PRODUCT. MODERATOR
     * and BOOTH_LOCATION keep their own constants. Null, NONE, the filter and messaging constants,
     * and plurals other than PEOPLE return null.
     */
    public static EntityColumns.Entities resolveEntity(DatabaseEntityAliases alias){

        if (alias == null){
            return null;
        }

        EntityColumns.Entities r = null;

        switch (alias){
            case EVENT_NEWS: {
                r = EntityColumns.Entities.EVENT_NEWS; break;
            }
            case EVENT_NEWS_ENCLOSURES: {
                r = EntityColumns.Entities.EVENT_NEWS_ENCLOSURES; break;
            }
            case SPEAKER: {
                r = EntityColumns.Entities.PERSON; break;
            }
            case ANNOTATION: {
                r = EntityColumns.Entities.ANNOTATION; break;
            }
            case ATTENDEES: {
                r = EntityColumns.Entities.ATTENDEES; break;
            }
            case SESSION: {
                r = EntityColumns.Entities.SESSION; break;
            }
            case VERSION: {
                r = EntityColumns.Entities.VERSION; break;
            }
            case PRODUCT_SPECIAL: {
                r = EntityColumns.Entities.PRODUCT; break;
            }
            case RELATED_MODERATORS: {
                r = EntityColumns.Entities.PERSON; break;
            }

            case BOOTH: {
                r = EntityColumns.Entities.BOOTH; break;
            }
            case DOCUMENT: {
                r = EntityColumns.Entities.DOCUMENT; break;
            }
            case SCAN: {
                r = EntityColumns.Entities.SCAN; break;
            }
            case PRODUCT: {
                r = EntityColumns.Entities.PRODUCT; break;
            }
            case PERSON: {
                r = EntityColumns.Entities.PERSON; break;
            }
            case PEOPLE: {
                r = EntityColumns.Entities.PERSON; break;
            }
            case MODERATOR: {
                r = EntityColumns.Entities.MODERATOR; break;
            }
            case TRACK: {
                r = EntityColumns.Entities.TRACK; break;
            }
            case MAP: {
                r = EntityColumns.Entities.LOCATION; break;
            }
            case SESSION_LOCATION: {
                r = EntityColumns.Entities.LOCATION; break;
            }
            case MORE_TAB: {
                r = EntityColumns.Entities.MORE_TAB; break;
            }
            case CONTACT_DETAIL: {
                r = EntityColumns.Entities.CONTACT_DETAIL; break;
            }
            case PRODUCT_CATEGORY: {
                r = EntityColumns.Entities.PRODUCT_CATEGORY; break;
            }
            case EVENT: {
                r = EntityColumns.Entities.EVENT; break;
            }
            case BOOTH_LOCATION: {
                r = EntityColumns.Entities.BOOTH_LOCATION; break;
            }
            case LOCATION: {
                r = EntityColumns.Entities.LOCATION; break;
            }
            case TOP_SPONSOR: {
                r = EntityColumns.Entities.BOOTH; break;
            }
            case BRAND: {
                r = EntityColumns.Entities.BRAND; break;
            }
            case LISTS: {
                r = EntityColumns.Entities.LISTS; break;
            }
            default: {
                break;
            }

        }

        return r;

    } // resolveEntity



    /**
     * Ordering for recommended list views. Sessions follow the RECOMMENDED path of
     * getSessionSortByRank, and booths and top sponsors put recommendation priority first. The
     * other listed kinds have no recommendation key and reuse getSortOrder unchanged. Null and
     * unlisted aliases such as NONE, SCAN and EVENT_NEWS give null.
     */
    public static String getRecommendedSortOrder(DatabaseEntityAliases databaseEntityAlias){
        String r = null;

        if (databaseEntityAlias == null){
            return r;
        }

        switch (databaseEntityAlias){
              case SESSION:
                  r = getSessionSortByRank(EntityColumns.RECOMMENDED);
                  break;
            case PRODUCT:
            case DOCUMENT:
            case MAP:
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
            case LOCATION:
            case PEOPLE:
            case PERSON:
            case MORE_TAB:
                case PRODUCT_CATEGORY:
                case CONTACT_DETAIL:
            case TRACK:
            case BRAND:
            case LISTS:
            case MODERATOR:
            case SPEAKER:
            case RELATED_MODERATORS:
            case PRODUCT_SPECIAL:
                r = getSortOrder(databaseEntityAlias); break;
            case BOOTH:
            case TOP_SPONSOR: {
                EntityColumns.Entities booth = EntityColumns.Entities.BOOTH;
                // Uses the same keys as the BOOTH case of getSortOrder, with priority prepended in
                // descending order, so a booth of priority 5 precedes one of priority 1 whatever
                // their titles. Columns are qualified with the BOOTH constant even for
                // TOP_SPONSOR, matching resolveEntity, which maps TOP_SPONSOR to the BOOTH table.
                r = booth + "." + EntityColumns.RECOMMENDATION_PRIORITY + " DESC, " + booth + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", " + booth + "." + EntityColumns.TITLE + defaultSortOrder() + ", " + booth + "." + EntityColumns.UUID + defaultSortOrder(); break;
            }

            default:
                break;
        }

        return r;
    }


    /**
     * Default ORDER BY fragment per alias, used directly and as the fallback of
     * getRecommendedSortOrder. Most clauses qualify columns with their table, through getTableName
     * or an Entities constant, which keeps them unambiguous when other tables are joined; LISTS,
     * MORE_TAB and the DOCUMENT title use bare column names. Unlisted aliases and null give null.
     */
    public static String getSortOrder(DatabaseEntityAliases databaseEntity){

        String r = null;

        if (databaseEntity == null){
            return r;
        }


        switch(databaseEntity){

            case SESSION:
                r = getDefaultSessionSort();
                break;
            case LISTS:
                r = EntityColumns.TITLE + defaultSortOrder();
                break;
            case MORE_TAB:
                // Uses only the item-order column with SQL's default ascending direction, so pages
                // follow their stored order rather than their titles.
                r = EntityColumns.ITEM_ORDER;
                break;
            case TRACK:

                DatabaseEntityAliases track = DatabaseEntityAliases.TRACK;
                // Explicit track order comes first, and tracks with equal order values fall back
                // to localized title order.
                r = getTableName(track) + "." + EntityColumns.TRACK.TRACK_ORDER + " ASC, " + getTableName(track) + "." + EntityColumns.TITLE + defaultSortOrder();
                break;
            case TOP_SPONSOR:
            case BOOTH:
                EntityColumns.Entities booth = EntityColumns.Entities.BOOTH;
                // Sorts alphabetically by first letter and then title, with UUID last so rows
                // sharing a title still keep a fixed relative order.
                r = booth + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", " + booth + "." + EntityColumns.TITLE + defaultSortOrder() + ", " + booth + "." + EntityColumns.UUID + defaultSortOrder();
                break;
            case DOCUMENT:

                DatabaseEntityAliases doc = DatabaseEntityAliases.DOCUMENT;
                // The uppercased first-letter key has no direction keyword, so SQL's ascending
                // default applies. The title that follows is unqualified and uses the localized
                // collation.
                r = "upper(" + getTableName(doc) + "." + EntityColumns.FIRST_LETTER + ")" + ", " + EntityColumns.TITLE +  defaultSortOrder();
                break;
            case PRODUCT:
                r = "upper(" + getTableName(DatabaseEntityAliases.PRODUCT) + "." + EntityColumns.TITLE + ") " + defaultSortOrder();
                break;
            case SPEAKER:
            case PEOPLE:
            case PERSON:

                DatabaseEntityAliases person = DatabaseEntityAliases.PERSON;
                // Sorts by uppercased first letter, then last name, first name, ROW_TOP and UUID,
                // each with the localized collation, so people who tie on every name key are still
                // ordered by UUID.
                r = "upper(" + getTableName(person) + "." + EntityColumns.FIRST_LETTER + ") " + defaultSortOrder() + ", upper(" + getTableName(person) + "." + EntityColumns.LAST_NAME + ")" + defaultSortOrder() + ", upper(" + getTableName(person) + "." + EntityColumns.FIRST_NAME + ")" + defaultSortOrder() + ", upper(" + getTableName(person) + "." + EntityColumns.ROW_TOP + ")" + defaultSortOrder() + ", upper(" + getTableName(person) + "." + EntityColumns.UUID + ")" + defaultSortOrder();
                break;
            case BOOTH_LOCATION:

                DatabaseEntityAliases boothLoc = DatabaseEntityAliases.BOOTH_LOCATION;
                // Booth numbers compare as uppercased text, so "a12" and "A12" sort together, and
                // "10" precedes "9" because no numeric conversion is applied.
                r = "upper(" + getTableName(boothLoc) + "." + EntityColumns.BOOTH_NUMBER + ") ASC ";
                break;
            case LOCATION:
            case SESSION_LOCATION:

            case MAP:

                DatabaseEntityAliases map = DatabaseEntityAliases.MAP;
                // All three location aliases take the table of MAP, which resolveEntity maps to
                // LOCATION. Multiplying the floor by 1 makes SQLite compare it as a number, so
                // floor "10" sorts after "2" instead of before it, and LOWER_SHORT then orders
                // rows on the same floor.
                r = getTableName(map) + "." + EntityColumns.MAPFLOOR + " * 1, " + getTableName(map) + "." + EntityColumns.LOWER_SHORT + " ASC";

                break;
            case BRAND:

                // Brands sort by their name column rather than by a title.
                r = EntityColumns.Entities.BRAND + "." + EntityColumns.NAME + defaultSortOrder();
                break;

            case PRODUCT_SPECIAL:

                DatabaseEntityAliases product = DatabaseEntityAliases.PRODUCT_SPECIAL;
                // PRODUCT_SPECIAL resolves to the PRODUCT table. Rows with a higher premium value
                // come first, then rows are ordered by localized title.
                r = getTableName(product) + "." + EntityColumns.PREMIUM + " DESC, " + getTableName(product) + "." + EntityColumns.TITLE + defaultSortOrder();
                break;
            case PRODUCT_CATEGORY:
                DatabaseEntityAliases productCategory = DatabaseEntityAliases.PRODUCT_CATEGORY;
                // Categories sort by first letter, then by title within each letter, both with the
                // localized collation.
                r = getTableName(productCategory) + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", " + getTableName(productCategory) + "." + EntityColumns.TITLE + defaultSortOrder();
                break;

            default:
                break;
        }

        return r;

    }// getSortOrder

    /**
     * Session ordering used when no rank or explicit order applies. It puts PREVIEW_SESSION in
     * descending order first, then start time, then either the title keys before the location keys
     * or the reverse, depending on isSessionOrderByTitleEnabled at call time. Location titles sort
     * by length before text, so "Room 9" (6 characters) precedes "Room 10" (7), even though plain
     * text order would put "Room 10" first. The result ends without a trailing comma.
     */
    public static String getDefaultSessionSort(){
        String r = EntityColumns.Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC, ";
        r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC, ";
        if(CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()){
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder();
        } else {

            // With title ordering off, location comes before title, so sessions that start
            // together group by room before they are ordered by name.
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder()+", ";

            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }

        return r;
    }

    /**
     * Builds a CASE expression that ranks moderator categories in the order they first appear in
     * the rows of the given list query, for use as an ORDER BY fragment. The query runs
     * immediately through DBQueriesProvider with only the category column projected. Returns null
     * when the cursor is null, when the query has no rows, or when every category is null.
     */
    public static String getRelatedModeratorSortOrder(Context context, ListQueryProvider listQueryProvider){

        String r = null;

        String orderByField = EntityColumns.MODERATOR + "." + EntityColumns.CATEGORY;
        // The projection is assigned on a new provider built from the argument, so the caller's
        // provider object keeps its own projection field.
        ListQueryProvider queryProvider = new ListQueryProvider(listQueryProvider);
        queryProvider.projection = new String[]{orderByField};
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context,queryProvider,null,null).toCursor(context);

        if (cursor == null){
            return null;
        }

        // An empty result closes the cursor and returns r, which is still null at this point.
        if (!cursor.moveToFirst()){
            cursor.close();
            return r;
        }

        // moveToFirst left the cursor on the first row; rewinding to -1 lets the moveToNext loop
        // below visit that row too.
        cursor.moveToPosition(-1);


        String select = "case ";
        // n counts the distinct categories seen so far and becomes the rank number given to each
        // new category.
        int n = 0;
        ArrayList<String> orderBy = new ArrayList<String>();
        while (cursor.moveToNext()){
            String category = cursor.getString(cursor.getColumnIndex(EntityColumns.CATEGORY));
            if (category != null){
                // Duplicates are skipped with a linear scan of the list, so each category keeps
                // the rank of its first appearance; for rows Chair, Panel, Chair this gives Chair
                // 1 and Panel 2.
                if (!orderBy.contains(category)){
                    orderBy.add(category);
                    n += 1;
                    // quotes are doubled so the category stays a single SQL string literal
                    select = select.concat(" when ").concat(orderByField).concat(" = '").concat(category.replace("'", "''")).concat("' then ").concat(Integer.toString(n));
                }
            }

        }

        // With at least one category the result reads like "case  when <field> = 'Chair' then 1
        // when <field> = 'Panel' then 2 end ASC ". When no non-null category was seen, null is
        // returned in place of a CASE with no WHEN branch, which SQL does not accept.
        String by = n == 0 ? null : select.concat(" end ASC ");

        cursor.close();

        return by;

    }


    /**
     * Same as getDefaultSessionSort, except that SESSION_ORDER in ascending order is inserted
     * right after start time, so the stored per-session order decides between sessions that start
     * together before any title or location key does.
     */
    public static String getSessionSortByOrder(){
        String r = EntityColumns.Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC, ";
        r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC, ";

        r += EntityColumns.Entities.SESSION + "." + EntityColumns.SESSION_ORDER + " ASC, ";
        if(CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()){
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder();
        } else {
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }

        return r;
    }

    /**
     * Builds a session ordering led by the given key. RECOMMENDED orders by rank and then start
     * time. The start-day and start-time keys first prepend PREVIEW_SESSION in descending order,
     * then day, time where given, and rank. FIRST_LETTER and PREVIEW_SESSION use first letter and
     * rank in opposite orders and omit start time. A null or unrecognised key returns
     * getDefaultSessionSort. The title and location tail follows isSessionOrderByTitleEnabled, as
     * in getDefaultSessionSort.
     */
    public static String getSessionSortByRank(String orderBy){
        if (orderBy == null){
            return getDefaultSessionSort();
        }

        // when true, the start time is not appended after the rank ordering
        boolean timeNeeded = false;

        // Only FIRST_LETTER and PREVIEW_SESSION set the flag, so for these two keys ties after
        // rank go straight to the title and location tail.
        if (
                orderBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)
                || orderBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION)

            ){
            timeNeeded = true;
        }
        String r = "";
        // The preview prefix is added for any key other than PREVIEW_SESSION, RECOMMENDED and
        // FIRST_LETTER. An unknown key also passes this test, but its string is discarded by the
        // final else below, so only the start-day and start-time keys keep the prefix.
        if (!orderBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION) && !orderBy.equalsIgnoreCase(EntityColumns.RECOMMENDED) && !orderBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)){
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC, ";
        }



        // Each branch ends its fragment with ", " so the start-time piece and the tail can always
        // be appended after it.
        if (orderBy.equalsIgnoreCase(EntityColumns.RECOMMENDED)){
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.RANK + " ASC, ";
        } else if (orderBy.equalsIgnoreCase(EntityColumns.SESSION.START_DAY_EPOCH)){
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_DAY_EPOCH + " ASC, ";
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.RANK + " ASC, ";
        } else if (orderBy.equalsIgnoreCase(EntityColumns.START_TIME_EPOCH)) {
            // For START_TIME_EPOCH the key expands to day, then START_TIME, then rank;
            // START_TIME_EPOCH itself is appended again below because timeNeeded stays false.
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_DAY_EPOCH + " ASC, ";
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_TIME + " ASC, ";
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.RANK + " ASC, ";
        } else if (orderBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)) {

            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.RANK + " ASC, ";

        } else if (orderBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION)) {

            r += EntityColumns.Entities.SESSION + "." + EntityColumns.RANK + " ASC, ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
        } else {
            // Unknown keys drop the partial string built so far, including any preview prefix.
            return getDefaultSessionSort();
        }


        // For example, RECOMMENDED yields rank ascending, then start time ascending, then the tail
        // below.
        if (!timeNeeded){
            r += EntityColumns.Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC, ";
        }

        // Both tail variants end without a trailing comma, which keeps the whole string a complete
        // ORDER BY list.
        if(CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()){
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() +"";
        } else {
            r += " length(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() + ", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() +", ";
            r += " upper(" + EntityColumns.Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }



        return r;
    }



    /**
     * Suffix appended directly after a column or expression, hence the leading space. LOCALIZED is
     * the collation Android's SQLite provides for comparing text by the device locale, and the
     * explicit ASC gives every caller ascending order.
     */
    public static String defaultSortOrder(){
        return " COLLATE LOCALIZED ASC";
    }
    // Utilities <<<

}
