/*
 * Builds a grid of sessions by location and hour. newInstance stores the session query and day in
 * the arguments; onCreateView reads them back and calls loadSchedule, which narrows the query to
 * one day, runs it, and passes each row to addSessionEvents. That method fills three collections
 * shared across rows: distinct locations in first-seen order, one event per session location, and
 * a sorted set of hour-slot starts. loadSchedule hands them to the ScheduleView, registers this
 * fragment as its click listener and calls initialize last. A tap comes back through
 * onScheduleViewEventClick, which opens the session's detail screen through openSession.
 */
package com.sollezo.listview;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.scheduleview.Location;
import com.sollezo.scheduleview.ScheduleView;
import com.sollezo.scheduleview.ScheduleViewEvent;
import com.sollezo.scheduleview.interfaces.ScheduleViewEventClickListener;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/**
 * Sessions as a grid: locations down the side, hour slots across, one box per session in its
 * track's color. Tapping a box opens the session; a merged box first asks which one.
 */
public class SessionsScheduleViewFragment extends BaseFragment implements ScheduleViewEventClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String SESSIONS_QUERY_KEY = "sessionsQuery";
    public static final String DAY_KEY = "day";

    /**
     * Set in onCreateView; loadSchedule dereferences it, so it must not run before onCreateView.
     */
    public ScheduleView scheduleView;

    /**
     * @param day The start of the day to show in millis, or -1 for every day
     */
    public static SessionsScheduleViewFragment newInstance(Meglink meglink, String sessionsQuery, long day) {
        SessionsScheduleViewFragment fragment = new SessionsScheduleViewFragment();
        fragment.setMeglink(meglink);
        fragment.setEntity(DatabaseEntityAliases.SESSION);
        // Query and day go into the arguments, which the framework keeps across re-creation;
        // meglink and entity are plain fields of BaseFragment.
        Bundle arguments = new Bundle();
        arguments.putString(SESSIONS_QUERY_KEY, sessionsQuery);
        arguments.putLong(DAY_KEY, day);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_view_fragment, container, false);
        scheduleView = rootView.findViewById(R.id.schedule_view);
        // Expects the arguments from newInstance; a missing day falls back to -1, meaning every
        // day.
        loadSchedule(getArguments().getString(SESSIONS_QUERY_KEY), getArguments().getLong(DAY_KEY, -1));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(LocalizationManager.getString("schedule_view"));
        getActivity().setTitle(getTitle());
    }

    public final void loadSchedule(String sessionsQuery, long day) {
        // Takes the session adapter's query provider and replaces only its query text.
        ListQueryProvider provider = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.SESSION).getQueryProvider();
        // With day 86400000 the text becomes "(<query>) and <session alias>.<start-day column> =
        // 86400000"; the parentheses keep an "or" in the given query from escaping the added
        // condition.
        provider.query = day == -1 ? sessionsQuery
                : "(" + sessionsQuery + ") and " + DatabaseEntityAliases.SESSION + "." + EntityColumns.START_DAY_EPOCH + " = " + day;
        // A null cursor is handled below as no rows: the grid then gets empty lists.
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), provider, null, null).toCursor(getActivity());

        List<Location> locations = new ArrayList<>();
        List<ScheduleViewEvent> events = new ArrayList<>();
        // A TreeSet keeps the slot starts sorted and without duplicates, so two sessions in the
        // same hour share one column and first() is the earliest slot.
        TreeSet<Long> hours = new TreeSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addSessionEvents(cursor, locations, events, hours);
            }
            cursor.close();
        }

        scheduleView.setLocationsList(locations);
        scheduleView.setScheduleViewEvents(events);
        scheduleView.setTimesList(new ArrayList<>(hours));
        scheduleView.setDisplayAllDays(true);
        // With no slots the grid opens on the current time, otherwise on the earliest slot start.
        scheduleView.setDateMillis(hours.isEmpty() ? System.currentTimeMillis() : hours.first());
        scheduleView.setShowNowLine(true);
        scheduleView.setMergeOverlappingEvents(true);
        scheduleView.setOnEventClickListener(this);
        // Called after every list and option above has been set.
        scheduleView.initialize();
    }

    /**
     * Adds one event per location of the session row, its locations, and the hour slots it covers,
     * with its end's slot (the grid measures a box's right edge back from that slot, even for an end on the hour).
     */
    public final void addSessionEvents(Cursor cursor, List<Location> locations, List<ScheduleViewEvent> events, TreeSet<Long> hours) {
        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        String title = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
        String locationUuids = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION));
        String locationTitles = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION_TITLE));
        int startIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
        int endIndex = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
        // Such rows add nothing at all: no event, no location and no hour slot.
        if (TextUtils.isEmpty(locationUuids) || cursor.isNull(startIndex) || cursor.isNull(endIndex)) {
            return;
        }
        Calendar start = DateTimeUtils.parseDatabaseTimeToCalendar(cursor.getLong(startIndex));
        Calendar end = DateTimeUtils.parseDatabaseTimeToCalendar(cursor.getLong(endIndex));

        // Works on a clone so the start Calendar handed to the events keeps its minutes.
        Calendar hour = (Calendar) start.clone();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        // Example: 9:40 to 11:20 adds 9:00, 10:00 and 11:00, then stops because 12:00 is after the
        // end; an end of exactly 11:00 also adds 11:00, since only later slots stop the loop.
        while (!hour.after(end)) {
            hours.add(hour.getTimeInMillis());
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }

        // Optional column: -1 when the query has no trackColor, and then events keep their default
        // color.
        int colorIndex = cursor.getColumnIndex("trackColor");
        // Example: locations "a; b" with titles "Hall A" give uuids "a" and " b" but one title, so
        // after trimming the second location gets the empty title.
        String[] uuids = locationUuids.split(";");
        String[] titles = locationTitles == null ? new String[0] : locationTitles.split(";");
        for (int i = 0; i < uuids.length; i++) {
            Location location = new Location(uuids[i].trim(), i < titles.length ? titles[i].trim() : "");
            // Whether two rows' locations count as one depends on Location.equals.
            if (!locations.contains(location)) {
                locations.add(location);
            }
            // A session in two locations becomes two boxes with the same id, start and end, and
            // both open the same session.
            ScheduleViewEvent event = new ScheduleViewEvent(uuid, title, location, start, end);
            if (colorIndex != -1 && !cursor.isNull(colorIndex)) {
                event.trackColor = cursor.getInt(colorIndex);
            }
            event.setFavorited(FavoritesManager.getInstance(getActivity()).isFavorited(uuid));
            events.add(event);
        }
    }

    @Override
    public void onScheduleViewEventClick(ArrayList<ScheduleViewEvent> scheduleViewEvents) {
        // A null or empty list from the grid is ignored.
        if (scheduleViewEvents == null || scheduleViewEvents.isEmpty()) {
            return;
        }
        // A plain box opens directly; a merged box lists its events' names, and the picked index
        // selects the event from the same list.
        if (scheduleViewEvents.size() == 1) {
            openSession(scheduleViewEvents.get(0));
            return;
        }
        String[] names = new String[scheduleViewEvents.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = scheduleViewEvents.get(i).getName();
        }
        new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
                .setItems(names, (dialog, which) -> openSession(scheduleViewEvents.get(which)))
                .create()
                .show();
    }

    public final void openSession(ScheduleViewEvent event) {
        // Detail screen of the tapped session, shown full screen unless this fragment is set to
        // show a sub fragment.
        Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.SESSION, event.getId()));
        meglink.setShowAsFullScreen(!isShowSubFragment());
        FragmentLauncher.handleMeglink(getActivity(), meglink);
    }
}
