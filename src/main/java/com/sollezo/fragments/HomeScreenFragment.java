/*
 * The fragment shows an event logo, can embed a content fragment chosen by a configured meglink,
 * and also works as an omni-search screen. Text typed into the toolbar search view goes to
 * onTextChanged, which rebuilds searchQueries and restarts loader 0. Each finished loader swaps
 * its cursor into the adapter with the same index and adds or removes that adapter's group in the
 * SearchAdapter. It then starts the loader with the next id, so the categories are queried one
 * after another in list order. updateLayout reapplies colors, images and the empty-result text,
 * then reloads the nested content; it runs on view creation, resume, configuration changes and
 * package-update broadcasts. rootView, adapters and searchAdapter are cleared in onDestroyView, so
 * view and loader callbacks check them before use.
 */
package com.sollezo.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.EventNewsCustomSimpleCursorAdapter;
import com.sollezo.adapters.SearchAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.listview.SessionsListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.OmniSearchUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment registers itself as the text, loader, scroll, child-click and long-click listener,
 * so all of those callbacks land in the methods below.
 */
public class HomeScreenFragment extends BaseFragment implements TextWatcher,
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        ExpandableListView.OnChildClickListener, View.OnLongClickListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; methods that touch views return early
     * while it is null.
     */
    public View rootView;
    public TextView emptySearchText;
    public SearchAdapter searchAdapter;
    public boolean searchStarted = false;
    /**
     * One adapter per search category; an adapter's position in this list is the loader id that
     * onCreateLoader and onLoadFinished use for it.
     */
    public ArrayList<CustomSimpleCursorAdapter> adapters;
    /**
     * Built from the current search text by onTextChanged; onCreateLoader falls back to a fixed
     * single-element array when it is still null.
     */
    public String[] searchQueries;

    /**
     * Tap counter for the logo; together with lastLogoTapTime it opens settings after five taps
     * that fall within 3000 ms of the first tap.
     */
    public int logoTapCount = 0;
    public long lastLogoTapTime = 0;

    /**
     * Collapses the search action item when the query field loses focus, so search does not stay
     * expanded without focus.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            searchMenuItem.collapseActionView();
        }
    }

    public final void openSettings() {
        FragmentUtils.startSettingsActivity(getActivity());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);
        if (broadcastEvent == null) {
            return;
        }
        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
        if (action == null) {
            return;
        }
        if (action == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED) {
            Bundle bundle = broadcastEvent.getBundle();
            if (bundle == null) {
                return;
            }
            String packageName = bundle.getString("BROADCAST_PARAM_PACKAGE_NAME");
            if (packageName == null) {
                return;
            }
            if (packageName.equals("android_general")
                    || packageName.equals("android_i18n")
                    || packageName.equals("android_home_screen")
                    || packageName.equals("android_data")) {
                // The data package waits 3000 ms before the refresh; the other three post with 0
                // ms, which still runs on a later pass of the main looper.
                long delay = packageName.equals("android_data") ? 3000 : 0;
                new Handler().postDelayed(this::updateFragment, delay);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // Passing a null list with state 0 is only a way to hide the keyboard before the search
        // result opens.
        this.onScrollStateChanged(null, 0);
        OmniSearchUtils.handleSearchOnClick(getActivity(), searchAdapter, searchQueries, groupPosition, childPosition);
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clearing the query and running onTextChanged with an empty string hides the result list
        // and reruns the loader chain with empty search text.
        if (view.getId() == R.id.search_close_btn) {
            if (searchView != null) {
                searchView.setQuery("", false);
            }
            this.onTextChanged("", 0, 0, 0);
        } else if (view.getId() == R.id.home_screen_event_logo) {
            long currentTime = System.currentTimeMillis();
            // Taps at 0, 500, 1000, 1500 and 2000 ms reach a count of 5 and open settings; a tap
            // at 3500 ms after the first starts a new count at 1.
            if (lastLogoTapTime == 0 || currentTime - lastLogoTapTime > 3000) {
                lastLogoTapTime = currentTime;
                logoTapCount = 1;
            } else {
                logoTapCount++;
            }
            if (logoTapCount == 5) {
                // Both values are reset, so the next tap begins a new sequence.
                lastLogoTapTime = 0;
                logoTapCount = 0;
                openSettings();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id indexes adapters; the query combines that adapter's provider with the current
        // searchQueries.
        if (searchQueries == null) {
            searchQueries = new String[]{" = '---'"};
        }
        ListQueryProvider queryProvider = adapters.get(id).getQueryProvider();
        return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, searchQueries, null)
                .toCursorLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setupSearchView(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.home_screen_fragment, container, false);

        // Needs rootView to find the result list, so it must follow the inflate above.
        setupOmniSearchList();
        setHasOptionsMenu(true);

        // load home content
        setHomeContentVisible(hasHomeContentMeglink());

        // updateLayout also calls loadHomeContentFragment, so the nested content is set up again
        // here.
        updateLayout();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later loader callbacks and delayed handler posts find null and skip their
        // view work.
        rootView = null;
        adapters = null;
        searchAdapter = null;
    }

    @Override
    public boolean onLongClick(View view) {
        //check for updates using meglink.
        Bundle args = new Bundle();
        // A long press on the logo hands an update meglink to the launcher.
        args.putParcelable("MEGLINK_BUNDLE", new Meglink(MeglinkUtils.MEGLINK_UPDATE));
        FragmentLauncher.handleMeglink(getActivity(), args);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Hides the keyboard and brings back the shortcuts bar hidden in onOptionsItemSelected;
        // returning true lets the collapse proceed.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
            ShortcutsManager.getInstance(getActivity()).showShortcutsBar();
        }
        resetSearch();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_icon) {
            // The shortcuts bar stays hidden while search is open and returns in
            // onMenuItemActionCollapse.
            if (searchMenuItem != null) {
                ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        OrientationUtils.INSTANCE.configureHomeScreenOrientation(getActivity());

        // set title
        setTitle(CurrentEventConfigurationProvider.getEventDisplayName());

        // Each resume starts with the logo layout showing and search results hidden.
        setSearchResultsVisible(false);

        updateLayout();

        // Restarting from loader 0 reruns the whole chain, so results match the current data and
        // query.
        if (adapters.size() > 0) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Several callers pass a null list here just to hide the keyboard; the view check avoids
        // using a destroyed root.
        if (rootView == null) {
            return;
        }
        hideKeyBoard(rootView.getWindowToken());
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Logs an omni_search navigation event once per search session; resetSearch clears
        // searchStarted, so the next session logs again.
        if (!searchStarted) {
            String megLink = getMegLink() != null ? getMegLink().getLink() : null;
            LoggingUtils.logEvent(getActivity(), megLink, "navigation", "omni_search", null);
        }
        searchStarted = true;

        String searchText = charSequence.toString();

        if (rootView == null) {
            return;
        }
        // Empty text brings back the logo layout; any text swaps it for the result list.
        setSearchResultsVisible(!TextUtils.isEmpty(searchText));
        searchQueries = ListViewFragmentUtils.getSearchQueriesArray(searchText);
        // getLoaderManager needs the fragment attached, hence the isAdded check before restarting
        // the chain.
        if ((adapters.size() > 0)
                && this.isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * replaces the actionbar default searchview behaviour
     *
     * @param menu menu object
     */
    public final void setupSearchView(final Menu menu) {
        // addSearchView from the base class assigns searchView and may leave it null, in which
        // case no listeners are attached.
        addSearchView(menu);

        if (searchView == null) {
            return;
        }

        searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Query changes are routed to onTextChanged with zeros for the unused TextWatcher
                // arguments.
                HomeScreenFragment.this.onTextChanged(query, 0, 0, 0);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the search view's default handling; results
                // already update on each change.
                return false;
            }
        });
    }

    public final void setupOmniSearchList() {
        // Adapter order from this list fixes the loader ids, and the SearchAdapter is built over
        // the same list.
        adapters = OmniSearchUtils.getOmniSearchAdaptersList(getActivity());
        searchAdapter = new SearchAdapter(getActivity(), adapters);

        ExpandableListView searchResultsList = (ExpandableListView) rootView.findViewById(R.id.omni_search_list);
        searchResultsList.setCacheColorHint(Color.TRANSPARENT);
        searchResultsList.setAdapter(searchAdapter);
        searchResultsList.setOnChildClickListener(this);
        searchResultsList.setOnScrollListener(this);
        searchResultsList.setFastScrollEnabled(true);

        // Starts the loader chain before any text is typed, using the default searchQueries from
        // onCreateLoader.
        if (adapters.size() > 0) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public final void resetSearch() {
        if (emptySearchText != null) {
            emptySearchText.setVisibility(View.GONE);
        }
        searchStarted = false;
        setSearchResultsVisible(false);
        // Hides the keyboard as the last reset step.
        onScrollStateChanged(null, 0);
    }

    public final void setShadowsVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        View topShadow = view.findViewById(R.id.list_category_top_shadow);
        View bottomShadow = view.findViewById(R.id.list_category_bottom_shadow);
        if (topShadow != null) {
            topShadow.setVisibility(visibility);
        }
        if (bottomShadow != null) {
            bottomShadow.setVisibility(visibility);
        }
    }

    @Override
    public void updateFragment() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }

        // The home screen configuration is updated before the relayout so updateLayout reads fresh
        // colors, images and meglink.
        currentEvent.getConfiguration("android_home_screen").update();

        updateLayout();
    }

    public final void loadHomeContentFragment() {
        // No usable meglink means the logo-only layout without the nested container.
        if (!hasHomeContentMeglink()) {
            setHomeContentVisible(false);
        } else {
            Meglink megLink = new Meglink(CurrentEventConfigurationProvider.getHomeScreenContentMeglink());
            // The nested content is requested full screen and kept off the back stack, since it is
            // part of this screen.
            megLink.setShowAsFullScreen(true);
            Bundle b = new Bundle();
            b.putParcelable("MEGLINK_BUNDLE", megLink);
            b.putBoolean("ADD_TO_BACKSTACK", false);

            // A null fragment from the launcher falls back to the logo-only layout.
            BaseFragment fragment = FragmentLauncher.handleMeglink(getActivity(), b);
            if (fragment == null) {
                // display default layout
                setHomeContentVisible(false);
            } else {
                try {
                    setHomeContentVisible(true);

                    fragment.setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
                    fragment.setShowToolbarSearch(false);
                    fragment.setShowSubFragment(false);
                    // The nested fragment gets the same orientation setting this screen configures
                    // for itself.
                    fragment.setOrientation(OrientationUtils.INSTANCE.configureHomeScreenOrientation(getActivity()));
                    fragment.setNestedFragment(true);

                    // Avoid displaying section headers for news adapters and disable the sessions overlay.
                    if (fragment instanceof ListViewFragment) {
                        ListViewFragment collectionFragment = (ListViewFragment) fragment;
                        Vector<CustomSimpleCursorAdapter> adapters = collectionFragment.getQueryProviderVector();
                        if (adapters != null) {
                            for (int i = 0; i < adapters.size(); i++) {
                                CustomSimpleCursorAdapter adapter = adapters.get(i);
                                // Only news adapters lose their section headers, and each is
                                // notified right away so the list redraws.
                                if (adapter instanceof EventNewsCustomSimpleCursorAdapter) {
                                    adapter.setDisplaySection(false, null);
                                    MainUtils.notifyAdapters(getActivity(), Arrays.asList(adapter));
                                }
                            }
                            // Sessions lists inside the home screen have their overlay turned off.
                            if (fragment instanceof SessionsListViewFragment) {
                                SessionsListViewFragment sessionFragment = (SessionsListViewFragment) fragment;
                                sessionFragment.setCanDisplayOverlay(false);
                            }
                        }
                    }

                    // commitAllowingStateLoss lets the replacement run after state is saved, as
                    // with a delayed broadcast refresh; the next updateLayout loads it again.
                    getChildFragmentManager().beginTransaction().replace(R.id.nested_fragment_container, fragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while configuring or attaching the fragment falls back to the
                    // logo-only layout.
                    setHomeContentVisible(false);
                }
            }
        }
    }

    public final void updateLayout() {

        if (rootView == null) {
            return;
        }

        // Set background color
        if (rootView.findViewById(R.id.home_screen) != null) {
            rootView.findViewById(R.id.home_screen).setBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor(getActivity()));
        }
        ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;

        // Home screen image
        Bitmap landscapeImage = CurrentEventConfigurationProvider.getHomeScreenEventImage(true);
        Bitmap portraitImage = CurrentEventConfigurationProvider.getHomeScreenEventImage(false);

        // In landscape the landscape image is used, else the portrait one; in portrait the
        // portrait image is always used.
        Bitmap logoImage = OrientationUtils.INSTANCE.isInLandscapeMode(getActivity()) ? landscapeImage != null ? landscapeImage : portraitImage : portraitImage;

        if (OrientationUtils.INSTANCE.isInLandscapeMode(getActivity())) {
            // In landscape with no landscape image, the portrait image is shown with CENTER_INSIDE
            // so it fits instead of being cropped.
            imageScaleType = landscapeImage == null ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP;
        }

        ImageView eventLogoView = (ImageView) rootView.findViewById(R.id.home_screen_event_logo);
        if (eventLogoView != null) {
            eventLogoView.setImageBitmap(null);
            eventLogoView.setVisibility(View.VISIBLE);
            eventLogoView.setImageBitmap(logoImage);
            eventLogoView.setLongClickable(true);
            eventLogoView.setClickable(true);
            // Clicks and long clicks on the logo go to this fragment's onClick and onLongClick.
            eventLogoView.setOnClickListener(this);
            eventLogoView.setOnLongClickListener(this);
            eventLogoView.setScaleType(imageScaleType);
        }

        // initial state
        if (rootView.findViewById(R.id.omni_search_list) != null) {
            // Each layout pass starts with the result list hidden.
            rootView.findViewById(R.id.omni_search_list).setVisibility(View.GONE);
        }
        emptySearchText = (TextView) rootView.findViewById(R.id.txt_empty_search_results);
        emptySearchText.setText(LocalizationManager.getString("empty_search_text"));
        // The empty-result text takes a foreground color matched to the home screen background
        // color.
        emptySearchText.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor(getActivity())));
        emptySearchText.setVisibility(View.GONE);

        // Each branch that reaches setHomeContentVisible sets the logo scale type again, so its
        // choice overrides the one set above.
        loadHomeContentFragment();
    }

    public final void setHomeContentVisible(boolean visible) {
        if (rootView == null) {
            return;
        }

        ImageView eventLogoView = (ImageView) rootView.findViewById(R.id.home_screen_event_logo);
        if (eventLogoView == null) {
            return;
        }

        // Without content the container, header and shadows are hidden and the logo is centered
        // inside 15 dp margins on every side.
        if (!visible) {
            rootView.findViewById(R.id.nested_fragment_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.home_content_header).setVisibility(View.GONE);
            setShadowsVisibility(rootView, View.GONE);
            eventLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            int vMarginPx = Utils.dpToPx(15, getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(vMarginPx, vMarginPx, vMarginPx, vMarginPx);
            eventLogoView.setLayoutParams(layoutParams);
        } else {
            rootView.findViewById(R.id.nested_fragment_container).setVisibility(View.VISIBLE);
            eventLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String title = LocalizationManager.getString("home_content_title");
            // The header is shown only when the localized title is non-empty; otherwise it keeps
            // its current visibility.
            if (!TextUtils.isEmpty(title)) {
                View header = rootView.findViewById(R.id.home_content_header);
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                    header.setBackgroundColor(this.getActivity().getResources().getColor(R.color.home_screen_header_background_color));
                    setShadowsVisibility(header, View.VISIBLE);
                    TextView headTextView = (TextView) header.findViewById(android.R.id.text1);
                    headTextView.setText(title);
                    headTextView.setTextSize(19);
                    headTextView.setTextColor(ColorUtils.getPrimaryColor());
                }
            }
            // The existing params are changed in place; requestLayout at the end applies them.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eventLogoView.getLayoutParams();
            if (layoutParams != null) {
                // The logo takes 30% of the screen height; a 2000 px screen gives a 600 px logo.
                layoutParams.height = (int) (Utils.getScreenHeight(getActivity()) * 0.3f);
                layoutParams.setMargins(0, 0, 0, 0);
            }
        }
        eventLogoView.requestLayout();
    }

    public final void setSearchResultsVisible(boolean visible) {
        if (rootView == null) {
            return;
        }

        if (visible) {
            // Results and the logo layout are shown one at a time, never together.
            rootView.findViewById(R.id.home_screen_logo_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.omni_search_list).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.home_screen_logo_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.omni_search_list).setVisibility(View.GONE);
        }
    }

    public final boolean hasHomeContentMeglink() {
        // True only for a non-empty meglink that does not point back to a home screen link.
        String contentMeglink = CurrentEventConfigurationProvider.getHomeScreenContentMeglink();
        if (TextUtils.isEmpty(contentMeglink)) {
            return false;
        } else {
            // Both sides get the event identifier before the case-insensitive comparison, so bare
            // and expanded forms of the same link compare equal.
            contentMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(contentMeglink);
            String homeMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home");
            String homeScreenMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home_screen");
            String homeScreenCollectionMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier("meglink://home_screen/collection");
            return !contentMeglink.equalsIgnoreCase(homeMeglink)
                    && !contentMeglink.equalsIgnoreCase(homeScreenMeglink)
                    && !contentMeglink.equalsIgnoreCase(homeScreenCollectionMeglink);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The empty text is hidden first and shown again below only if no group remains.
        if (emptySearchText != null) {
            emptySearchText.setVisibility(View.GONE);
        }

        // Only update the search results while the view and adapters are available
        if ((rootView != null) && (searchAdapter != null) && (adapters != null)) {

            ExpandableListView searchResultsList = (ExpandableListView) rootView.findViewById(R.id.omni_search_list);

            // The loader id must be a valid index into adapters before it is used.
            if (adapters != null && loader != null && adapters.size() > loader.getId()) {
                CustomSimpleCursorAdapter adapter = adapters.get(loader.getId());
                // A non-empty cursor adds the adapter's group and expands it; a null or empty
                // cursor removes the group, so empty categories do not appear.
                if ((adapter != null) && (cursor != null) && (cursor.getCount() > 0)) {
                    adapter.swapCursor(cursor);
                    if (searchAdapter != null) {
                        int addedGroupId = searchAdapter.addGroup(adapter);
                        // The expand call is skipped when the returned group index is past the
                        // list's count.
                        if (searchResultsList.getCount() > addedGroupId) {
                            if (!searchResultsList.isGroupExpanded(addedGroupId)) {
                                // auto expand groups
                                searchResultsList.expandGroup(addedGroupId);
                            }
                        }
                    }
                } else if (searchAdapter != null) {
                    searchAdapter.removeGroup(adapter);
                }
                MainUtils.notifyAdapters(getActivity(), Collections.singletonList(searchAdapter));
            }

            // Displays empty view if necessary
            if ((searchAdapter != null) && (searchAdapter.getGroupCount() == 0)) {
                searchResultsList.setVisibility(View.GONE);
                String constraint = searchView != null ? searchView.getQuery().toString() : null;
                if ((emptySearchText != null) && !TextUtils.isEmpty(constraint)) {
                    emptySearchText.setVisibility(View.VISIBLE);
                }
            } else if ((searchView != null) && !TextUtils.isEmpty(searchView.getQuery())) {
                setSearchResultsVisible(true);
            }
        }

        // Chains to the next loader: with three adapters, loader 0 starts 1, 1 starts 2, and 2
        // stops because 3 is not below the size. This runs even when the view is gone.
        if (adapters != null && loader != null && adapters.size() > (loader.getId() + 1)) {
            getLoaderManager().restartLoader(loader.getId() + 1, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
