/*
 * Shows the app's events in a grid with optional upcoming/past tabs, a search filter,
 * pull-to-refresh and a floating menu of update, settings and login/logout buttons.
 * refreshEventsList reads non-hidden events from the EventsManager singleton and builds a fresh
 * adapter through showAccessibleEvents. It then uses the measured content height to decide whether
 * tabs appear. Each tab keeps its event list in its view tag, which tab clicks and search resets
 * read back. Event-bus broadcasts hide the refresh indicator, reload the list or restyle single
 * cells, and onResume refreshes the list, starts a content update and rebuilds the menu after 500
 * ms.
 */
package com.sollezo.listview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.EventListItemAdapter;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.AppShortcutsManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    public RadioButton upcomingTabButton;
    public RadioButton pastTabButton;
    /**
     * Tab button whose tag supplies the list currently shown; set by tab clicks and by
     * refreshEventsList, and null whenever the tab bar is hidden, so filterEvents and
     * refreshEventsList then leave the grid as it is.
     */
    public View selectedTabView;
    public TextView noEventsText;
    public View rootView;
    /**
     * True only when the measured list is at least as tall as the display, or after an empty
     * search query; it decides whether the tab bar is shown and whether onCreateOptionsMenu adds
     * the search view.
     */
    public boolean tabsEnabled;
    /**
     * Passed to every new EventListItemAdapter, so it must be set before showAccessibleEvents
     * builds the adapter it should affect.
     */
    public boolean searchActive;
    /**
     * Rebuilt by configureFloatingMenu only when attendee management is enabled; onClick returns
     * early while it is still null.
     */
    public FloatingActionButton loginOrAttendeeButton;
    public GridView eventsGridView;
    public View eventsTabsLayout;
    public View upcomingTabLine;
    public View pastTabLine;
    public EventListItemAdapter eventListAdapter;
    public CustomSwipeRefreshLayout swipeRefreshLayout;
    public View pastEventsLayout;
    public View upcomingEventsLayout;
    /**
     * Shared by both tab buttons. The tapped tab gets the layered background from
     * createTabBackground, the other gets flat primary color, and the grid is rebuilt from the
     * tapped tab's tag. That tag is the non-hidden list stored by refreshEventsList.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            selectedTabView = view;

            // past events
            if (view.getId() == R.id.rdbPastEvents) {
                pastTabButton.setBackground(createTabBackground("past"));
                upcomingTabButton.setBackgroundColor(getPrimaryColor());
                // upcoming events
            } else if (view.getId() == R.id.rdBtnUpcomingEvents) {
                upcomingTabButton.setBackground(createTabBackground("upcoming"));
                pastTabButton.setBackgroundColor(getPrimaryColor());
            }

            // Unchecked cast: the tag holds whatever list refreshEventsList last stored on this
            // tab button.
            ArrayList<Event> events = (ArrayList<Event>) selectedTabView.getTag();
            showAccessibleEvents(events);

        }
    };

    /**
     * Runs 500 ms after a configuration change, posted from onConfigurationChanged. It forces the
     * activity's floating menu to lay out again, then rebuilds its buttons. It does nothing when
     * the fragment is detached or the host is not a BaseActivity.
     */
    private void relayoutFloatingMenu() {

        if (getActivity() == null)
            return;

        if (!(getActivity() instanceof BaseActivity))
            return;

        ViewGroup baseViewGroup = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (baseViewGroup != null)
            baseViewGroup.requestLayout();

        // reconfigure
        configureFloatingMenu();
    }

    /**
     * Posted with a delay from onResume, so the menu is rebuilt once the resume work has finished.
     */
    private void reconfigureFloatingMenu() {
        configureFloatingMenu();
    }

    /**
     * Restyles just the grid cell bound to one event instead of rebuilding the adapter. Cells
     * carry their Event as tag, so findViewWithTag returns the cell only while it is part of the
     * grid's view tree. When no cell matches, only the app shortcuts are refreshed.
     */
    private void updateEventStatus(final String eventIdentifier) {

        // update the current cell
        final Event event = EventsManager.getInstance().getEventFromIdentifier(eventIdentifier);
        View view = eventsGridView.findViewWithTag(event);
        if (view != null) {
            eventListAdapter.updateViewAppearanceAccordingToEventContentStatus(view);
        }

        AppShortcutsManager.configureAppShortcuts(getActivity());

    }

    /**
     * Drops events the manager reports as not accessible and replaces the grid's adapter with a
     * new one. The new adapter captures the current tabsEnabled and searchActive flags, so callers
     * set those flags first. The result is never null, so measureListHeight can read it
     * afterwards; an empty input gives an empty grid.
     */
    public final void showAccessibleEvents(ArrayList<Event> events) {

        // check which of these events should be hidden
        ArrayList<Event> eventsToShowInList = new ArrayList<>();
        for (Event event : events) {
            if (EventsManager.getInstance().isEventAccessible(event))
                eventsToShowInList.add(event);
        }

        eventListAdapter = new EventListItemAdapter(getActivity(), R.layout.events_list_item, eventsToShowInList, getTabsEnabled(),
                getSearchActive());

        eventsGridView.setAdapter(eventListAdapter);

        AppShortcutsManager.configureAppShortcuts(getActivity());

    }

    /**
     * Shows tabs only when the content would fill the screen. Example: a measured height of 1270
     * px on a 1920 px display disables tabs, while 2100 px enables them. With no adapter yet the
     * height is 0, so tabs are disabled.
     */
    public final void updateTabsForContentHeight() {

        int displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        int measuredListHeight = measureListHeight();
        if (measuredListHeight < displayHeight)
            setTabsEnabled(false);
        else
            setTabsEnabled(true);

    }

    /**
     * Rebuilds the whole screen from EventsManager. It applies the configured colors, rewires cell
     * taps, sets up the tabs, and selects the upcoming tab when it has events, otherwise the past
     * tab. The order matters: showAccessibleEvents must run before updateTabsForContentHeight,
     * because the height is measured from the adapter it creates.
     */
    public final void refreshEventsList() {

        if (rootView != null)
            rootView.setBackgroundColor(AppConfigurationProvider.getEventsListBackgroundColor());

        if (eventsGridView != null)
            eventsGridView.setBackgroundColor(AppConfigurationProvider.getEventsListBackgroundColor());
        // Tapping an event's cell (its tag is the event) opens that event; one whose content is not on the device is
        // downloaded first, and the finished download opens it (DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED).
        eventsGridView.setOnItemClickListener((parent, view, position, id) -> {
            Event event = (Event) view.getTag();
            if (event.isContentOnDevice()) {
                FragmentUtils.launchEvent(event, getActivity(), null, null);
            } else if (event.getContentStatus() == Event.EventContentStatus.ContentNotOnDevice) {
                // The meglink is returned in the finish broadcast's BROADCAST_PARAM bundle, and
                // handleBroadcastEvent then opens it through FragmentLauncher.
                NetworkingCall.downloadAndExtractEventContent(getActivity(), event, new Meglink("meglink://events/" + event.getIdentifier()));
            }
        });

        if (upcomingTabButton != null)
            upcomingTabButton.setTextColor(getTabTextColor());

        if (pastTabButton != null)
            pastTabButton.setTextColor(getTabTextColor());

        if (getListFooterView() != null)
            getListFooterView().invalidate();

        // get all upcoming and past events
        ArrayList<Event> upcomingAndPastEvents = EventsManager.getInstance().getUpcomingAndPastEvents();
        // Hidden events are removed here, and showAccessibleEvents additionally removes
        // inaccessible ones. The empty-list branch therefore depends only on hidden status.
        ArrayList<Event> eventsToShowInList = EventsManager.getInstance().getNonHiddenEvents(upcomingAndPastEvents);

        // When no non-hidden event exists, only the no-events text is shown, and tabs and grid are
        // cleared.
        if (eventsToShowInList.size() > 0) {
            showAccessibleEvents(eventsToShowInList);
            updateTabsForContentHeight();
            // Clears any earlier search state. The adapter built just above was created with the
            // previous value, but the tab branch below builds a new adapter when a tab is
            // selected.
            setSearchActive(false);

            noEventsText.setVisibility(View.GONE);

            if (getTabsEnabled()) {

                eventsTabsLayout.setVisibility(View.VISIBLE);

                // tabs lines
                upcomingTabLine.setBackground(new ColorDrawable(getPrimaryColor()));
                upcomingTabLine.setVisibility(View.VISIBLE);
                pastTabLine.setBackground(new ColorDrawable(getPrimaryColor()));
                pastTabLine.setVisibility(View.VISIBLE);

                // upcoming events tab

                // exclude hidden events first
                ArrayList<Event> upcomingEvents = EventsManager.getInstance().getUpComingEvents();
                upcomingEvents = EventsManager.getInstance().getNonHiddenEvents(upcomingEvents);

                upcomingEventsLayout.setVisibility(View.VISIBLE);
                upcomingTabButton.setVisibility(View.VISIBLE);

                // The tag is what tab clicks, search resets and the selection below show in the
                // grid.
                upcomingTabButton.setTag(EventsManager.getInstance().getNonHiddenEvents(upcomingEvents));

                upcomingTabButton.setEnabled(true);
                upcomingTabButton.setOnClickListener(tabClickListener);
                upcomingTabButton.setText(LocalizationManager.getString("upcoming_events"));
                upcomingTabButton.setBackgroundColor(getPrimaryColor());

                // past events tab

                // exclude hidden events first
                ArrayList<Event> pastEvents = EventsManager.getInstance().getPastEvents();
                pastEvents = EventsManager.getInstance().getNonHiddenEvents(pastEvents);

                pastEventsLayout.setVisibility(View.VISIBLE);
                pastTabButton.setVisibility(View.VISIBLE);

                pastTabButton.setTag(pastEvents);

                pastTabButton.setEnabled(true);
                pastTabButton.setOnClickListener(tabClickListener);
                pastTabButton.setText(LocalizationManager.getString("past_events"));
                pastTabButton.setBackgroundColor(getPrimaryColor());

                // A tab with no events is hidden together with its layout, so at most one tab may
                // remain visible.
                boolean hasPastEvents = pastEvents != null && pastEvents.size() != 0;

                if (!hasPastEvents) {
                    pastEventsLayout.setVisibility(View.GONE);
                    pastTabButton.setVisibility(View.GONE);
                }

                boolean hasUpcomingEvents = upcomingEvents != null && upcomingEvents.size() != 0;

                if (!hasUpcomingEvents) {
                    upcomingEventsLayout.setVisibility(View.GONE);
                    upcomingTabButton.setVisibility(View.GONE);
                }

                // select the first tab that has events
                if (hasUpcomingEvents) {
                    selectedTabView = upcomingTabButton;
                    upcomingTabButton.setBackground(createTabBackground("upcoming"));
                    // selectedTabView and upcomingTabButton are the same view here, so the
                    // background is set twice on that button.
                    selectedTabView.setBackground(createTabBackground("upcoming"));

                } else if (hasPastEvents) {
                    selectedTabView = pastTabButton;
                    pastTabButton.setBackground(createTabBackground("past"));
                    selectedTabView.setBackground(createTabBackground("past"));
                }

            } else {
                eventsTabsLayout.setVisibility(View.GONE);
                selectedTabView = null;
            }

            // Replaces the combined list shown above with only the selected tab's events; without
            // tabs the combined list stays.
            if (selectedTabView != null)
                showAccessibleEvents((ArrayList<Event>) selectedTabView.getTag());

        } else {
            // The empty branch still calls showAccessibleEvents so the grid drops the cells of any
            // earlier list.
            eventsTabsLayout.setVisibility(View.GONE);
            selectedTabView = null;
            showAccessibleEvents(eventsToShowInList);
            noEventsText.setText(LocalizationManager.getString("no_events"));
            noEventsText.setVisibility(View.VISIBLE);
        }

        AppShortcutsManager.configureAppShortcuts(getActivity());
    }

    public final int getPrimaryColor() {
        return ColorUtils.getPrimaryColor();
    }

    /**
     * Drops the first two hex digits of the foreground color, which for an opaque color are its
     * alpha. Example: 0xFF336699 gives "ff336699", then "336699", and parses to opaque #336699.
     */
    public final int getTabTextColor() {
        String hexColor = Integer.toHexString(
                ColorUtils.getPrimaryForegroundColor()).substring(2);
        return Color.parseColor("#" + hexColor);
    }

    /**
     * Estimates the grid's content height. It measures the grid with no size limits, multiplies
     * the measured height by the number of adapter events, and adds 35 dp. Example: 300 px
     * measured, 4 events and density 2 give 300 × 4 + 70 = 1270 px. It returns 0 before any
     * adapter exists.
     */
    public final int measureListHeight() {

        if (eventListAdapter == null)
            return 0;

        eventsGridView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return eventsGridView.getMeasuredHeight() * eventListAdapter.getEvents().size()
                + ((eventListAdapter.getEvents().size()) * 0)
                + Utils.dpToPx(35, getActivity());

    }

    public final boolean getTabsEnabled() {
        return tabsEnabled;
    }

    public final boolean getSearchActive() {
        return searchActive;
    }

    /**
     * Shows the pull-to-refresh spinner only when the activity reports that an update was started.
     * The spinner is hidden later by the configuration or extraction broadcasts in
     * handleBroadcastEvent. A permissions check runs on every call, and its
     * UPDATE_PERMISSIONS_FINISHED broadcast reloads the list. Assumes the host is a BaseActivity.
     */
    public final void updateAppContent(boolean alwaysShowErrorDialog) {

        // perform app content update
        boolean updatePerformed = ((BaseActivity) getActivity())
                .performAppContentUpdate(alwaysShowErrorDialog, false);

        if (updatePerformed)
            showRefreshIndicator();

        PermissionsManager.getInstance(getActivity())
                .checkForPermissionsUpdates(getActivity());

    }

    /**
     * A null or empty query restores the tab bar and the selected tab's list. Any other query
     * matches non-hidden upcoming and past events. An event matches when its title, start date,
     * end date or location contains the query, ignoring case in the default locale. Upcoming
     * matches come first in the grid, and "empty_search_text" appears when nothing matches.
     */
    public final void filterEvents(String query) {

        noEventsText.setVisibility(View.GONE);

        if (query == null || TextUtils.isEmpty(query)) {
            setTabsEnabled(true);
            eventsTabsLayout.setVisibility(View.VISIBLE);
            // Only the flags and the selected tab's list are restored; refreshEventsList is not
            // rerun, so tab visibility is not recalculated from content height here.
            setSearchActive(false);

            // reset the selected or the first event tab
            if (selectedTabView != null)
                showAccessibleEvents((ArrayList<Event>) selectedTabView.getTag());

            return;
        }

        // get all events with current query

        // get the events from both tabs
        final ArrayList<Event> upcomingEvents = EventsManager.getInstance().getUpComingEvents();
        final ArrayList<Event> filteredUpcomingEvents = new ArrayList<>();

        for (final Event event : EventsManager.getInstance().getNonHiddenEvents(upcomingEvents)) {

            if (event.getEventTitle().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getStartDate().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getEndDate().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getEventLocation().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault())))

                filteredUpcomingEvents.add(event);

        }

        final ArrayList<Event> totalEvents = EventsManager.getInstance().getPastEvents();
        final ArrayList<Event> filteredPastEvents = new ArrayList<>();

        for (final Event event : EventsManager.getInstance().getNonHiddenEvents(totalEvents)) {

            if (event.getEventTitle().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getStartDate().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getEndDate().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault()))

                    || event.getEventLocation().toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault())))

                filteredPastEvents.add(event);
        }

        // temp assign to manager
        EventsManager.getInstance().setTempPastEvents(filteredPastEvents);
        EventsManager.getInstance().setTempUpComingEvents(filteredUpcomingEvents);

        final ArrayList<Event> filteredEvents = new ArrayList<>(filteredUpcomingEvents);
        filteredEvents.addAll(filteredPastEvents);

        // searchActive is set true before showAccessibleEvents so the adapter built for the
        // results is created in search mode.
        setTabsEnabled(false);
        eventsTabsLayout.setVisibility(View.GONE);
        setSearchActive(true);
        showAccessibleEvents(filteredEvents);

        if (filteredEvents.size() == 0) {
            noEventsText.setText(LocalizationManager.getString("empty_search_text"));
            noEventsText.setVisibility(View.VISIBLE);
        }
    }

    public final void setTabsEnabled(boolean tabsEnabled) {
        this.tabsEnabled = tabsEnabled;
    }

    /**
     * Builds a two-layer background: a full rectangle in primary color with a secondary-color
     * rectangle on top. The top layer is inset 45 dp from the top and by the cell margin on one
     * side. "upcoming", compared ignoring case, insets the left side; any other name insets the
     * right. Primary color thus shows as a top band plus a side strip.
     */
    public final Drawable createTabBackground(String tabName) {

        final int tabRoundRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

        final ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape());
        rectShapeDrawable.getPaint().setColor(getPrimaryColor());
        final ShapeDrawable rectShapeDrawableBottom = new ShapeDrawable(new RectShape());
        rectShapeDrawableBottom.getPaint().setColor(ColorUtils.getSecondaryColor(true));

        final LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[]{rectShapeDrawable, rectShapeDrawableBottom});
        final int leftRightPadding = (int) getActivity().getResources()
                .getDimension(R.dimen.events_list_cell_margin_start_end);
        if (tabName.equalsIgnoreCase("upcoming"))
            layerDrawable.setLayerInset(1, leftRightPadding,
                    tabRoundRadius, 0, 0);
        else
            layerDrawable
                    .setLayerInset(1, 0, tabRoundRadius, leftRightPadding, 0);

        final StateListDrawable selector = new StateListDrawable();
        // An empty state set matches every view state, so the layered drawable is used for
        // pressed, checked and normal alike.
        selector.addState(new int[]{}, layerDrawable);

        return selector;
    }

    public final void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
    }

    public final void showRefreshIndicator() {

        swipeRefreshLayout.setRefreshing(true);
    }

    public final void hideRefreshIndicator() {

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Posts the cell update to the main looper, so it runs after the current broadcast handling
     * returns, even when called on the main thread. Nothing is scheduled when the events list is
     * disabled in the app configuration.
     */
    public final void scheduleEventStatusUpdate(final String eventIdentifier) {

        if (!AppConfigurationProvider.isEventsListEnabled())
            return;

        new Handler(Looper.getMainLooper()).post(() -> updateEventStatus(eventIdentifier));
    }

    /**
     * Returns false and adds nothing when the base class declines, the host is not a BaseActivity,
     * or the host has no floating menu. Otherwise it clears old buttons first, so repeated calls
     * from resume, broadcasts and configuration changes don't pile up duplicates. It then adds
     * update, settings and, if enabled, login/logout.
     */
    @Override
    public boolean configureFloatingMenu() {

        if (!super.configureFloatingMenu())
            return false;

        if (!(getActivity() instanceof BaseActivity))
            return false;

        // add sections menu items and reset first
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity())
                .getFloatingActionsMenu();
        if (floatingActionsMenu == null)
            return false;

        // refresh the contents of the menu
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0)
            floatingActionsMenu.reset();

        // Links the menu to the grid's scroll detector from BaseFragment, but only after
        // onCreateView has created the grid.
        if (eventsGridView != null)
            floatingActionsMenu.attachToListView(getListViewScrollDetector());

        // update
        FloatingActionButton updateActionButton = FloatingActionMenuUtils
                .getFloatingActionMenuButton(getActivity(),
                        Integer.toString(R.id.refresh),
                        LocalizationManager.getString("update"),
                        R.drawable.menu_icons_update_normal);
        // Every button reports to this fragment's onClick, which tells them apart by comparing
        // their tag with the id strings passed to the helper.
        updateActionButton.setOnClickListener(this);
        floatingActionsMenu.addButton(updateActionButton);

        // settings
        FloatingActionButton settingsActionButton = FloatingActionMenuUtils
                .getFloatingActionMenuButton(getActivity(),
                        Integer.toString(R.id.menu_section_general_settings),
                        LocalizationManager.getString("settings"),
                        R.drawable.menu_icons_settings_normal);
        settingsActionButton.setOnClickListener(this);
        floatingActionsMenu.addButton(settingsActionButton);

        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {

            // The login state at build time picks the label and icon; onClick updates them again
            // after each tap.
            boolean isLogged = NetworkingManager.getInstance(getActivity()).isAttendeeLogged();
            String attendeeName = LocalizationManager.getString(isLogged ? "logout" : "login");
            int drawable = isLogged ? R.drawable.logout : R.drawable.login;

            loginOrAttendeeButton = FloatingActionMenuUtils
                    .getFloatingActionMenuButton(
                            getActivity(), Integer.toString(R.id.loginOrAttendeeName),
                            attendeeName, drawable);
            loginOrAttendeeButton.setOnClickListener(this);
            floatingActionsMenu.addButton(loginOrAttendeeButton);
        }

        if (floatingActionsMenu.getListOfFloatingButtons().size() == 0)
            handleFloatingActionsMenuVisibility(View.GONE);
        else
            handleFloatingActionsMenuVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Receives event-bus broadcasts on the main thread after the base class has handled them. A
     * null event, a null action or any action not listed here is ignored. Progress broadcasts
     * carrying BROADCAST_PARAM_EVENT_IDENTIFIER restyle one cell, failed bulk operations restyle
     * every event's cell, and a finished configuration check reloads the list and menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent event) {

        super.handleBroadcastEvent(event);

        if (event == null)
            return;

        BroadcastEvent.BroadcastEventAction broadcastEventAction = event.getBroadcastEventAction();
        if (broadcastEventAction == null)
            return;

        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.LOGOUT_SUCCESSFUL
                || broadcastEventAction == BroadcastEvent.BroadcastEventAction.LOGOUT_FAILED) {

            // we need to refresh the attendee text
            updateAppContent(false);
            configureFloatingMenu();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED) {

            hideRefreshIndicator();
            refreshEventsList();
            configureFloatingMenu();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.EVENT_STATUS_UPDATED) {

            Bundle data = event.getBundle();
            if (data == null)
                return;

            // EVENT_STATUS_UPDATED does not check the identifier for null, unlike the download
            // branches below.
            String eventIdentifier = data.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");
            scheduleEventStatusUpdate(eventIdentifier);

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED) {

            hideRefreshIndicator();

            // for each event, do update the status for the icon
            ArrayList<Event> eventsList = EventsManager.getInstance().getEvents();
            if (eventsList != null) {
                for (Event event1 : eventsList)
                    scheduleEventStatusUpdate(event1.getIdentifier());
            }

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED) {

            Bundle data = event.getBundle();
            if (data == null)
                return;

            // A Meglink in BROADCAST_PARAM comes from a download started by tapping a cell in
            // refreshEventsList. The download path opens that link and skips the cell update.
            if (data.keySet().contains("BROADCAST_PARAM") && data.getParcelable("BROADCAST_PARAM") != null) {

                Meglink meglink = data.getParcelable("BROADCAST_PARAM");

                FragmentLauncher.handleMeglink(getActivity(), meglink);

                return;
            }

            String eventIdentifier = data.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");
            if (eventIdentifier == null)
                return;

            scheduleEventStatusUpdate(eventIdentifier);

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED || broadcastEventAction == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED
                || broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_EVENT_CONTENT_FINISHED
                || broadcastEventAction == BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FINISHED) {

            // update list item view
            Bundle data = event.getBundle();
            if (data == null)
                return;

            String eventIdentifier = data.getString("BROADCAST_PARAM_EVENT_IDENTIFIER");
            if (eventIdentifier == null)
                return;

            scheduleEventStatusUpdate(eventIdentifier);

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.COPY_BUNDLED_EVENTS_BUNDLE_FAILED) {

            hideRefreshIndicator();

            // for each event, do update the status for the icon
            ArrayList<Event> eventsList = EventsManager.getInstance().getEvents();
            if (eventsList != null) {
                for (Event event1 : eventsList)
                    scheduleEventStatusUpdate(event1.getIdentifier());
            }

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FINISHED) {

            if (!AppConfigurationProvider.isEventsListEnabled())
                return;

            // hide
            if ((!(getActivity() instanceof EventsListActivity)
                    || !((EventsListActivity) getActivity()).isPerformingAppContentUpdate())
                    && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted()
                    )
                hideRefreshIndicator();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED) {

            hideRefreshIndicator();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED) {

            refreshEventsList();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FAILED) {

            hideRefreshIndicator();

            // for each event, do update the status for the icon
            ArrayList<Event> eventsList = EventsManager.getInstance().getEvents();
            if (eventsList != null) {
                for (Event event1 : eventsList)
                    scheduleEventStatusUpdate(event1.getIdentifier());
            }
        }
    }

    /**
     * The search close button shows the menu again. A view without a tag is ignored. The
     * login/logout, settings and update buttons are matched by tag, and after any tagged view the
     * floating menu collapses.
     */
    @Override
    public void onClick(View view) {

        super.onClick(view);

        if (view.getId() == R.id.search_close_btn) {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
            return;
        }

        if (view.getTag() == null)
            return;

        // logout or login
        if (view.getTag().equals(Integer.toString(R.id.loginOrAttendeeName))) {

            // The login state is read before the login screen or logout dialog opens, so the new
            // label reflects the state at tap time.
            boolean isLogged = NetworkingManager.getInstance(getActivity()).isAttendeeLogged();
            if (!isLogged)
                NetworkingFragmentUtils.openLoginScreen(getActivity(), new Meglink("meglink://events"));
            else
                (new MegDialogManager(getActivity())).showLogoutDialog();

            if (loginOrAttendeeButton == null)
                return;

            String attendeeName = LocalizationManager.getString(isLogged ? "logout" : "login");

            int drawable = isLogged ? R.drawable.logout : R.drawable.login;

            final Drawable icon = getActivity().getResources().getDrawable(drawable);
            // mutate gives this drawable its own state, so the color filter below does not tint
            // other drawables loaded from the same resource.
            icon.mutate();

            icon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            loginOrAttendeeButton.setIconDrawable(icon);
            loginOrAttendeeButton.setTitle(attendeeName);

            if (!(getActivity() instanceof BaseActivity))
                return;

            // The button title may change width, so the whole floating menu is laid out again.
            ViewGroup baseViewGroup = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            if (baseViewGroup != null)
                baseViewGroup.requestLayout();

        }

        // app settings
        else if (view.getTag().equals(Integer.toString(R.id.menu_section_general_settings))) {
            FragmentUtils.startSettingsActivity(getActivity());
        }

        // update events
        else if (view.getTag().equals(Integer.toString(R.id.refresh))) {
            // The refresh button always allows the error dialog, like a pull-to-refresh; resume
            // and broadcasts pass false.
            updateAppContent(true);
        }

        collapseFloatingActionsMenu();
    }

    /**
     * The 500 ms delay gives the activity time to lay out in the new configuration before the menu
     * is measured and rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // relayout the floating action menu after the change
        new Handler(Looper.getMainLooper()).postDelayed(this::relayoutFloatingMenu, 500);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search view is added only while tabs are enabled. Lists short enough to disable tabs
        // get no search field.
        if (getTabsEnabled() && getActivity() != null)
            addSearchView(menu);
    }

    /**
     * Inflates the layout and caches every view this class later uses without null checks. It
     * registers the grid and this fragment as scroll listener with BaseFragment and sets up the
     * swipe layout. No event data is loaded here; onResume calls refreshEventsList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.events_list_fragment, container, false);

        // set the background color to the view
        rootView.setBackgroundColor(AppConfigurationProvider.getEventsListBackgroundColor());

        eventsGridView = (GridView) rootView.findViewById(R.id.gridView);
        eventsGridView.setBackgroundColor(AppConfigurationProvider.getEventsListBackgroundColor());

        setGridView(eventsGridView);
        setListViewScrollListener(this);

        eventsTabsLayout = rootView.findViewById(R.id.eventsListTabs);

        // tab lines
        upcomingTabLine = rootView.findViewById(R.id.bottom_upcoming_tab_line);
        pastTabLine = rootView.findViewById(R.id.bottom_past_tab_line);

        upcomingTabButton = (RadioButton) rootView.findViewById(R.id.rdBtnUpcomingEvents);
        pastTabButton = (RadioButton) rootView.findViewById(R.id.rdbPastEvents);

        pastEventsLayout = rootView.findViewById(R.id.pastEventsLayout);
        upcomingEventsLayout = rootView.findViewById(R.id.upcomingEventsLayout);

        noEventsText = (TextView) rootView.findViewById(R.id.txtNoEvents);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_a, R.color.swip_refresh_b, R.color.swip_refresh_c, R.color.swip_refresh_d);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Without this call the fragment would receive no onCreateOptionsMenu, so the search view
        // would never be added.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a spinner that may still be showing, since the broadcast that hides it may not
        // arrive before the fragment is destroyed.
        if (swipeRefreshLayout != null) {
            hideRefreshIndicator();
            swipeRefreshLayout.setAcceptEvents();
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        handleFloatingActionsMenuVisibility(View.VISIBLE);
        return true;
    }

    /**
     * The floating menu is hidden while the search view is expanded and shown again when it
     * collapses.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        handleFloatingActionsMenuVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears and hides the shared floating menu so its buttons do not stay visible on another
     * screen; onResume rebuilds it. Casts the host to BaseActivity without a check.
     */
    @Override
    public void onPause() {
        super.onPause();

        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity())
                .getFloatingActionsMenu();
        if (floatingActionsMenu == null)
            return;

        floatingActionsMenu.reset();
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    /**
     * Filters on every keystroke. Returning false lets the SearchView do its default handling.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        filterEvents(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting shows the floating menu again even though the search view may still be
        // expanded.
        filterEvents(query);

        // show the floating menu
        handleFloatingActionsMenuVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Pull-to-refresh runs a full content update with errors always reported.
     */
    @Override
    public void onRefresh() {
        updateAppContent(true);
    }

    /**
     * The order matters: clear the current event, rebuild the list, then start a content update.
     * The spinner shown by that update is already attached to the rebuilt list, and its broadcasts
     * refresh the list again. The menu is rebuilt 500 ms later on the current thread's looper.
     * Only an EventsListActivity host gets the toolbar title.
     */
    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(true);

        // fragment layout margins
        setMarginsToFragmentContainer(false);

        // clear events manager current event
        EventsManager.getInstance().setCurrentEvent(null);

        // refresh the events list
        refreshEventsList();

        // update app content
        updateAppContent(false);

        // configure menu
        new Handler().postDelayed(this::reconfigureFloatingMenu, 500);

        if (!(getActivity() instanceof EventsListActivity))
            return;

        // update the title
        String title = getTitle();
        getActivity().setTitle(((EventsListActivity) getActivity())
                .getEventsListToolbarTitle(title));
    }

    /**
     * Redraws the existing adapter's cells without reapplying hidden or accessibility filtering,
     * then starts a silent content update.
     */
    @Override
    public void updateFragment() {
        // update list
        if (eventListAdapter != null)
            eventListAdapter.notifyDataSetChanged();

        updateAppContent(false);
    }

    /**
     * Left empty; the interface is implemented so the fragment can be passed to
     * setListViewScrollListener in onCreateView.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

}
