/*
 * Builds the grouped adapters behind the app-wide search screen and routes a tapped result to the
 * right action. getOmniSearchAdaptersList creates one cursor adapter per searchable entity group,
 * in a fixed order. Each adapter's query provider gets a title, an optional base query, a filter
 * column and the list of columns to match the typed text against. Those columns come from
 * getFilterColumnsForEntity, which joins TITLE, an optional DESCRIPTION and the per-entity display
 * columns. handleSearchOnClick later reads the tapped group's provider back to open a document, a
 * brand or a detail view.
 */
package com.sollezo.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.SearchAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewItemClickListenerImpl;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.BRAND;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
import static com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
import static com.sollezo.database.generated.EntityColumns.BRANDS;
import static com.sollezo.database.generated.EntityColumns.COMPANY;
import static com.sollezo.database.generated.EntityColumns.DESCRIPTION;
import static com.sollezo.database.generated.EntityColumns.EXHIBITOR;
import static com.sollezo.database.generated.EntityColumns.FIRST_LETTER;
import static com.sollezo.database.generated.EntityColumns.FIRST_PRODUCT_CATEGORY;
import static com.sollezo.database.generated.EntityColumns.FULL_NAME;
import static com.sollezo.database.generated.EntityColumns.LOCATION_TITLE;
import static com.sollezo.database.generated.EntityColumns.NAME;
import static com.sollezo.database.generated.EntityColumns.PEOPLE_TITLES;
import static com.sollezo.database.generated.EntityColumns.POSITION;
import static com.sollezo.database.generated.EntityColumns.PRODUCTCATEGORIES;
import static com.sollezo.database.generated.EntityColumns.ROW_BOTTOM;
import static com.sollezo.database.generated.EntityColumns.ROW_TOP;
import static com.sollezo.database.generated.EntityColumns.SESSION_TYPE;
import static com.sollezo.database.generated.EntityColumns.TITLE;
import static com.sollezo.database.generated.EntityColumns.TRACK_TITLE;
import static com.sollezo.database.generated.EntityColumns.TYPE;
import static com.sollezo.database.generated.EntityColumns.UUID;

public class OmniSearchUtils {

