/*
 * Builds the app's list screens as fragments. Each fragment gets one or more cursor adapters, and
 * each adapter's ListQueryProvider holds the SQL selection, sort order, section column, filter
 * column and entity alias that the list reads. getListViewFragment and getFavoritesListFragment
 * are the entry points: they switch on a DatabaseEntityHelper alias, hand off to a create* helper,
 * then set the title, entity, empty text and favorites filter adapter on the result. Lists that
 * can show recommended rows get two adapters: first one limited to recommended=1, then one whose
 * selection comes from getNonRecommendedQuery. The class has no fields, so its static calls share
 * no state and can run in any order.
 */
package com.sollezo.listview;

import android.app.Activity;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.BoothLocationAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoriteEntity;
import com.sollezo.favorites.FavoriteEntityListViewFragment;
import com.sollezo.favorites.FavoriteEntityUtils;
import com.sollezo.favorites.FavoritesFilterItem;
import com.sollezo.favorites.FavoritesUtils;
import com.sollezo.favorites.SessionFavoriteListViewFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.utils.DocumentUtils;

import java.util.List;

/**
 * Holds only static factory methods. Most fragment builders end by attaching a fresh
 * ListViewItemClickListenerImpl to the fragment they return.
 */
public class ListViewFragmentFactory {
    /**
     * The attendee favorites list gets its query handed straight to AttendeesListFragment, with no
     * adapter or click listener set here. The title is passed as the key text itself, not through
     * LocalizationManager.
     */
    public static AttendeesListFragment createAttendeesFavoritesFragment(String query) {
        AttendeesListFragment fragment = new AttendeesListFragment();
        fragment.setTitle("menu_section_your_event_favorites");
        fragment.setAttendeesQuery(query);
        fragment.setIsFavoritesList(true);
        fragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        return fragment;
    }

