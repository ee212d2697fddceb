/*
 * Builds the per-entity groups shown in the favorites screen. getFavoriteEntities first takes
 * entity names from the favorites manager, the notes manager, or both. In the combined case
 * getAllFavoriteUuids merges the two lists and drops duplicates. Each name is resolved to a
 * database entity alias and given a localized title and a count from getCountForEntity. A
 * visibility rule for that alias then decides whether the group is kept. getFavoriteListQuery
 * builds the filter text used to query one entity's rows for a chosen mode, and every method reads
 * its state from the FavoritesManager and NotesManager singletons on each call.
 */
package com.sollezo.favorites;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoriteEntityUtils {
    /**
     * Splits a comma-separated list in the form x,y,z into a List of Strings
     */
    public  static List<String> splitCommaList(String commaSeparatedList) {
        // A null input gives an empty ArrayList. Otherwise the result comes from Arrays.asList,
        // which is fixed-size, so callers cannot add or remove on that path. StringUtils.split
        // treats adjacent commas as one and drops empty tokens, so "a,,b" yields [a, b] and ""
        // yields an empty list.
        if (commaSeparatedList == null) {
            return new ArrayList<>();
        }

        return Arrays.asList(StringUtils.split(commaSeparatedList, ','));
    }

    /**
     * Creates a list of unique favorite entities (entities with favorites and/or notes)
     * @param context Application context
     * @return List of FavoriteEntity objects
     */
    public static List<FavoriteEntity> getFavoriteEntities(final Context context, final DatabaseEntityHelper.DatabaseEntityAliases favoriteListEntity) {
        final List<FavoriteEntity> entities = new ArrayList<FavoriteEntity>();
        final String[] favoriteUuids;

        // NOTES_ONLY and FAVORITES_ONLY read a single source. Any other mode, including
        // FAVORITES_AND_NOTES or null, uses the merged and deduplicated set of names.
        if (favoriteListEntity == DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY) {
            favoriteUuids = NotesManager.getInstance(context).getNoteEntityNames();
        } else if (favoriteListEntity == DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY) {
            favoriteUuids = FavoritesManager.getInstance(context).getFavoriteEntityNames();
        } else {
            favoriteUuids = FavoriteEntityUtils.getAllFavoriteUuids(context);
        }

        for (String uuid : favoriteUuids){
            final DatabaseEntityHelper.DatabaseEntityAliases entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(uuid);
            final String title = databaseEntityToTitle(entityAlias);
            final int count = getCountForEntity(context, entityAlias, favoriteListEntity);
            final Attendee loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();

            // An attendees group is added whatever its count or table contents, but only when
            // networking attendee management is enabled and a logged-in attendee has not opted
            // out. If any of these checks fails, attendees fall through to the table-populated
            // check below.
            if (entityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)
                    && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()
                    && loggedAttendee != null
                    && !loggedAttendee.isOptedOut()) {
                entities.add(new FavoriteEntity(entityAlias,title,count));
                continue;
            }

            // When attendee management is enabled, scans are shown only if at least one scan
            // favorite or note exists. The continue skips the table check even when the group is
            // hidden. When management is disabled, SCAN falls through to the table check like any
            // other alias.
            if (entityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.SCAN) && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {

                int numberOfFavorites = FavoritesManager.getInstance(context).getFavoritesCount(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
                int numberOfNotes     = NotesManager.getInstance(context).getNotesCount(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);

                if (numberOfFavorites > 0 || numberOfNotes > 0) {
                    entities.add(new FavoriteEntity(entityAlias,title,count));
                }
                continue;
            }

            // All remaining aliases are listed only when their table has rows, even if their count
            // is 0.
            if (DatabaseUtils.isTablePopulated(context, entityAlias)) {
                entities.add(new FavoriteEntity(entityAlias,title,count));
            }

        }

        return entities;
    }

    /**
     * Counts entity specific favorites and notes by distinct uuid
     * @param context Application context
     * @param alias Entity alias
     * @return Number of entity specific favorites and notes
     */
    public static int countExistingFavoriteEntities(final Context context, final DatabaseEntityHelper.DatabaseEntityAliases alias) {
        // Favorites arrive as one comma-separated string and notes as a list. Merging them into a
        // HashSet counts a uuid that is both favorited and noted only once. Example: favorites
        // "a,b" and notes [b,c] give {a,b,c}; if c no longer exists in the database, the result is
        // 2.
        final FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        final NotesManager notesManager = NotesManager.getInstance(context);
        final List<String> favoriteUuids = splitCommaList(favoritesManager.getFavoriteUuidsForEntity(alias));
        final List<String> noteUuids = notesManager.getNoteUuidsForEntity(alias);
        final HashSet<String> allFavoritesAndNotes = new HashSet<>(favoriteUuids);

        allFavoritesAndNotes.addAll(noteUuids);

        // Removal happens on a copy because removing from the set being iterated would throw
        // ConcurrentModificationException.
        final HashSet<String> clean = new HashSet<>(allFavoritesAndNotes);

        for (String uuid : allFavoritesAndNotes) {
            if (!DatabaseUtils.uuidForEntityExistsInDB(context, alias, uuid)) {
                clean.remove(uuid);
            }
        }
        return clean.size();
    }

    /**
     * Returns all unique favorited and noted uuids
     * @param context Application context
     * @return A String array of all favorited and noted uuids
     */
    public static String[] getAllFavoriteUuids(final Context context) {
        // The two arrays are concatenated and then deduplicated through a HashSet, so the returned
        // order follows HashSet iteration rather than favorites first. Example: favorites
        // [SESSION, BOOTH] and notes [BOOTH] give two entries.
        final String[] favorites = FavoritesManager.getInstance(context).getFavoriteEntityNames();
        final String[] notes = NotesManager.getInstance(context).getNoteEntityNames();
        final String[] all = new String[favorites.length + notes.length];

        System.arraycopy(favorites, 0, all, 0, favorites.length);
        System.arraycopy(notes, 0, all, favorites.length, notes.length);

        return new ArrayList<>(new HashSet<>(Arrays.asList(all))).toArray(new String[]{});
    }

    /**
     * Returns a string localization for a given {@link com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases}
     * @return The display string
     */
    public static String databaseEntityToTitle(final DatabaseEntityHelper.DatabaseEntityAliases alias) {
        String title;

        // PERSON and PEOPLE share the same localization key. Any alias not listed gets an empty
        // title.
        switch (alias) {
            case SESSION:
                title = LocalizationManager.getString("menu_section_your_event_sessions");
                break;
            case DOCUMENT:
                title = LocalizationManager.getString("menu_section_your_event_documents");
                break;
            case BOOTH:
                title = LocalizationManager.getString("menu_section_your_event_exhibitors");
                break;
            case PRODUCT:
                title = LocalizationManager.getString("menu_section_your_event_products");
                break;
            case PERSON:
                title = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case ATTENDEES:
                title = LocalizationManager.getString("menu_section_networking_attendees");
                break;
            case BRAND:
                title = LocalizationManager.getString("menu_section_your_event_brands");
                break;
            case SPEAKER:
                title = LocalizationManager.getString("menu_section_your_event_speakers");
                break;
            case PEOPLE:
                title = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case SCAN:
                title = LocalizationManager.getString("scans");
                break;
            default:
                title = "";
                break;
        }

        return title;

    }

    /**
     * Gets the count for a specific database entity
     * @param context Application context
     * @param alias selected database entity
     * @return The count
     */
    public static int getCountForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases alias, DatabaseEntityHelper.DatabaseEntityAliases favoriteListEntity) {
        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);
        int count;

        // FAVORITES_ONLY and NOTES_ONLY return the managers' raw counts. Any other mode calls
        // countExistingFavoriteEntities, which deduplicates and checks that each uuid still exists
        // in the database. The combined count can therefore be lower than favorites plus notes.
        if(favoriteListEntity == DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY){
            count = favoritesManager.getFavoritesCount(alias);
        } else if (favoriteListEntity == DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY) {
            count = notesManager.getNotesCount(alias);
        } else {
            count = countExistingFavoriteEntities(context, alias);
        }

        return  count;
    }

    /**
     * Create the filter query to query database for entities.
     * @param context Application context
     */
    public static String getFavoriteListQuery(final Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, final DatabaseEntityHelper.DatabaseEntityAliases favoriteListEntity) {
        final FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        final NotesManager notesManager = NotesManager.getInstance(context);
        String filterValue = null;

        // A null mode returns early, because switching on a null enum would throw
        // NullPointerException.
        if(favoriteListEntity == null){return null;}

        switch (favoriteListEntity){
            case FAVORITES_ONLY:
                filterValue = favoritesManager.getFavoriteUuidsQueryForEntity(entityAlias);
                break;
            case NOTES_ONLY:
                filterValue = notesManager.getNoteUuidsQueryForEntity(entityAlias);
                break;
            case FAVORITES_AND_NOTES:
                // Both conditions are wrapped in one OR group so the pair works as a single
                // clause. Example: favorites query A and notes query B give "(A OR (B))". Modes
                // other than the three listed return null.
                filterValue = "(" + favoritesManager.getFavoriteUuidsQueryForEntity(entityAlias)
                        + " OR ("
                        + notesManager.getNoteUuidsQueryForEntity(entityAlias)
                        + "))";
                break;
            default:
                break;
        }

        return filterValue;
    }

}