    /**
     * Answers whether DESCRIPTION may be added to an entity's filter columns; null gives false.
     * Because the switch tests ordinal() rather than the constants, inserting or reordering
     * constants in DatabaseEntityAliases silently changes which entities qualify.
     */
    public static boolean isDescriptionSearchable(DatabaseEntityAliases dbEntity) {
        if (dbEntity != null) {
            // entity positions in DatabaseEntityAliases whose descriptions are searched
            switch (dbEntity.ordinal()) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 20:
                case 26:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Shorthand for createAdapterForEntity with ROW_TOP as the filter column, which every group
     * except brands and the more-tab items uses.
     */
    public static CustomSimpleCursorAdapter createDefaultAdapter(Context context, String groupTitle, String query,
                                                                 String[] filterColumns, DatabaseEntityAliases dbEntity) {
        return createAdapterForEntity(context, groupTitle, query, filterColumns, dbEntity, ROW_TOP);
    }

    /**
     * Gets a factory adapter for the entity and fills its query provider in place. The context is
     * cast to Activity, so any other Context throws ClassCastException here.
     */
    public static CustomSimpleCursorAdapter createAdapterForEntity(Context context, String groupTitle, String query,
                                                                   String[] filterColumns, DatabaseEntityAliases dbEntity,
                                                                   String filterColumn) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((Activity) context, dbEntity);
        adapter.setDetailSectionTitle(groupTitle);
        adapter.getQueryProvider().entityTitle = groupTitle;
        // A null query or null filterColumns leaves whatever value the factory adapter's provider
        // already holds, rather than clearing it.
        if (query != null) {
            adapter.getQueryProvider().query = query;
        }
        adapter.getQueryProvider().filterColumn = filterColumn;
        adapter.getQueryProvider().dbEntity = dbEntity;

        if (filterColumns != null) {
            adapter.getQueryProvider().filterColumns = filterColumns;
        }

        // Session entities always get the default session sort, replacing any sort order the
        // factory set.
        if (DatabaseUtils.isSessionEntity(dbEntity)) {
            adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getDefaultSessionSort();
        }

        return adapter;

    }


    /**
     * Returns a new list on each call. It is empty for a null entity and for any entity without a
     * case, such as MORE_TAB, so those are filtered only on TITLE and possibly DESCRIPTION.
     */
    public static ArrayList<String> getDisplayColumns(DatabaseEntityAliases dbEntity) {
        ArrayList<String> searchColumns = new ArrayList<String>();
        if (dbEntity != null) {
            // Cases that share a body, such as PERSON with SPEAKER or BOOTH with TOP_SPONSOR, are
            // searched over the same columns.
            switch (dbEntity) {
                case PERSON:
                case PEOPLE:
                case SPEAKER:
                case MODERATOR:
                case RELATED_MODERATORS:
                    searchColumns.add(POSITION);
                    searchColumns.add(COMPANY);
                    searchColumns.add(FULL_NAME);
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    searchColumns.add(EXHIBITOR);
                    break;
                case SESSION:
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    searchColumns.add(PEOPLE_TITLES);
                    searchColumns.add(LOCATION_TITLE);
                    searchColumns.add(TYPE);
                    searchColumns.add(SESSION_TYPE);
                    searchColumns.add(TRACK_TITLE);
                    searchColumns.add(EXHIBITOR);
                    break;
                case BRAND:
                    searchColumns.add(EXHIBITOR);
                    searchColumns.add(NAME);
                    searchColumns.add(LOCATION_TITLE);
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    break;
                case DOCUMENT:
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    break;
                case TOP_SPONSOR:
                case BOOTH:
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    searchColumns.add(BRANDS);
                    searchColumns.add(TRACK_TITLE);
                    searchColumns.add(TYPE);
                    searchColumns.add(LOCATION_TITLE);
                    searchColumns.add(PEOPLE_TITLES);
                    searchColumns.add(PRODUCTCATEGORIES);
                    searchColumns.add(FIRST_PRODUCT_CATEGORY);
                    break;
                case PRODUCT:
                case PRODUCT_SPECIAL:
                    searchColumns.add(LOCATION_TITLE);
                    searchColumns.add(EXHIBITOR);
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    searchColumns.add(PRODUCTCATEGORIES);
                    break;
                case PRODUCT_CATEGORY:
                    searchColumns.add(ROW_TOP);
                    searchColumns.add(ROW_BOTTOM);
                    searchColumns.add(EXHIBITOR);
                    break;
                default:
                    break;
            }
        }

        return searchColumns;
    }

    //Columns the user wants to look for the filter in
    public static String[] getFilterColumnsForEntity(DatabaseEntityAliases dbEntity) {

        // TITLE always comes first. For DOCUMENT with description search switched off, the result
        // is {TITLE, ROW_TOP, ROW_BOTTOM}; for a null entity it is just {TITLE}.
        List<String> filterColumns = new ArrayList<>();
        filterColumns.add(TITLE);
        // DESCRIPTION is added only when the event setting and the per-entity check both allow it.
        if (CurrentEventConfigurationProvider.isSearchInDescriptionsEnabled() && isDescriptionSearchable(dbEntity)) {
            filterColumns.add(DESCRIPTION);
        }
        filterColumns.addAll(getDisplayColumns(dbEntity));

        String[] filColumns = new String[filterColumns.size()];
        filterColumns.toArray(filColumns);

        return filColumns;
    }

    /**
     * Adapters are added in display order, and their count varies. With separate sessions and
     * subsessions there are 10, or 11 when documents are added; otherwise there are 8 or 9. The
     * strings passed as group titles are stored unchanged as section and entity titles.
     */
    public static ArrayList<CustomSimpleCursorAdapter> getOmniSearchAdaptersList(Context context) {
        ArrayList<CustomSimpleCursorAdapter> cursorAdapters = new ArrayList<>();

        cursorAdapters.add(createDefaultAdapter(context, "menu_section_your_event_exhibitors", null,
                getFilterColumnsForEntity(BOOTH), BOOTH));

        cursorAdapters.add(createDefaultAdapter(context, "menu_section_your_event_categories", null,
                getFilterColumnsForEntity(PRODUCT_CATEGORY), PRODUCT_CATEGORY));

        cursorAdapters.add(createDefaultAdapter(context, "menu_section_your_event_products", null,
                getFilterColumnsForEntity(PRODUCT), PRODUCT));

        // This mode splits sessions into four groups: sessions and subsessions, both marked as
        // detail views, then their preview variants with the section header hidden. The subsession
        // groups are flagged with setIsSubSession.
        if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
            CustomSimpleCursorAdapter sessionsAdapter = createDefaultAdapter(context, "menu_section_your_event_sessions",
                    DBQueriesProvider.getSessionsQuery(null, false, true, false),
                    getFilterColumnsForEntity(SESSION), SESSION);
            sessionsAdapter.setIsInDetailView();
            cursorAdapters.add(sessionsAdapter);

            CustomSimpleCursorAdapter subsessionsAdapter = createDefaultAdapter(context, "subsessions",
                    DBQueriesProvider.getSessionsQuery(null, false, false, true),
                    getFilterColumnsForEntity(SESSION), SESSION);
            subsessionsAdapter.setIsInDetailView();
            subsessionsAdapter.setIsSubSession(true);
            cursorAdapters.add(subsessionsAdapter);

            CustomSimpleCursorAdapter previewSessionsAdapter = createDefaultAdapter(context, "session_preview_label",
                    DBQueriesProvider.getPreviewSessionsQuery(null, false, true, false),
                    getFilterColumnsForEntity(SESSION), SESSION);
            previewSessionsAdapter.setDisplaySection(false, null);
            cursorAdapters.add(previewSessionsAdapter);

            CustomSimpleCursorAdapter previewSubsessionsAdapter = createDefaultAdapter(context, "subsession_preview_label",
                    DBQueriesProvider.getPreviewSessionsQuery(null, false, false, true),
                    getFilterColumnsForEntity(SESSION), SESSION);
            previewSubsessionsAdapter.setDisplaySection(false, null);
            previewSubsessionsAdapter.setIsSubSession(true);
            cursorAdapters.add(previewSubsessionsAdapter);
        } else {
            // Here a single preview group, with its header hidden but marked as a detail view,
            // comes before one combined sessions group.
            CustomSimpleCursorAdapter previewSessionsAdapter = createDefaultAdapter(context, "session_preview_label",
                    DBQueriesProvider.getPreviewSessionsQuery(null),
                    getFilterColumnsForEntity(SESSION), SESSION);
            previewSessionsAdapter.setDisplaySection(false, null);
            previewSessionsAdapter.setIsInDetailView();
            cursorAdapters.add(previewSessionsAdapter);

            CustomSimpleCursorAdapter sessionsAdapter = createDefaultAdapter(context, "menu_section_your_event_sessions",
                    DBQueriesProvider.getSessionsQuery(null),
                    getFilterColumnsForEntity(SESSION), SESSION);
            sessionsAdapter.setIsInDetailView();
            cursorAdapters.add(sessionsAdapter);
        }

        cursorAdapters.add(createDefaultAdapter(context, "menu_section_meg_persons", null,
                getFilterColumnsForEntity(PERSON), PERSON));

        // Brands filter on FIRST_LETTER rather than ROW_TOP.
        cursorAdapters.add(createAdapterForEntity(context, "menu_section_your_event_brands", null,
                getFilterColumnsForEntity(BRAND), BRAND, FIRST_LETTER));

        // When documents are locked, the group is built only from the query returned by
        // documentsQuery, and it is left out entirely if that query is null or empty. Otherwise it
        // keeps the factory's default query.
        if (DocumentUtils.documentsLocked(context, null)) {
            String query = DBQueriesProvider.documentsQuery(context);
            if (!TextUtils.isEmpty(query)) {
                cursorAdapters.add(createDefaultAdapter(context, "menu_section_your_event_documents", query,
                        getFilterColumnsForEntity(DOCUMENT), DOCUMENT));
            }
        } else {
            cursorAdapters.add(createDefaultAdapter(context, "menu_section_your_event_documents", null,
                    getFilterColumnsForEntity(DOCUMENT), DOCUMENT));
        }

        // More-tab items filter on TITLE and have no display columns, so matching uses TITLE and
        // possibly DESCRIPTION.
        cursorAdapters.add(createAdapterForEntity(context, "more_tab_items", null,
                getFilterColumnsForEntity(MORE_TAB), MORE_TAB, TITLE));

        return cursorAdapters;
    }

