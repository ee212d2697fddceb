package com.sollezo.favorites;

import android.app.Activity;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesFilterItem.FavoritesFilterType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for favorites and notes: the entity names they are stored under, the SQL
 * filters that select them, and the sections, sort orders and filter options of favorites lists.
 */
public class FavoritesUtils {

    /**
     * The entity a favorite or note is stored under: speakers and people are persons, top
     * sponsors are booths, plural aliases are their singular.
     */
    public static DatabaseEntityAliases toFavoriteEntity(DatabaseEntityAliases alias) {
        switch (alias) {
            case SPEAKER:
            case PEOPLE:
            case MODERATOR:
            case RELATED_MODERATORS:
                return DatabaseEntityAliases.PERSON;
            case TOP_SPONSOR:
            case BOOTHS:
                return DatabaseEntityAliases.BOOTH;
            case PRODUCT_SPECIAL:
            case PRODUCTS:
                return DatabaseEntityAliases.PRODUCT;
            case SESSIONS:
                return DatabaseEntityAliases.SESSION;
            case SCANS:
                return DatabaseEntityAliases.SCAN;
            case BRANDS:
                return DatabaseEntityAliases.BRAND;
            case DOCUMENTS:
                return DatabaseEntityAliases.DOCUMENT;
            default:
                return alias;
        }
    }

    /**
     * Stored entity name of an alias, e.g. "session".
     */
    public static String getEntityName(DatabaseEntityAliases alias) {
        return toFavoriteEntity(alias).name().toLowerCase(Locale.US);
    }

    /**
     * Stored entity name of an entity name from elsewhere (e.g. "speakers" gives "person").
     */
    public static String getEntityName(String entity) {
        return getEntityName(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
    }

    /**
     * WHERE clause selecting the given uuids of an entity, e.g. {@code BOOTH.uuid in ('a') and
     * BOOTH.access = '1'}; an empty list matches nothing. Scans live in the user database, which
     * has no access column.
     */
    public static String getUuidInQuery(DatabaseEntityAliases alias, List<String> uuids) {
        if (alias != DatabaseEntityAliases.SCAN) {
            return DBQueriesProvider.getFavoriteUuidsQueryForEntity(alias, new ArrayList<>(uuids));
        }

        List<String> quoted = new ArrayList<>();
        for (String uuid : uuids) {
            quoted.add(android.database.DatabaseUtils.sqlEscapeString(uuid));
        }
        return alias.name() + "." + EntityColumns.UUID + " in (" + TextUtils.join(",", quoted) + ")";
    }

    /**
     * Column whose value heads the sections of a favorites list.
     */
    public static String getSectionColumnFromFavoriteFilterType(DatabaseEntityAliases alias, FavoritesFilterType filterType) {
        if (alias == DatabaseEntityAliases.SESSION) {
            if (filterType == null || filterType == FavoritesFilterType.BY_DATE) {
                return EntityColumns.START_DAY_EPOCH;
            }
            if (filterType == FavoritesFilterType.BY_LOCATION) {
                return EntityColumns.LOCATION_TITLE;
            }
        }
        return EntityColumns.FIRST_LETTER;
    }

    /**
     * ORDER BY of a favorites list, matching its sections.
     */
    public static String getFavoritesFilterSortOrder(DatabaseEntityAliases alias, FavoritesFilterType filterType) {
        if (alias != DatabaseEntityAliases.SESSION) {
            return DatabaseEntityHelper.getSortOrder(alias);
        }

        String session = EntityColumns.Entities.SESSION + ".";
        if (filterType == FavoritesFilterType.BY_LOCATION) {
            return session + EntityColumns.LOCATION_TITLE + " ASC, " + session + EntityColumns.START_TIME_EPOCH + " ASC";
        }
        if (filterType == FavoritesFilterType.ALPHABETICALLY) {
            return "upper(" + session + EntityColumns.FIRST_LETTER + ") ASC, upper(" + session + EntityColumns.TITLE + ") ASC";
        }
        return session + EntityColumns.START_TIME_EPOCH + " ASC, upper(" + session + EntityColumns.TITLE + ") ASC";
    }

    /**
     * Filter options offered for the favorites of an entity; the first is the default.
     */
    public static List<FavoritesFilterItem> getFavoritesFilterListForEntity(Activity activity, DatabaseEntityAliases alias) {
        List<FavoritesFilterItem> items = new ArrayList<>();

        switch (alias) {
            case SESSION:
                items.add(new FavoritesFilterItem(LocalizationManager.getString("favorites_filter_by_date"), 0, FavoritesFilterType.BY_DATE));
                items.add(new FavoritesFilterItem(LocalizationManager.getString("favorites_filter_by_location"), 1, FavoritesFilterType.BY_LOCATION));
                items.add(new FavoritesFilterItem(LocalizationManager.getString("favorites_filter_alphabetically"), 2, FavoritesFilterType.ALPHABETICALLY));
                break;
            case BOOTH:
            case PRODUCT:
                items.add(new FavoritesFilterItem(LocalizationManager.getString("favorites_filter_alphabetically"), 0, FavoritesFilterType.ALPHABETICALLY));
                break;
            default:
                break;
        }
        return items;
    }

    public static MultiAdapter getFavoriteTypesAdapterForEntity(Activity activity, List<FavoritesFilterItem> filterItems) {
        return new MultiAdapter(activity, new ArrayList<Object>(filterItems));
    }
}
