/*
 * Lists product categories, optionally only the children of one category, followed by an optional
 * list of booths for an exhibitor category. newInstance stores siblingQuery, categoryUuid and
 * booths in the arguments bundle. onCreate reads them back into fields, then builds the category
 * adapter and, when booths is non-empty, a booth adapter. Each adapter gets a ListQueryProvider
 * filled with entity, sort order and query before it is registered through addAdapter. onResume
 * refreshes the drawer indicator and title, then restarts the list loaders.
 */
package com.sollezo.listview;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;

public class CategoriesListViewFragment extends ListViewFragment {

    /**
     * Filled from the arguments in onCreate and null when an argument is absent;
     * addCategoriesAdapter and the booth branch read them, so they must be set first.
     */
    public String categoryUuid;
    public String categoryExhibitorsUuid;

    /**
     * The same keys are used for writing in newInstance and for reading in onCreate.
     */
    public static String categoryUuidArgKey = "categoryUuid";
    public static String boothsArgKey = "booths";
    public String siblingQuery;
    public static String siblingQueryArgKey = "siblingQuery";

    public final void addCategoriesAdapter() {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(),
                DatabaseEntityAliases.PRODUCT_CATEGORY);

        ListQueryProvider adapterQueryProvider = adapter.getQueryProvider();
        adapterQueryProvider.dbEntity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        adapterQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(adapterQueryProvider.dbEntity);

        // Without a category UUID the provider's query is left as the adapter factory supplied it,
        // so no parent filter is applied.
        if (!TextUtils.isEmpty(categoryUuid)) {
            // sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so
            // a UUID abc becomes the literal 'abc' in the filter.
            final String categoryFilter = EntityColumns.PRODUCT_CATEGORY.PARENT_UUID + "=" + DatabaseUtils.sqlEscapeString(categoryUuid);
            adapterQueryProvider.query = DBQueriesProvider.getOnClickProductCategoryQuery(adapterQueryProvider.dbEntity, categoryFilter, null);
        }

        // Section headers are grouped on the FIRST_LETTER column.
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        addAdapter(adapter);
    }

    /**
     * Add a list of booths showing in this fragment.
     */
    public final void addBoothsAdapter(String query, String matchColumn) {

        // query is a filter passed on to getOnClickProductCategoryQuery, and matchColumn names the
        // column that drives the section headers.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(),
                DatabaseEntityAliases.BOOTH);

        ListQueryProvider adapterQueryProvider = adapter.getQueryProvider();
        adapterQueryProvider.dbEntity = DatabaseEntityAliases.BOOTH;
        adapterQueryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(adapterQueryProvider.dbEntity);

        adapterQueryProvider.query = DBQueriesProvider.getOnClickProductCategoryQuery(adapterQueryProvider.dbEntity, query, null);

        adapter.setDisplaySection(true, matchColumn);

        addAdapter(adapter);
    }

    public final boolean isSiblingQueryEmpty() {
        return TextUtils.isEmpty(siblingQuery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At this point siblingQuery is still null, so this call always passes true. The call
        // after reading the arguments applies the real value.
        configureDrawerIndicatorVisibility(isSiblingQueryEmpty());

        if (getArguments() != null) {
            categoryUuid = getArguments().getString(categoryUuidArgKey);
            siblingQuery = getArguments().getString(siblingQueryArgKey);
            categoryExhibitorsUuid = getArguments().getString(boothsArgKey);
        }
        configureDrawerIndicatorVisibility(isSiblingQueryEmpty());

        setEmptyListText(LocalizationManager.getString("empty_table_view_text_category_details"));

        // The category adapter is registered before the booth adapter.
        addCategoriesAdapter();

        // The booth list is built only when the booths argument is non-empty; its filter comes
        // from getCategoryExhibitorsQuery.
        if (!TextUtils.isEmpty(categoryExhibitorsUuid)) {

            final String exhibitorsFilter = DBQueriesProvider.getCategoryExhibitorsQuery(categoryExhibitorsUuid, false);
            addBoothsAdapter(exhibitorsFilter, EntityColumns.FIRST_LETTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configureDrawerIndicatorVisibility(isSiblingQueryEmpty());

        // The activity title is replaced only when the fragment has a non-empty title.
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.PRODUCT_CATEGORY, getTitle()));
        }
        // Restarting the loaders on every resume makes the lists query again after returning to
        // this screen.
        restartListLoaders();
    }

    public static CategoriesListViewFragment newInstance(Meglink meglink, String siblingQuery, String categoryUuid, String booths) {
        CategoriesListViewFragment categoriesForm = new CategoriesListViewFragment();

        categoriesForm.setMeglink(meglink);

        // A new fragment normally has no arguments yet, so a fresh bundle is created. Null
        // arguments read back as null, which TextUtils.isEmpty treats as empty.
        Bundle fragmentArgs = categoriesForm.getArguments();
        fragmentArgs = fragmentArgs == null ? new Bundle() : fragmentArgs;

        fragmentArgs.putString(siblingQueryArgKey, siblingQuery);
        fragmentArgs.putString(categoryUuidArgKey, categoryUuid);
        fragmentArgs.putString(boothsArgKey, booths);

        categoriesForm.setArguments(fragmentArgs);

        return categoriesForm;
    }
}
