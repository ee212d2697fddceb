/*
 * Lists the current event's meetings through a SimpleCursorAdapter. Its cursor comes from a
 * UserDatabaseCursorLoader, which is started once the activity exists; the loader hands each new
 * cursor to the adapter and takes it back on reset. Each row shows the attendee's full name above
 * a line built from the row's meeting columns. A tap reads the meeting uuid from the adapter's
 * cursor at the tapped position and opens the detail screen.
 */
package com.sollezo.nativenetworking.meeting;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.UserDatabaseCursorLoader;
import com.sollezo.utils.NetworkingFragmentUtils;

/**
 * The logged attendee's meetings in the current event: remote attendee, time, status and
 * location; a tap opens the meeting.
 */
public class MeetingsListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies this list's loader within the fragment's LoaderManager.
     */
    private static final int MEETINGS_LOADER_ID = 1;

    private SimpleCursorAdapter adapter;

    public static MeetingsListFragment newInstance(Meglink meglink) {
        MeetingsListFragment fragment = new MeetingsListFragment();
        fragment.setMeglink(meglink);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_list_fragment, container, false);
        ListView listView = rootView.findViewById(R.id.nn_list);
        TextView emptyText = rootView.findViewById(R.id.nn_list_empty);
        emptyText.setText(LocalizationManager.getString("meetings_empty"));
        listView.setEmptyView(emptyText);

        // The adapter starts without a cursor until onLoadFinished supplies one. The query must
        // provide the FULL_NAME and START_DATE columns, plus the _id column that CursorAdapter
        // requires.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{AttendeeQueries.FULL_NAME, MeetingQueries.START_DATE},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder((view, cursor, columnIndex) -> {
            // Returning false lets the adapter bind text1 itself, showing the full name as plain
            // text.
            if (view.getId() != android.R.id.text2) {
                return false;
            }
            // Meeting.fromCursor reads every meeting column of the same row, so the meetings
            // cursor must carry all of them, not just START_DATE.
            Meeting meeting = Meeting.fromCursor(cursor);
            StringBuilder text = new StringBuilder(DateUtils.formatDateRange(getActivity(), meeting.getStartDate(), meeting.getEndDate(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            // The status name picks the localized string; for example, status 2 looks up
            // "meeting_status_accepted".
            text.append(" - ").append(LocalizationManager.getString("meeting_status_" + meeting.getStatusString()));
            String place = meeting.getLocationText();
            // The place is appended only when getLocationText returns text, so a meeting without a
            // location ends after its status.
            if (!TextUtils.isEmpty(place)) {
                text.append(" - ").append(place);
            }
            ((TextView) view).setText(text);
            return true;
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor = adapter.getCursor();
            // Checks that the cursor is present and still reaches the tapped position before
            // reading from it, since the cursor may have been reset or replaced after the list was
            // drawn.
            if (cursor != null && cursor.moveToPosition(position)) {
                NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(),
                        cursor.getString(cursor.getColumnIndexOrThrow(MeetingQueries.UUID)), isShowSubFragment());
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is started here, after onCreateView has created the adapter that
        // onLoadFinished uses. initLoader reuses an existing loader with this id instead of
        // starting a new query.
        getLoaderManager().initLoader(MEETINGS_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(LocalizationManager.getString("screen_title_meetings"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // The event uuid is captured when the loader is created, so the loader keeps querying that
        // event until it is created again. The uuid is null when no event is current.
        final String eventUuid = event != null ? event.getUuid() : null;
        return new UserDatabaseCursorLoader(getActivity(), "allMeetings", "allAttendees") {
            @Override
            protected Cursor query() {
                return MeetingQueries.getInstance(getContext()).getMeetingsCursor(eventUuid);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor, leaving that to the loader that owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor, so the list stops
        // reading from it.
        adapter.swapCursor(null);
    }
}