    /**
     * Builds a single brand adapter that runs the caller's query unchanged and groups rows under
     * first-letter section headers. When isFavoriteList is set, the plain ListViewFragment made
     * first is replaced by a FavoriteEntityListViewFragment for the same meglink.
     */
    public static BaseFragment createBrandListFragment(Activity activity, String query, Meglink meglink, boolean isFavoriteList) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (isFavoriteList) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }
        CustomSimpleCursorAdapter brandAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
        brandAdapter.getQueryProvider().query = query;
        brandAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(brandAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds up to two document adapters on one fragment. The optional recommended adapter is
     * added before the alphabetical one. The isFavoriteList flag both swaps in the favorites
     * fragment type and suppresses the recommended adapter. displayIfTurnOnRecommended decides
     * whether the alphabetical adapter excludes recommended rows.
     */
    public static ListViewFragment createDocumentListFragment(Activity activity, String query, boolean displayRecommendedList, Meglink meglink, boolean isFavoriteList, boolean displayIfTurnOnRecommended) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (isFavoriteList) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }
        // The recommended block needs both flags: a favorites list never gets a recommended
        // section, even if displayRecommendedList is true.
        if (displayRecommendedList && !isFavoriteList) {
            CustomSimpleCursorAdapter documentAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
            ListQueryProvider queryProvider = documentAdapter.getQueryProvider();
            String selection = "";
            // Example: query "x" gives the recommended column followed by "=1 and  (x)". A null or
            // empty query leaves only the "=1" test. The parentheses keep an OR inside the
            // caller's query from escaping the AND.
            selection += EntityColumns.SESSION.RECOMMENDED + "=1";
            if (!TextUtils.isEmpty(query)) {
                selection += " and  (" + query + ")";
            }
            queryProvider.query = selection;
            // selection is reused here to hold the recommended column name, which becomes the
            // section column of the recommended adapter.
            selection = EntityColumns.RECOMMENDED;
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
            queryProvider.sectionColumnName = selection;
            documentAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(documentAdapter);
        }
        // This second adapter is always added, whatever the flags. It gets its own provider from a
        // new factory call, so its settings do not touch the recommended adapter above.
        CustomSimpleCursorAdapter documentAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        ListQueryProvider queryProvider = documentAdapter.getQueryProvider();
        // With displayIfTurnOnRecommended true, this runs the raw query, so recommended documents
        // show here as well as in the recommended adapter.
        queryProvider.query = getNonRecommendedQuery(query, displayIfTurnOnRecommended);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        queryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        documentAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(documentAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the selection for the alphabetical, non-recommended adapters. When the flag is false
     * it requires the recommended column to be 0 and ANDs in the caller's query, wrapped in
     * parentheses.
     */
    public static String getNonRecommendedQuery(String query, boolean displayIfTurnOnRecommended) {
        // The flag returns the query untouched, including null or empty, so nothing is filtered by
        // the recommended flag.
        if (displayIfTurnOnRecommended) {
            return query;
        }
        String selection = "";
        // Both branches begin with the same "=0" test; only a non-empty query adds a clause.
        // Example: "" gives the recommended column followed by "=0", while "a=1" gives the same
        // followed by " and  (a=1)".
        if (TextUtils.isEmpty(query)) {
            selection += EntityColumns.SESSION.RECOMMENDED + "=0";
        } else {
            selection += EntityColumns.SESSION.RECOMMENDED + "=0";
            selection += " and  (" + query + ")";
        }
        return selection;
    }

    public static ListViewFragment createEventNewsFragment(Activity activity, Meglink meglink, String query) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter eventNewsAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        eventNewsAdapter.getQueryProvider().query = query;
        fragment.addAdapter(eventNewsAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the booth list; getListViewFragment also uses it for TOP_SPONSOR. It follows the same
     * two-adapter pattern as documents, but it has no favorites variant and always uses a plain
     * ListViewFragment.
     */
    public static ListViewFragment createBoothListFragment(Activity activity, String query, boolean displayRecommendedList, Meglink meglink, boolean displayIfTurnOnRecommended) {
        String selection;
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (displayRecommendedList) {
            CustomSimpleCursorAdapter boothAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            ListQueryProvider queryProvider = boothAdapter.getQueryProvider();
            selection = "";
            selection += EntityColumns.SESSION.RECOMMENDED + "=1";
            if (!TextUtils.isEmpty(query)) {
                selection += " and  (" + query + ")";
            }
            queryProvider.query = selection;
            // The recommended booth adapter takes its section column from the booth columns, not
            // the session ones used in its selection. It is ordered by the recommended sort order
            // rather than the plain entity sort.
            queryProvider.sectionColumnName = ((EntityColumns.BOOTH) null).RECOMMENDED;
            queryProvider.sortOrder = DatabaseEntityHelper.getRecommendedSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            boothAdapter.setDisplaySection(true, ((EntityColumns.BOOTH) null).RECOMMENDED);
            fragment.addAdapter(boothAdapter);
        }

        CustomSimpleCursorAdapter boothAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        ListQueryProvider queryProvider = boothAdapter.getQueryProvider();
        queryProvider.query = getNonRecommendedQuery(query, displayIfTurnOnRecommended);
        boothAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(boothAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the booth favorites list. One adapter is marked as a favorites list, and its section,
     * sort and filter columns all come from FavoritesUtils for the given list alias and filter
     * type, so changing the filter type changes grouping and ordering together.
     */
    public static ListViewFragment createBoothFavoritesFragment(Activity activity, String query, Meglink meglink, FavoritesFilterItem.FavoritesFilterType filterType, DatabaseEntityHelper.DatabaseEntityAliases listAlias) {
        ListViewFragment fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter boothAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        boothAdapter.setIsFavoritesList();
        // The same FavoritesUtils column is used three times: for the adapter's visible sections,
        // the provider's sectionColumnName and its filterColumn. They must stay equal for headers
        // to match the grouped data.
        boothAdapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType));
        ListQueryProvider queryProvider = boothAdapter.getQueryProvider();
        queryProvider.query = query;
        queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType);
        queryProvider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
        queryProvider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType);
        queryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        fragment.addAdapter(boothAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Mirrors the booth favorites builder for products, with the same three uses of the
     * FavoritesUtils column and PRODUCT as the provider entity.
     */
    public static BaseFragment createProductFavoritesFragment(Activity activity, String query, Meglink meglink, FavoritesFilterItem.FavoritesFilterType filterType, DatabaseEntityHelper.DatabaseEntityAliases listAlias) {
        ListViewFragment fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter productAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        productAdapter.setIsFavoritesList();
        productAdapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType));
        ListQueryProvider queryProvider = productAdapter.getQueryProvider();
        queryProvider.query = query;
        queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType);
        queryProvider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
        queryProvider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType);
        queryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        fragment.addAdapter(productAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the favorites list for one favorite entity. The query comes from FavoriteEntityUtils
     * for the entity and list alias, and the switch picks a builder by the entity's alias.
     * Afterwards, favorites-type fragments get their entity, list type, empty-list text and, for
     * some entities, a filter adapter. Unhandled aliases return null.
     */
    public static BaseFragment getFavoritesListFragment(Activity activity, FavoriteEntity favoriteEntity, String meglinkUuid, FavoritesFilterItem.FavoritesFilterType favoritesFilterType, DatabaseEntityHelper.DatabaseEntityAliases listAlias) {
        BaseFragment favoriteListFragment;
        boolean removeFilters = true;
        Meglink meglink = new Meglink(meglinkUuid);
        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias = favoriteEntity.getDatabaseEntityAlias();
        String query = FavoriteEntityUtils.getFavoriteListQuery(activity, favoriteEntity.getDatabaseEntityAlias(), listAlias);
        // removeFilters stays true only for SESSION, PRODUCT and BOOTH; every other branch sets it
        // to false. Only when it is true is a favorites filter adapter attached below.
        switch (databaseEntityAlias) {
            case SESSION:
                // The entity alias is passed into the listAlias slot and the outer listAlias into
                // the databaseEntityAlias slot. Inside the session builder, setEntity therefore
                // receives SESSION and setFavoriteListType receives the outer list alias.
                favoriteListFragment = createSessionFavoritesFragment(activity, query, meglink, favoritesFilterType, databaseEntityAlias, listAlias);
                break;
            case DOCUMENT:
                // For locked documents, the filter from documentsQuery is put in front without
                // extra parentheses. Example: filter "F" and query "Q" give "F and Q". An empty
                // filter leaves the query as it was.
                if (DocumentUtils.documentsLocked(activity, meglink)) {
                    String filterQuery = DBQueriesProvider.documentsQuery(activity);
                    if (!TextUtils.isEmpty(filterQuery)) {
                        query = filterQuery + " and " + query;
                    }
                }
                // Favorite documents get no recommended adapter, and the true last flag leaves the
                // query unfiltered by the recommended column.
                favoriteListFragment = createDocumentListFragment(activity, query, false, meglink, true, true);
                removeFilters = false;
                break;
            case PRODUCT:
                favoriteListFragment = createProductFavoritesFragment(activity, query, meglink, favoritesFilterType, databaseEntityAlias);
                break;
            case SCAN:
                // Scans use their own fragment type with no adapter from this class. The favorites
                // query and the SCAN entity are set on it directly.
                ScansListFragment scansListFragment = new ScansListFragment();
                favoriteListFragment = scansListFragment;
                favoriteListFragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
                scansListFragment.setIsFavoriteList(true);
                scansListFragment.setFavoritesQuery(query);
                removeFilters = false;
                break;
            case BOOTH:
                // As with products, the entity alias takes the list-alias slot, so section and
                // sort columns are looked up for BOOTH rather than for the outer list alias.
                favoriteListFragment = createBoothFavoritesFragment(activity, query, meglink, favoritesFilterType, databaseEntityAlias);
                break;
            case PERSON:
                favoriteListFragment = createPersonListFragment(activity, query, meglink, databaseEntityAlias, true, false, true);
                removeFilters = false;
                break;
            case ATTENDEES:
                favoriteListFragment = createAttendeesFavoritesFragment(query);
                removeFilters = false;
                break;
            case BRAND:
                favoriteListFragment = createBrandListFragment(activity, query, meglink, true);
                removeFilters = false;
                break;
            default:
                // A null result falls through the checks below untouched, because both instanceof
                // tests are false for null.
                favoriteListFragment = null;
                removeFilters = false;
                break;
        }
        // FavoriteEntityListViewFragment results, which can come from the DOCUMENT, PRODUCT,
        // BOOTH, PERSON and BRAND branches, get the entity and list type set here. The session
        // fragment had both set inside its own builder.
        boolean isFavoriteList = favoriteListFragment instanceof FavoriteEntityListViewFragment;
        if (isFavoriteList) {
            favoriteListFragment.setEntity(databaseEntityAlias);
            ((FavoriteEntityListViewFragment) favoriteListFragment).setFavoriteListType(listAlias);
        }
        if (isFavoriteList || (favoriteListFragment instanceof SessionFavoriteListViewFragment)) {
            String emptyListText;
            // The list alias is compared by enum name, ignoring case. It must be non-null whenever
            // a favorites-type fragment was produced, or name() throws.
            if (listAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY.name())) {
                emptyListText = LocalizationManager.getString("empty_notes_text");
            } else {
                emptyListText = LocalizationManager.getString("favorites_empty");
            }
            favoriteListFragment.setEmptyListText(emptyListText);
            if (removeFilters) {
                List<FavoritesFilterItem> filterItemsList = FavoritesUtils.getFavoritesFilterListForEntity(activity, databaseEntityAlias);
                // An empty filter list attaches no filter adapter. The cast is chosen by the
                // fragment's runtime type, because the two fragment types each declare their own
                // setter.
                if (filterItemsList.size() > 0) {
                    if (isFavoriteList) {
                        ((FavoriteEntityListViewFragment) favoriteListFragment).setFavoritesFilterAdapter(
                                FavoritesUtils.getFavoriteTypesAdapterForEntity(activity, filterItemsList));
                    } else if (favoriteListFragment instanceof SessionFavoriteListViewFragment) {
                        ((SessionFavoriteListViewFragment) favoriteListFragment).setFavoritesFilterAdapter(
                                FavoritesUtils.getFavoriteTypesAdapterForEntity(activity, filterItemsList));
                    }
                }
            }
        }
        return favoriteListFragment;
    }

    /**
     * Wraps the uuid in a new Meglink and delegates, so the null-meglink check in the overload
     * never triggers through this path.
     */
    public static BaseFragment getListViewFragment(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases entity, String filterQuery, boolean displayRecommendedList, String megLinkUuid) {
        return getListViewFragment(activity, entity, filterQuery, displayRecommendedList, new Meglink(megLinkUuid));
    }

    /**
     * Builds the non-favorite list for an entity alias, picks its title, and sets the entity on
     * ListViewFragment results. It returns null for a null meglink, for locked documents and for
     * any alias the switch does not handle.
     */
    public static BaseFragment getListViewFragment(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases entity, String filterQuery, boolean displayRecommendedList, Meglink meglink) {
        BaseFragment fragment = null;
        String title = null;
        if (meglink == null) {
            return null;
        }

        // Read once from the meglink and passed to every builder that splits recommended from
        // non-recommended rows.
        boolean displayIfTurnOnRecommended = MeglinkUtils.isShowRecommendedInSection(meglink);
        switch (entity) {
            case PERSON:
            case PEOPLE:
                fragment = createPersonListFragment(activity, filterQuery, meglink, entity, false, displayRecommendedList, displayIfTurnOnRecommended);
                // Most cases set a localized title only when the meglink has a link that does not
                // contain "lists". Otherwise the title stays null and setTitle is called with
                // null.
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case SPEAKER:
                fragment = createPersonListFragment(activity, filterQuery, meglink, entity, false, displayRecommendedList, displayIfTurnOnRecommended);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_speakers");
                break;
            case DOCUMENT:
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_documents");
                // Locked documents open the authentication dialog with the same filter and meglink
                // and return null. The title worked out just above is then discarded.
                if (DocumentUtils.documentsLocked(activity, meglink)) {
                    new MegDialogManager(activity).showDocumentsAuthenticationDialog(filterQuery, meglink);
                    return null;
                }
                fragment = createDocumentListFragment(activity, filterQuery, displayRecommendedList, meglink, false, displayIfTurnOnRecommended);
                break;
            case BOOTH:
                fragment = createBoothListFragment(activity, filterQuery, displayRecommendedList, meglink, displayIfTurnOnRecommended);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_exhibitors");
                break;
            case SESSION:
                fragment = SessionsListViewFragment.newInstance(displayRecommendedList, meglink, filterQuery, displayIfTurnOnRecommended);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_sessions");
                break;
            case PRODUCT:
                fragment = createProductListFragment(activity, filterQuery, displayRecommendedList, meglink, displayIfTurnOnRecommended);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_products");
                break;
            case BRAND:
                fragment = createBrandListFragment(activity, filterQuery, meglink, false);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_brands");
                break;
            case LISTS:
                fragment = createListsFragment(activity, filterQuery, meglink);
                // Lists take their title from the database row matching the meglink's uuid, not
                // from a localization key.
                title = DatabaseUtils.getTitleFromDatabase(activity, meglink.getUuid(), DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
                break;
            case TOP_SPONSOR:
                fragment = createBoothListFragment(activity, filterQuery, displayRecommendedList, meglink, displayIfTurnOnRecommended);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_top_sponsors");
                break;
            case MORE_TAB:
                fragment = createMoreTabFragment(activity, filterQuery, meglink);
                if (meglink.getLink() != null && !meglink.getLink().contains("lists"))
                    title = LocalizationManager.getString("menu_section_your_event_more_tab");
                break;
            case PRODUCT_CATEGORY:
                fragment = createProductCategoryFragment(activity, filterQuery, meglink);
                title = LocalizationManager.getString("menu_section_your_event_categories");
                break;
            case EVENT_NEWS:
                fragment = createEventNewsFragment(activity, meglink, filterQuery);
                title = LocalizationManager.getString("menu_section_notifications_eventnews");
                break;
            case MAP:
                // The map fragment is built directly and receives neither the filter query nor the
                // meglink.
                fragment = new MapParentViewFragment();
                title = LocalizationManager.getString("menu_section_your_event_maps");
                break;
            case LOCATION:
                // For LOCATION, filterQuery is used as a booth identifier, not as an SQL
                // selection.
                fragment = createBoothLocationFragment(activity, filterQuery, meglink);
                title = LocalizationManager.getString("multiple_locations");
                break;
        }

        // Aliases without a case, and the locked-document path, reach here or return early with a
        // null fragment. Callers must handle null.
        if (fragment == null) {
            return null;
        }

        fragment.setTitle(title);
        // The entity is set only on ListViewFragment results. Session, map and more-tab results
        // get only the title unless their type extends ListViewFragment.
        if (fragment instanceof ListViewFragment) {
            fragment.setEntity(entity);
        }
        return fragment;
    }

    /**
     * Builds the product list with the usual pair of adapters. Here the recommended-exclusion flag
     * is named turnedOnFiltersRecommended, and the recommended adapter keeps the factory's sort
     * order.
     */
    public static ListViewFragment createProductListFragment(Activity activity, String query, boolean displayRecommendedList, Meglink meglink, boolean turnedOnFiltersRecommended) {
        String selection;
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (displayRecommendedList) {
            CustomSimpleCursorAdapter productAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
            ListQueryProvider queryProvider = productAdapter.getQueryProvider();
            selection = "";
            selection += EntityColumns.SESSION.RECOMMENDED + "=1";
            if (!TextUtils.isEmpty(query)) {
                selection += " and  (" + query + ")";
            }
            queryProvider.query = selection;
            // The provider's section column is EntityColumns.RECOMMENDED, while the adapter
            // displays sections keyed on the session RECOMMENDED column.
            queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            productAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(productAdapter);
        }
        CustomSimpleCursorAdapter productAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        productAdapter.getQueryProvider().query = getNonRecommendedQuery(query, turnedOnFiltersRecommended);
        productAdapter.getQueryProvider().dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        productAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(productAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * A single adapter that runs the caller's query, with no sections or sort order set here.
     */
    public static ListViewFragment createListsFragment(Activity activity, String query, Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter listsAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
        listsAdapter.getQueryProvider().query = query;
        fragment.addAdapter(listsAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the list of locations for one booth, with toolbar search enabled. query is treated as
     * the booth identifier and matched by equality on the booth-location booth column.
     */
    public static ListViewFragment createBoothLocationFragment(Activity activity, String query, Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        fragment.setShowToolbarSearch(true);

        // Unlike the other builders, this adapter is constructed directly with a null cursor and
        // empty from/to mappings, and it gets a new ListQueryProvider instead of one from
        // AdapterFactory.
        BoothLocationAdapter boothLocationAdapter = new BoothLocationAdapter(activity, R.layout.list_item_common, null,
                new String[]{}, new int[]{});
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        // Example: booth id O'Neil becomes the booth column followed by ='O''Neil'. A null query
        // yields the quoted text null.
        String queryProvider = "";
        // quotes in the booth id are doubled so the value stays a single SQL literal
        queryProvider += EntityColumns.BOOTH_LOCATION.BOOTH + "='" + (query == null ? null : query.replace("'", "''")) + "'";
        listQueryProvider.query = queryProvider;
        boothLocationAdapter.setQueryProvider(listQueryProvider);
        fragment.addAdapter(boothLocationAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the more-tab list from the caller's query, ordered by the recommended sort order for
     * MORE_TAB.
     */
    public static BaseFragment createMoreTabFragment(Activity activity, String query, Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter moreTabAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);

        ListQueryProvider queryProvider = moreTabAdapter.getQueryProvider();
        queryProvider.query = query;
        queryProvider.sortOrder = DatabaseEntityHelper.getRecommendedSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);
        // Sections are switched off, so a null section column is passed.
        moreTabAdapter.setDisplaySection(false, null);
        fragment.addAdapter(moreTabAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds person or speaker lists. aliases is stored on each provider so the PERSON adapters
     * know which alias they serve. Both adapters filter on the full-name column, and
     * isFavoritesList swaps in the favorites fragment type.
     */
    public static ListViewFragment createPersonListFragment(Activity activity, String query, Meglink meglink, DatabaseEntityHelper.DatabaseEntityAliases aliases, boolean isFavoritesList, boolean displayRecommendedList, boolean displayIfTurnOnRecommended) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (isFavoritesList) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }
        if (displayRecommendedList) {
            CustomSimpleCursorAdapter personAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
            ListQueryProvider queryProvider = personAdapter.getQueryProvider();
            String selection = "";
            selection += EntityColumns.SESSION.RECOMMENDED + "=1";
            if (!TextUtils.isEmpty(query)) {
                selection += " and  (" + query + ")";
            }
            queryProvider.query = selection;
            // filterColumn names the column the list searches on; both person adapters set it to
            // the full name.
            queryProvider.filterColumn = EntityColumns.FULL_NAME;
            queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            queryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
            queryProvider.alias = aliases;
            personAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(personAdapter);
        }
        CustomSimpleCursorAdapter personAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        ListQueryProvider personQueryProvider = personAdapter.getQueryProvider();
        personQueryProvider.query = getNonRecommendedQuery(query, displayIfTurnOnRecommended);
        personQueryProvider.filterColumn = EntityColumns.FULL_NAME;
        personQueryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        personQueryProvider.alias = aliases;
        personAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(personAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the adapter for preview sessions in favorites. Rows are grouped by the
     * preview-session column, and the adapter carries the filter type. The query passes through
     * getNonRecommendedQuery, and with the flag true it is used unchanged.
     */
    public static CustomSimpleCursorAdapter createPreviewSessionAdapter(Activity activity, FavoritesFilterItem.FavoritesFilterType filterType, String query, boolean displayIfTurnedOnRecommended) {
        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAliases = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, databaseEntityAliases);
        adapter.setIsFavoritesList();
        adapter.setDisplaySection(true, EntityColumns.SESSION.PREVIEW_SESSION);
        adapter.setFavoriteFilterType(filterType);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        queryProvider.query = getNonRecommendedQuery(query, displayIfTurnedOnRecommended);
        queryProvider.dbEntity = databaseEntityAliases;
        queryProvider.sectionColumnName = EntityColumns.SESSION.PREVIEW_SESSION;
        // The provider set back is the same object taken from the adapter above.
        adapter.setQueryProvider(queryProvider);
        return adapter;
    }

    /**
     * A single product-category adapter with the entity's default sort order and first-letter
     * sections, set on both the provider and the adapter.
     */
    public static ListViewFragment createProductCategoryFragment(Activity activity, String query, Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAliases = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
        CustomSimpleCursorAdapter productCategoryAdapter = AdapterFactory.adapterForId(activity, databaseEntityAliases);
        ListQueryProvider queryProvider = productCategoryAdapter.getQueryProvider();
        queryProvider.query = query;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(databaseEntityAliases);
        queryProvider.sectionColumnName = EntityColumns.FIRST_LETTER;
        productCategoryAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(productCategoryAdapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds a favorites session adapter. Its sections come from FavoritesUtils for the list alias
     * and filter type. subsessionQuery is used only when filtering by date.
     */
    public static CustomSimpleCursorAdapter createSessionAdapter(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases listAlias, FavoritesFilterItem.FavoritesFilterType filterType, String query, String subsessionQuery, boolean displayTurnedOnRecommended) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        adapter.setIsFavoritesList();
        adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType));
        adapter.setFavoriteFilterType(filterType);
        String customQuery = query;
        // BY_DATE with a non-null query ANDs the subsession query onto it. Example: "q" and "s"
        // give "(q) and s". For other filter types, a null filter type or a null query, the query
        // is used as given.
        if (filterType != null && filterType.equals(FavoritesFilterItem.FavoritesFilterType.BY_DATE) && query != null) {
            customQuery = "(" + query + ")" + " and " + subsessionQuery;
        }
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        // Every caller in this class passes true, so no recommended=0 clause is ever added to
        // session favorites.
        queryProvider.query = getNonRecommendedQuery(customQuery, displayTurnedOnRecommended);
        queryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(listAlias, filterType);
        return adapter;
    }

    /**
     * Builds the session favorites fragment. Adapters are added in a fixed order: preview adapters
     * first, only for BY_DATE, then session adapters. When the event keeps sessions and
     * subsessions separate, each group splits into a session adapter followed by a subsession
     * adapter.
     */
    public static BaseFragment createSessionFavoritesFragment(Activity activity, String query, Meglink meglink, FavoritesFilterItem.FavoritesFilterType filterType, DatabaseEntityHelper.DatabaseEntityAliases listAlias, DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias) {
        SessionFavoriteListViewFragment favoriteListFragment = SessionFavoriteListViewFragment.newInstance(meglink);
        // listAlias here holds the entity alias and databaseEntityAlias the outer list alias,
        // matching how getFavoritesListFragment calls this.
        favoriteListFragment.setEntity(listAlias);
        favoriteListFragment.setFavoriteListType(databaseEntityAlias);
        // Only the by-date filter adds preview adapters and, with separation on, splits the
        // session adapters.
        boolean shouldCreateCustomAdapter = filterType != null && filterType.equals(FavoritesFilterItem.FavoritesFilterType.BY_DATE);
        if (shouldCreateCustomAdapter) {
            // With separation on, two preview adapters come from different getPreviewSessionsQuery
            // flag sets. The second is marked as subsessions, and both use the favorites sort for
            // this filter type.
            if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
                CustomSimpleCursorAdapter adapter = createPreviewSessionAdapter(activity, filterType, DBQueriesProvider.getPreviewSessionsQuery(query, false, true, false), true);
                adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
                favoriteListFragment.addAdapter(adapter);
                adapter = createPreviewSessionAdapter(activity, filterType, DBQueriesProvider.getPreviewSessionsQuery(query, false, false, true), true);
                adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
                adapter.setIsSubSession(true);
                favoriteListFragment.addAdapter(adapter);
            } else {
                CustomSimpleCursorAdapter adapter = createPreviewSessionAdapter(activity, filterType, DBQueriesProvider.getPreviewSessionsQuery(query), true);
                adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
                favoriteListFragment.addAdapter(adapter);
            }
        }
        // Both conditions are required. If separation is on but the filter is not by date, the
        // single adapter in the else branch is used instead.
        if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled() && shouldCreateCustomAdapter) {
            CustomSimpleCursorAdapter adapter = createSessionAdapter(activity, listAlias, filterType, query, DBQueriesProvider.getSessionsQuery(query, false, true, false), true);
            adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
            adapter.setIsInDetailView();
            favoriteListFragment.addAdapter(adapter);
            adapter = createSessionAdapter(activity, listAlias, filterType, query, DBQueriesProvider.getSessionsQuery(query, false, false, true), true);
            adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
            adapter.setIsSubSession(true);
            adapter.setIsInDetailView();
            favoriteListFragment.addAdapter(adapter);
        } else {
            // getSessionsQuery(query) is passed as the subsession query, but createSessionAdapter
            // only uses it under BY_DATE. The single adapter is not marked as a detail view.
            CustomSimpleCursorAdapter adapter = createSessionAdapter(activity, listAlias, filterType, query, DBQueriesProvider.getSessionsQuery(query), true);
            adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(listAlias, filterType);
            favoriteListFragment.addAdapter(adapter);
        }
        favoriteListFragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return favoriteListFragment;
    }
}
