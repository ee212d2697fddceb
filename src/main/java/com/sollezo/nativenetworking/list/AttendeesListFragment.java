/*
 * Shows attendees from the local database in a list fed by a cursor loader whose query captures
 * the current search text and the attendee condition. onCreate starts a server sync, onCreateView
 * builds the adapter and list, onActivityCreated starts the loader, and every search change
 * restarts it so a fresh cursor is swapped into the adapter. The view binder draws only the
 * avatar, while the other three columns use SimpleCursorAdapter's default text binding. A tap
 * reads the uuid at that cursor position and hands a detail-view meglink to the fragment launcher.
 */
package com.sollezo.nativenetworking.list;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.UserDatabaseCursorLoader;

/**
 * The networking attendees (all, or the favorites) with avatar, name, position and company,
 * filtered by the toolbar search; a tap opens the attendee's detail view. The list is synced
 * with the server when the screen opens.
 */
public class AttendeesListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One ID shared by initLoader and restartLoader, so a search replaces the same loader instead
     * of adding a second one.
     */
    private static final int ATTENDEES_LOADER_ID = 1;

    /**
     * Passed unchanged as the condition of getAttendeesCursor; onCreateLoader copies it, so it
     * must be set before the loader is created.
     */
    private String attendeesQuery;
    private boolean favoritesList;
    /**
     * Stays null until onQueryTextChange first runs, and that null is what the first query
     * receives.
     */
    private String searchText;
    private SimpleCursorAdapter adapter;

    /**
     * Tagged with the same attendees entity alias that openAttendee uses to build the detail
     * meglink.
     */
    public static AttendeesListFragment newInstance(Meglink meglink) {
        AttendeesListFragment fragment = new AttendeesListFragment();
        fragment.setMeglink(meglink);
        fragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        return fragment;
    }

    /**
     * An SQL condition restricting the attendees shown (e.g. the favorites' uuids).
     */
    public void setAttendeesQuery(String attendeesQuery) {
        this.attendeesQuery = attendeesQuery;
    }

    /**
     * Only chooses which empty-list message onCreateView shows, so it takes effect only if called
     * before the view is created.
     */
    public void setIsFavoritesList(boolean favoritesList) {
        this.favoritesList = favoritesList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs on every creation; the sync manager drops the call while a sync runs or when no
        // attendee is logged in. The loader below is built with the same "allAttendees" key the
        // sync manager notifies after storing.
        AttendeesSyncManager.getInstance(getActivity()).sync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nn_list_fragment, container, false);
        ListView listView = rootView.findViewById(R.id.nn_list);
        TextView emptyText = rootView.findViewById(R.id.nn_list_empty);
        emptyText.setText(LocalizationManager.getString(favoritesList ? "favorites_empty" : "attendees_empty"));
        // The empty text is shown while the adapter has no rows, including before the first cursor
        // arrives.
        listView.setEmptyView(emptyText);

        // The from and to arrays pair by position: image URL to R.id.image, full name to title,
        // position to title_bottom, company to title_bottom2. The cursor starts null, and with
        // flags 0 the adapter changes only through swapCursor.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.attendee_list_item, null,
                new String[]{AttendeeQueries.TABLE_IMAGE_URL, AttendeeQueries.FULL_NAME, AttendeeQueries.POSITION, AttendeeQueries.COMPANY},
                new int[]{R.id.image, R.id.title, R.id.title_bottom, R.id.title_bottom2}, 0);
        // Returning false leaves text views to the default binding; for the image an Attendee is
        // built from the whole current row so both the initials and the image URL reach the image
        // helper.
        adapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() != R.id.image) {
                return false;
            }
            Attendee attendee = Attendee.attendeeFromCursor(cursor);
            NetworkingUtils.setupItemImageUrlWithPlaceHolder(getActivity(), (ImageView) view, attendee.getInitials(), attendee.getTableImageUrl());
            return true;
        });
        listView.setAdapter(adapter);
        // Uses the row position, not the id argument, to find the attendee.
        listView.setOnItemClickListener((parent, view, position, id) -> openAttendee(position));
        setListView(listView);
        return rootView;
    }

    private void openAttendee(int position) {
        Cursor cursor = adapter.getCursor();
        // A tap with no cursor yet, or at a position the cursor cannot reach, is ignored.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // getColumnIndexOrThrow throws if the query result lacks the UUID column, even though the
        // adapter never displays it.
        String uuid = cursor.getString(cursor.getColumnIndexOrThrow(AttendeeQueries.UUID));
        Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid));
        Bundle bundle = new Bundle();
        // The launcher receives the meglink under the "MEGLINK_BUNDLE" key.
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        FragmentLauncher.handleMeglink(getActivity(), bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID, so a recreated view gets the last
        // cursor back instead of starting a new query.
        getLoaderManager().initLoader(ATTENDEES_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With an empty title the activity keeps its current title.
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Called because setHasOptionsMenu was enabled in onCreate.
        addSearchView(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchText = newText;
        // searchText is stored even while detached, so the next onCreateLoader still uses the
        // latest text; the loader is only restarted while attached.
        if (isAdded()) {
            getLoaderManager().restartLoader(ATTENDEES_LOADER_ID, null, this);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Copied into finals so this loader keeps the search and condition it was made with; a
        // later search builds a new loader through restartLoader instead of changing this one.
        final String search = searchText;
        final String condition = attendeesQuery;
        return new UserDatabaseCursorLoader(getActivity(), "allAttendees") {
            @Override
            protected Cursor query() {
                return AttendeeQueries.getInstance(getContext()).getAttendeesCursor(search, condition);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, leaves closing the previous cursor to its owner.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor the loader is releasing, and the list falls back to
        // its empty view.
        adapter.swapCursor(null);
    }
}