    /**
     * groupPosition selects the group adapter and childPosition the row within it. A null adapter,
     * group adapter or row cursor ends the call with no action.
     */
    public static void handleSearchOnClick(Context context, SearchAdapter adapter, String[] filters,
                                           int groupPosition, int childPosition) {
        if (adapter == null) {
            return;
        }

        CustomSimpleCursorAdapter groupAdapter = adapter.getGroupAdapter(groupPosition);
        if (groupAdapter == null) {
            return;
        }

        DatabaseEntityAliases dbEntity = groupAdapter.getQueryProvider().dbEntity;
        Cursor cursor = (Cursor) groupAdapter.getItem(childPosition);
        if (cursor == null) {
            return;
        }
        // The UUID is read once up front because the detail branch below needs it after the query
        // provider is copied.
        String uuid = cursor.getString(cursor.getColumnIndex(UUID));
        // Entities are compared by constant name, ignoring case. Documents start a download and
        // brands go to the brand click handler. Every other entity, including a null one, opens a
        // detail view.
        if (dbEntity != null && dbEntity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name())) {
            cursor = (Cursor) groupAdapter.getItem(childPosition);
            DocumentUtils.downloadDocumentFromUuid((Activity) context, false, null,
                    cursor.getString(cursor.getColumnIndex(UUID)), null);
        } else if (dbEntity != null && dbEntity.name().equalsIgnoreCase(DatabaseEntityAliases.BRAND.name())) {
            cursor = (Cursor) groupAdapter.getItem(childPosition);
            if (cursor != null) {
                ListViewItemClickListenerImpl.handleBrandsListClickListener(context,
                        cursor.getString(cursor.getColumnIndex(UUID)), false);
            }
        } else {
            // copy so the group adapter's own provider stays unchanged
            ListQueryProvider queryProvider = new ListQueryProvider(groupAdapter.getQueryProvider());

            // Filters are appended only when non-empty, and they narrow the copied base query with
            // "and".
            if (filters != null && filters.length > 0) {
                if (!TextUtils.isEmpty(queryProvider.query)) {
                    // A null or empty query becomes "" first, so the result never starts with a
                    // stray "and" or the text "null".
                    queryProvider.query = queryProvider.query + " and ";
                } else {
                    queryProvider.query = "";
                }
                // Each filter is placed right after the ROW_TOP column name, so it must carry its
                // own operator. Writing ROW_TOP as R, filters {" = 'x'", " = 'y'"} give "(R = 'x'
                // or R = 'y')", and a base query q becomes "q and (R = 'x' or R = 'y')".
                queryProvider.query = queryProvider.query + "(" + ROW_TOP + TextUtils.join(" or " + ROW_TOP, filters) + ")";
            }

            // The bundle carries a detail link built from the entity and UUID, together with the
            // narrowed provider. FragmentLauncher receives both and opens the detail view from
            // them.
            Bundle args = new Bundle();
            args.putParcelable("MEGLINK_BUNDLE", new Meglink(MeglinkUtils.getDetailViewMeglink(dbEntity, uuid)));
            args.putParcelable("QUERY_PROVIDER_BUNDLE", queryProvider);
            FragmentLauncher.handleMeglink((Activity) context, args);
        }
    }

}
