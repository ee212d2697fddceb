/*
 * Builds the session list from up to five adapters: an optional recommended list, preview
 * sessions, and regular sessions. Preview and regular sessions each split into sessions and sub
 * sessions when the event separates them. Each adapter's starting query is kept at the same index
 * in baseQueries, and applyDateAndTimeFilters rebuilds every adapter query from it plus the
 * selected day and start time before restarting the loaders. loadDateItems fills the day spinner
 * from one direct query, and picking a day rebuilds the time spinner from that day's start times.
 * While the screen is resumed, the floating button opens the schedule grid for the same sessions
 * on the selected day.
 */
package com.sollezo.listview;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The session list: recommended, preview and regular sessions (each split into sessions and sub
 * sessions when the event separates them), narrowed by a day spinner and a start time spinner. A
 * floating button switches to the schedule grid of the selected day.
 */
public class SessionsListViewFragment extends ListViewFragment {

    /**
     * When true, onCreate puts a recommended adapter first.
     */
    public boolean displayRecommendedList;
    /**
     * Passed to getNonRecommendedQuery together with the absence of a recommended list.
     */
    public boolean displayIfTurnOnRecommended;
    /**
     * A raw SQL condition from the caller, combined with the track filter by getSessionsFilter.
     */
    public String query;
    public String tracksQuery;
    /**
     * When false, configureFloatingButton never shows the schedule button.
     */
    public boolean canDisplayOverlay = true;
    /**
     * The query of each adapter before the day and time filters, in adapter order.
     */
    public List<String> baseQueries = new ArrayList<>();
    /**
     * Index 0 is the "all days" item, and a spinner position is an index into this list.
     */
    public ArrayList<DateSpinnerItem> dateItems = new ArrayList<>();
    /**
     * Null while all days are shown; selectedTime is null the same way for all start times.
     */
    public DateSpinnerItem selectedDate;
    public TimeSpinnerItem selectedTime;

    public static SessionsListViewFragment newInstance(boolean displayRecommendedList, Meglink meglink, String query, boolean displayIfTurnOnRecommended) {
        SessionsListViewFragment fragment = new SessionsListViewFragment();
        fragment.setMeglink(meglink);
        fragment.displayRecommendedList = displayRecommendedList;
        fragment.query = query;
        fragment.displayIfTurnOnRecommended = displayIfTurnOnRecommended;
        // The click handler is set at creation so row taps work as soon as the list shows.
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Limits the list to the sessions of one track.
     */
    public void setTracksQuery(String trackUuid) {
        this.tracksQuery = trackUuid;
    }

    public void setCanDisplayOverlay(boolean canDisplayOverlay) {
        this.canDisplayOverlay = canDisplayOverlay;
    }

    /**
     * The caller's query and the track filter together, or null when there is neither.
     */
    public String getSessionsFilter() {
        // For example a query "x = 1" with track "t1" gives "(x = 1) and <session alias>.<track
        // column> = 't1'", with quotes in the uuid escaped; with neither set the result is null.
        String trackFilter = TextUtils.isEmpty(tracksQuery) ? null
                : DatabaseEntityAliases.SESSION + "." + EntityColumns.SESSION.TRACK_UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(tracksQuery);
        if (TextUtils.isEmpty(query)) {
            return trackFilter;
        }
        return trackFilter == null ? query : "(" + query + ") and " + trackFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If adapters are already present, nothing is added again, which also keeps baseQueries
        // the same length as the vector.
        if (!queryProviderVector.isEmpty()) {
            return;
        }
        String filter = getSessionsFilter();
        boolean separate = CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled();

        if (displayRecommendedList) {
            String recommended = DatabaseEntityAliases.SESSION + "." + EntityColumns.SESSION.RECOMMENDED + "=1";
            CustomSimpleCursorAdapter adapter = addSessionAdapter(DBQueriesProvider.getSessionsQuery(
                    filter == null ? recommended : "(" + filter + ") and " + recommended), false);
            adapter.setDisplaySection(true, EntityColumns.RECOMMENDED);
        }
        if (separate) {
            // The two preview queries differ only in their last two flags, and only the second
            // adapter is marked as sub sessions.
            addSessionAdapter(DBQueriesProvider.getPreviewSessionsQuery(filter, false, true, false), false);
            addSessionAdapter(DBQueriesProvider.getPreviewSessionsQuery(filter, false, false, true), true);
        } else {
            addSessionAdapter(DBQueriesProvider.getPreviewSessionsQuery(filter), false);
        }
        // The second argument is true unless a recommended list is shown and
        // displayIfTurnOnRecommended is false.
        String regular = ListViewFragmentFactory.getNonRecommendedQuery(filter, displayIfTurnOnRecommended || !displayRecommendedList);
        if (separate) {
            addSessionAdapter(DBQueriesProvider.getSessionsQuery(regular, false, true, false), false);
            addSessionAdapter(DBQueriesProvider.getSessionsQuery(regular, false, false, true), true);
        } else {
            addSessionAdapter(DBQueriesProvider.getSessionsQuery(regular), false);
        }
        // The day items come from every session matching the filter, not from each adapter's
        // query.
        loadDateItems(DBQueriesProvider.getSessionsQuery(filter));
    }

    public final CustomSimpleCursorAdapter addSessionAdapter(String sessionQuery, boolean subSessions) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.SESSION);
        adapter.getQueryProvider().query = sessionQuery;
        adapter.setIsSubSession(subSessions);
        // The base query and the adapter are appended together, so baseQueries index i belongs to
        // adapter i.
        baseQueries.add(sessionQuery);
        addAdapter(adapter);
        return adapter;
    }

    /**
     * One spinner item per day that has sessions, each with the start times of that day, after an
     * "all days" item.
     */
    public final void loadDateItems(String sessionsQuery) {
        dateItems.clear();
        // onItemSelected treats an item whose millis are -1 as "no day filter".
        dateItems.add(new DateSpinnerItem(getActivity(), "all_days"));
        ListQueryProvider provider = new ListQueryProvider();
        provider.dbEntity = DatabaseEntityAliases.SESSION;
        provider.query = sessionsQuery;
        // Columns 1 and 2 of this projection are the day and start time read below.
        provider.projection = new String[]{EntityColumns._ID, EntityColumns.START_DAY_EPOCH, EntityColumns.START_TIME_EPOCH};
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), provider, null, null).toCursor(getActivity());
        // Without a cursor, only the "all days" item remains.
        if (cursor == null) {
            return;
        }
        TreeMap<Long, TreeSet<Long>> times = new TreeMap<>();
        while (cursor.moveToNext()) {
            // Rows missing a day or a start time are skipped.
            if (cursor.isNull(1) || cursor.isNull(2)) {
                continue;
            }
            long day = cursor.getLong(1);
            // The sorted map and sets order days and times ascending and merge duplicates; rows
            // (d1,t9), (d1,t9), (d2,t8) and (d1,t10) give d1 with {t9,t10} and d2 with {t8}.
            if (!times.containsKey(day)) {
                times.put(day, new TreeSet<>());
            }
            times.get(day).add(cursor.getLong(2));
        }
        cursor.close();
        for (Long day : times.keySet()) {
            ArrayList<TimeSpinnerItem> timeItems = new ArrayList<>();
            // Each day's time list starts with an "all times" item.
            timeItems.add(new TimeSpinnerItem(getActivity(), "all_times"));
            for (Long time : times.get(day)) {
                timeItems.add(new TimeSpinnerItem(getActivity(), time));
            }
            dateItems.add(new DateSpinnerItem(getActivity(), day, timeItems));
        }
    }

    @Override
    public boolean canDisplayListHeader() {
        // Only worth showing when the sessions span more than one day.
        return dateItems.size() > 2;
    }

    @Override
    public void configureFilterSpinnerView() {
        super.configureFilterSpinnerView();
        if (getView() == null || !canDisplayListHeader()) {
            return;
        }
        View header = getFilterSpinnerView(getView());
        header.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);
        Spinner dateSpinner = header.findViewById(R.id.first_spinner);
        // The day adapter is set only once, so later resumes keep the chosen day.
        if (dateSpinner.getAdapter() == null) {
            dateSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.spinner_text, dateItems));
            dateSpinner.setOnItemSelectedListener(this);
        }
        configureTimeSpinner();
    }

    public final void configureTimeSpinner() {
        View header = getFilterSpinnerView(getView());
        View timeLayout = header.findViewById(R.id.second_spinner_layout);
        // For all days, the time spinner is hidden.
        if (selectedDate == null || selectedDate.getTimeItems() == null) {
            timeLayout.setVisibility(View.GONE);
            return;
        }
        timeLayout.setVisibility(View.VISIBLE);
        Spinner timeSpinner = header.findViewById(R.id.second_spinner);
        // A new adapter starts the time spinner at its first item, "all times".
        timeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.spinner_text, selectedDate.getTimeItems()));
        timeSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners report to this method and are told apart by view id.
        if (parent.getId() == R.id.first_spinner) {
            DateSpinnerItem date = dateItems.get(position);
            // Choosing the day already selected changes nothing, so the chosen time survives
            // repeated calls for the same position.
            if (date.equals(selectedDate)) {
                return;
            }
            // A newly chosen day always clears the time, and "all days" clears the day as well.
            selectedDate = date.getMillis() == -1 ? null : date;
            selectedTime = null;
            setSpinnerItemSelected(position);
            configureTimeSpinner();
        } else {
            TimeSpinnerItem time = (TimeSpinnerItem) parent.getItemAtPosition(position);
            // The "all times" item clears the time filter.
            selectedTime = time.getMillis() == -1 ? null : time;
        }
        applyDateAndTimeFilters();
    }

    /**
     * Narrows every adapter's query to the selected day and start time.
     */
    public final void applyDateAndTimeFilters() {
        // With neither selection the text stays empty, so each query is just its base query in
        // parentheses.
        String dateFilter = "";
        if (selectedDate != null) {
            dateFilter += " and " + DatabaseEntityAliases.SESSION + "." + EntityColumns.START_DAY_EPOCH + " = " + selectedDate.getMillis();
        }
        if (selectedTime != null) {
            dateFilter += " and " + DatabaseEntityAliases.SESSION + "." + EntityColumns.SESSION.START_TIME_EPOCH + " = " + selectedTime.getMillis();
        }
        for (int i = 0; i < queryProviderVector.size(); i++) {
            // Rebuilt from the base query every time, so filters never stack; for example day D
            // and time T give "(base) and <alias>.<day> = D and <alias>.<time> = T".
            queryProviderVector.get(i).getQueryProvider().query = "(" + baseQueries.get(i) + ")" + dateFilter;
        }
        restartListLoaders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen this one replaces pauses after this resume and hides the floating button: set up once that is done.
        getView().post(this::configureFloatingButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button is hidden whenever this screen pauses.
        handleFloatingButtonVisibility(View.GONE);
    }

    /**
     * Offers the schedule grid through the floating button, unless this list is embedded where the
     * overlay is not wanted.
     */
    @Override
    public boolean configureFloatingButton() {
        // Gives up if the base class declines or the overlay is not allowed here.
        if (!super.configureFloatingButton() || !canDisplayOverlay) {
            return false;
        }
        CustomFloatingActionButton floatingButton = ((BaseActivity) getActivity()).getFloatingActionButton();
        if (floatingButton == null) {
            return false;
        }
        // The tag marks this button so onClick can recognise it.
        floatingButton.setTag(Integer.toString(R.id.schedule_view));
        floatingButton.setOnClickListener(this);
        // mutate gives this icon its own state, so the color filter does not tint other uses of
        // the same drawable.
        Drawable icon = getResources().getDrawable(R.drawable.menu_icons_sessions_normal).mutate();
        icon.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        floatingButton.setIconDrawable(icon);
        handleFloatingButtonVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (Integer.toString(R.id.schedule_view).equals(view.getTag())) {
            // The grid gets the sessions query without day, time or search filters, and the day is
            // passed separately, with -1 meaning all days.
            String sessionsQuery = DBQueriesProvider.getSessionsQuery(getSessionsFilter());
            long day = selectedDate != null ? selectedDate.getMillis() : -1;
            FragmentUtils.pushFragmentToBackStack(getActivity(), SessionsScheduleViewFragment.newInstance(getMegLink(), sessionsQuery, day), getMegLink(), true);
        }
    }
}
