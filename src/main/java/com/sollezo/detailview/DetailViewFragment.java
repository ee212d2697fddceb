package com.sollezo.detailview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.DetailViewAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.ContactDetailUtils;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.sections.CategorySectionAdapter;
import com.sollezo.detailview.sections.CompanyPortraitSectionAdapter;
import com.sollezo.detailview.sections.DescriptionSectionAdapter;
import com.sollezo.detailview.sections.DescriptionWebSectionAdapter;
import com.sollezo.detailview.sections.DetailViewButton;
import com.sollezo.detailview.sections.DetailViewButton.DetailViewButtonType;
import com.sollezo.detailview.sections.HeaderSectionAdapter;
import com.sollezo.detailview.sections.NoteSectionAdapter;
import com.sollezo.detailview.sections.OptInOutSectionAdapter;
import com.sollezo.detailview.sections.PrimaryActionsAdapter;
import com.sollezo.detailview.sections.SecondaryActionsAdapter;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.interfaces.OnMeetingRequestListener;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkStateManager.NetworkState;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.UserDatabaseCursorLoader;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsLoader;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.sollezo.nativenetworking.meeting.CreateMeetingRequest;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.nativenetworking.meeting.MeetingsManager;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.communication.ScanDetailsRequest;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.detail.ScanDetailsLoader;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import static com.sollezo.database.DatabaseUtils.isAttendeeEntity;
import static com.sollezo.database.DatabaseUtils.isBoothEntity;
import static com.sollezo.database.DatabaseUtils.isPersonEntity;
import static com.sollezo.database.DatabaseUtils.isScanEntity;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getCategoriesSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getContactDetailsSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getDescriptionSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getDescriptionWebSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getHeaderSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getHeaderSectionNotRounded;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getNoteSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getOptInOutSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getPrimaryActionsSection;
import static com.sollezo.detailview.DetailViewSectionAdapterFactory.getSecondaryActionsSection;
import static com.sollezo.detailview.DetailViewSectionManager.getDetailViewPrimaryActionsForEntity;
import static com.sollezo.detailview.DetailViewSectionManager.getDetailViewSecondaryActionsForEntity;
import static com.sollezo.detailview.DetailViewSectionManager.getDetailViewSectionTitlesList;
import static com.sollezo.detailview.DetailViewSectionManager.getSectionTitle;

/**
 * This class defines the Detail view, a screen that displays details for a
 * specific entity.
 */
public class DetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        OptInOutSectionAdapter.OnNetworkingOptInOutListener, OnMeetingRequestListener {
    // The root view for this fragment
    public View rootView;
    // The list displaying details for the current item
    public DetailViewFloatingGroupExpandableListView listView;
    // The adapter used to bind the detail view data to the list
    public DetailViewAdapter detailViewAdapter;
    // Adapter used to display the primary actions
    public PrimaryActionsAdapter primaryActionsAdapter;
    // Adapter used to display the secondary actions
    public SecondaryActionsAdapter secondaryActionsAdapter;
    /**
     * Kept so the opt-in/out switch can be updated when the server confirms a change; stays null
     * until the opt-in/out section has been built.
     */
    public OptInOutSectionAdapter optInOutAdapter;
    // The unique identifier for the current entity object
    public String uuid;
    // The title to be displayed on top of the screen
    public String title;
    // Loader ID used to load the current entity details
    public int mainLoaderId = 1000;
    // The database entity aliases for this fragment
    public DatabaseEntityAliases entityAliases;
    public DetailViewActionListenerManager actionListenerManager;
    /**
     * Order matters: each title's position is its loader id and its group position in the list.
     */
    public List<String> sectionTitles;
    public ContactDetail contactDetail = null;
    public ContentValues contentValues = null;
    public Meglink meglink;
    public Attendee attendee;
    public Scan scan;
    /**
     * Starts each onResume as any state except Offline; after that it changes only on an explicit
     * Online or Offline state.
     */
    public boolean isConnected;
    /**
     * Guards requestAttendeeDetails and requestScanDetails against overlapping requests; set only
     * through setLoading.
     */
    public boolean isLoading;
    public boolean isDrawerIndicatorVisible = false;
    /**
     * Set by the last opt-in/out toggle. It is read when ATTENDEE_DETAILS_UPDATE_FINISHED reports
     * success.
     */
    public boolean pendingOptOut = false;

    /**
     * Displays an appropriate error message based on the response received
     * from the server.
     * @param error Volley error message
     */
    private void onCreateMeetingError(VolleyError error) {
        super.onErrorResponse(error);

        NetworkResponse networkResponse = error.networkResponse;
        // In Volley, networkResponse is null when no HTTP response arrived, for example on a
        // timeout or with no connection. Only then is the generic failure toast shown instead of a
        // status-specific dialog.
        if (networkResponse != null) {
            showMeetingRequestErrorDialog (networkResponse);
        }
        else {
            showMeetingRequestFailed();
        }
    }

    public static DetailViewFragment getInstance(Meglink meglink) {
        Bundle args = new Bundle();
        // The meglink is also set directly on the fragment, but onCreateView overwrites it from
        // these arguments.
        args.putParcelable("BUNDLE_MEGLINK", meglink);
        args.putString("BUNDLE_UUID", meglink.getUuid());
        args.putString("BUNDLE_ALIAS", meglink.getEntity().name());
        DetailViewFragment fragment = new DetailViewFragment();
        fragment.setMeglink(meglink);
        fragment.setArguments(args);
        return fragment;
    }

    private void onAttendeeDetailsSuccess(Object response) {
        super.onResponse(response);
        setLoading(false);
    }

    private void onAttendeeDetailsError(VolleyError error) {
        super.onErrorResponse(error);
        setLoading(false);

        if (error == null || error.networkResponse == null) {
            return;
        }

        NetworkResponse networkResponse = error.networkResponse;
        // A 404 means the entity no longer exists on the server. This screen is popped and the
        // attendees list is opened instead; the scan error handler below does the same.
        if (networkResponse.statusCode == 404) {
            FragmentUtils.removeLastFragmentFromStack(getActivity());
            NetworkingFragmentUtils.openAttendeesListScreen(getActivity());
        }
    }

    /**
     * isLoading is cleared before the loaders restart.
     */
    private void onScanDetailsSuccess(JSONObject response) {
        super.onResponse(response);
        setLoading(false);
        // This will trigger a callback to onLoadFinished and the view
        // will be updated with the new detail object
        restartSectionLoaders();
    }

    private void onScanDetailsError(VolleyError error) {
        super.onErrorResponse(error);
        setLoading(false);

        if (error == null || error.networkResponse == null) {
            return;
        }

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse.statusCode == 404) {
            FragmentUtils.removeLastFragmentFromStack(getActivity());
            NetworkingFragmentUtils.openAttendeesListScreen(getActivity());
        }
    }

    /**
     * Opens the Meeting Detail View screen for the specified meeting.
     * @param meetingUuid The unique identifier for the Meeting entity that will be opened
     * @param dialog The dialog displayed to the user
     * @param which An integer that indicates the user's choice (confirmation, cancellation)
     */
    @SuppressWarnings("UnusedParameters")
    private void openExistingMeeting (String meetingUuid, DialogInterface dialog,
                                      int which) {
        NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid, isShowSubFragment());
    }

    private void onMeetingRequestConfirmed (DialogInterface dialog, int which) {
        sendMeetingRequest();
    }

    private void onMeResponse(Object response) {
        super.onResponse(response);
    }

    private void onMeRequestError(VolleyError error) {
        super.onErrorResponse(error);
    }

    /**
     * Displays a confirmation dialog and, once confirmed, sends a meeting request to the given {@link Attendee}.
     */
    public final void showMeetingConfirmationDialog() {
        if (attendee ==  null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        String attendeeName = attendee.getAttendeeFullName();

        final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
                .setPositiveButton(LocalizationManager.getString("send"), (dialog1, which) -> onMeetingRequestConfirmed(dialog1, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .setMessage(String.format(LocalizationManager.getString("meeting_creation_confirmation_description"), attendeeName))
                .setTitle(LocalizationManager.getString("meeting_creation_confirmation"))
                .create();
        // The dialog is not shown while the activity is finishing; showing one there can throw.
        // The message is capped at 6 lines.
        if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
            dialog.show();
            if (dialog.findViewById(android.R.id.message) != null) {
                ((TextView)dialog.findViewById(android.R.id.message)).setMaxLines(6);
            }
        }
    }

    public final void fetchLoggedAttendee() {
        // Create a me request
        MeRequest request =
                MeRequest.newRequest(getActivity(), true, response -> onMeResponse(response), error -> onMeRequestError(error));
        // Put the request into the queue
        // Network errors are automatically handled by the NetworkingBaseFragment
        if (getVolleyNetworkQueue() != null) {
            getVolleyNetworkQueue().sendJSONRequest(request);
        }
    }

    /**
     * Creates a request to send a meeting request to the given
     * {@link Attendee}.
     */
    public final void sendMeetingRequest () {
        // The meglink goes into the log only when an attendee is logged in.
        String meglinkForLog = NetworkingManager.getInstance(getActivity()).getLoggedAttendee() != null
                ? MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.ATTENDEES, uuid) : null;
        LoggingUtils.logEvent(getActivity(), null, "networking", "send_meeting_request", meglinkForLog);
        // Create a meeting request
        CreateMeetingRequest request =
                CreateMeetingRequest.createRequest(getActivity(), uuid, new Response.Listener<JSONObject>() {
                    public Meeting meeting = null;
                    public Attendee attendee = null;

                    @Override
                    public void onResponse(JSONObject response) {
                        DetailViewFragment.super.onResponse(response);
                        if (response != null) {
                            JSONObject data = response.optJSONObject("meeting");

                            if (NetworkingManager.getInstance(getActivity()).getLoggedAttendee() != null) {
                                // Get the meeting object
                                meeting = MeetingsManager.fromJsonObject(getActivity(), data);

                                // Insert the meeting not its attendees into the database
                                ContentValues values = meeting.toContentValues();
                                MeetingQueries.getInstance(getActivity()).insertOrUpdateMeeting(values);

                                attendee = saveMeetingAttendee(meeting, data);
                                // Notify the observers on the UI thread
                                UserDatabaseHelper.getInstance(getActivity()).notifyObserversOnUIThread(meeting.getUuid());
                                // Observers keyed by the meeting's uuid and by "allMeetings" are
                                // both notified, so a single meeting view and the meeting lists
                                // can refresh.
                                UserDatabaseHelper.getInstance(getActivity()).notifyObserversOnUIThread("allMeetings");
                            }
                        }

                        if (meeting == null || attendee == null) {
                            return;
                        }
                        String startDate = DateFormat.format("MMM. dd", meeting.getStartDate()).toString();
                        String startTime = DateFormat.format("HH:mm", meeting.getStartDate()).toString();
                        String attendeeName = attendee.getAttendeeFullName();
                        String message = String.format(LocalizationManager.getString("meeting_request_sent_description"), attendeeName,
                                startDate, startTime, meeting.getLocation());

                        AlertDialog viewMeetingDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
                                .setTitle(LocalizationManager.getString("meeting_request_sent"))
                                .setMessage(message)
                                .setNegativeButton(LocalizationManager.getString("ok"), null)
                                .setPositiveButton(LocalizationManager.getString("view"),
                                        (dialog, which) -> openExistingMeeting(meeting.getUuid(), dialog, which)).create();
                        if (viewMeetingDialog != null && !viewMeetingDialog.isShowing() && !getActivity().isFinishing()) {
                            viewMeetingDialog.show();
                            if (viewMeetingDialog.findViewById(android.R.id.message) != null) {
                                ((TextView)viewMeetingDialog.findViewById(android.R.id.message)).setMaxLines(6);
                            }
                        }
                    }

                    // Returns the other party of the meeting: the initiator when the remote
                    // attendee started it, otherwise the invitee. Returns null if parsing fails.
                    public final Attendee saveMeetingAttendee(Meeting meeting, JSONObject data) {
                        // Determine whether the logged attendee is the initiator or the invitee
                        // For the logged attendee we have to get the remote attendee
                        JSONObject attendeeData = meeting.isInitiatedByRemoteAttendee() ? data.optJSONObject("initiator") : data.optJSONObject("invitee");
                        Attendee attendee = null;

                        try {
                            attendee = Attendee.attendeeFromJSON(getActivity(), attendeeData);

                            if (attendee != null) {
                                // The favorite state is recorded before the attendee row is
                                // inserted or updated.
                                FavoritesManager.getInstance(getActivity()).updateFavoriteState(DatabaseEntityAliases.ATTENDEES,
                                        attendee.getUuid(), 0L, attendee.isFavorited());
                                AttendeeQueries.getInstance(getActivity()).insertOrUpdateAttendee(attendee);
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        return attendee;
                    }
                }, error -> onCreateMeetingError(error) );
        // Put the request into the queue
        // Network errors are automatically handled by the NetworkingBaseFragment
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    /**
     * Creates a {@link ContactDetail} from the data in the {@link Cursor}.
     * @param cursor Cursor containing contact info to be displayed in the
     *        Detail list
     */
    public final void bindContactDetail (Cursor cursor) {
        contactDetail = ContactDetail.getContactDetailsForEntityFromCursor(cursor, entityAliases);
        // Exhibitors and people keep their contact data in CONTACT_DETAIL, where the contact sections read it.
        if (contactDetail != null && (isBoothEntity(entityAliases) || isPersonEntity(entityAliases))) {
            Cursor contactCursor = DBQueriesProvider.getContactDetailDBQueryForEntity(uuid, entityAliases,
                    ContactDetailUtils.getAllContactDetailsSubQuery()).toCursor(getActivity());
            contactDetail.fillEmptyFrom(ContactDetail.getContactDetailsForEntityFromCursor(contactCursor, entityAliases));
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        actionListenerManager.setContactDetails(contactDetail);
    }

    /**
     * Creates a {@link ContentValues} object from the data in the {@link Cursor}.
     * @param cursor Cursor that contains the data displayed to the user
     */
    public final void bindContentValues (Cursor cursor) {
        contentValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
        actionListenerManager.setContentValues(contentValues);
    }

    public final void setLoading (boolean loading) {
        isLoading = loading;
    }

    public final void showMeetingRequestFailed () {
        DialogUtils.showToast(getActivity(), LocalizationManager.getString("error_meeting_request_failed"),
                Toast.LENGTH_SHORT);
    }

    /**
     * Restarts the section loaders to update section increments/decrements in detail screen
     */
    public final void restartSectionLoaders () {
        // Reset the expandable list adapter
        detailViewAdapter.clearAllChildAdapters();
        if (sectionTitles == null) {
            return;
        }

        // Reload the rest of the loaders
        for (String section : sectionTitles) {
            try {
                // indexOf returns the first match, so two equal titles would share one loader id.
                // insertRelatedSessionTitles avoids adding duplicates for this reason. Example:
                // ["header", "note", "description"] gives loader ids 0, 1 and 2.
                int index = sectionTitles.indexOf(section);
                // Init Loaders and set Callbacks for loading
                if (!isAttendeeEntity(entityAliases) && !isScanEntity(entityAliases) && getLoaderManager() != null) {
                    getLoaderManager().restartLoader(index, null, this);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // If the current object is an attendee or a scan we need to restart the main loader
        if (isAttendeeEntity(entityAliases) || isScanEntity(entityAliases)) {
            // Attendee and scan sections are not loaded one per loader. The single
            // AttendeeDetailsLoader or ScanDetailsLoader restarted here under id 0 brings back the
            // whole row, and onLoadFinished then adds every section from it.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Adds an adapter for the specified section to the list. For example, if
     * the section is ADDRESS, the method will add an
     * {@link ContactDetailAdapter} to the list that will display the
     * address info.
     * @param cursor Cursor that will be used to display the data in the list
     * @param section Section identifier
     * @param detailsAdapterIndex The adapter index in the details list
     * @param sectionTitle Title to be displayed above the list
     */
    public final void addAddressSection (Cursor cursor, String section,
            int detailsAdapterIndex, String sectionTitle) {
        ContactDetailAdapter adapter = getContactDetailsSection(getActivity(), meglink);
        adapter.initAddress(cursor, entityAliases);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        adapter.setEntity(DatabaseEntityAliases.CONTACT_DETAIL);

        // Display any address infos found
        if (adapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsAdapterIndex, adapter);
        }

        // Otherwise remove the adapter
        else {
            // An empty result removes any group left at this index from an earlier load, so the
            // section disappears instead of showing stale rows. addContactDetailsSection,
            // addSocialNetworksSection, addDescriptionSectionForColumn, addHeaderSection and
            // addOptInOutSection follow the same rule.
            detailViewAdapter.removeGroup(detailsAdapterIndex);
        }
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a group of categories for this entity and binds them in a list.
     * @param cursor Cursor containing category information for the
     *        specified entity
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed at the top of the categories
     * section
     */
    public final void addCategoriesSection(Cursor cursor,
            String section, int detailsIndex, String sectionTitle) {
        CategorySectionAdapter adapter = getCategoriesSection(getActivity(), scan);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        adapter.setOnClickListenersManager(actionListenerManager);
        adapter.setIsConnected(isConnected);
        detailViewAdapter.addGroup(detailsIndex, adapter);
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to the list of adapters for the company portrait section.
     * @param cursor The {@link Cursor} that holds company portrait data
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle The title of the current section; displayed to the user
     */
    public final void addCompanyPortraitSection (Cursor cursor, String section, int detailsIndex, String sectionTitle) {
        CompanyPortraitSectionAdapter adapter = new CompanyPortraitSectionAdapter(getActivity(), detailViewAdapter);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        // addGroup returns the position the group actually got, and the adapter is given that
        // position instead of detailsIndex.
        int adapterPosition = detailViewAdapter.addGroup(detailsIndex, adapter);
        adapter.setGroupPosition(adapterPosition);

        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to the list of adapters for the contact details list.
     * @param cursor The {@link Cursor} that holds contact details for the current item
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle The title of the current section; displayed to the user
     */
    public final void addContactDetailsSection (Cursor cursor, String section, int detailsIndex, String sectionTitle) {
        ContactDetailAdapter adapter = getContactDetailsSection(getActivity(), meglink);
        adapter.initContactDetails(cursor, entityAliases);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        adapter.setEntity(DatabaseEntityAliases.CONTACT_DETAIL);

        // Display any contact details found
        if (adapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsIndex, adapter);
        }

        // Otherwise remove the adapter
        else {
            detailViewAdapter.removeGroup(detailsIndex);
        }

        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to display the current entity description.
     * @param cursor Cursor containing the entity description
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the detailsList adapter
     * @param sectionTitle Title to be displayed on top of the description
     */
    public final void addDescriptionSection (Cursor cursor, String section,
            int detailsIndex, String sectionTitle) {
        addDescriptionSectionForColumn(cursor, section, detailsIndex, sectionTitle, EntityColumns.DESCRIPTION);
    }

    /**
     * Adds a adapter to display the entity description from the specified column.
     * @param cursor Cursor containing the entity description
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the detailsList adapter
     * @param sectionTitle Title to be displayed on top of the description
     * @param descriptionKey The entity column key that holds the description text
     */
    public final void addDescriptionSectionForColumn (Cursor cursor, String section,
                                      int detailsIndex, String sectionTitle,
                                      String descriptionKey) {
        DescriptionSectionAdapter adapter = getDescriptionSection(getActivity(), descriptionKey);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        if (adapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsIndex, adapter);
        }
        else {
            detailViewAdapter.removeGroup(detailsIndex);
        }
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    @Override
    public boolean configureFloatingMenu () {
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);
        return true;
    }

    /**
     * Adds a adapter to display the description of the current object as HTML text in a WebView.
     * @param cursor {@link Cursor} that holds data to be displayed to the user
     * @param section The current section identifier
     * @param detailsAdapterIndex Adapter index of the section
     * @param sectionTitle Title to be displayed on top of the section
     */
    public final void addDescriptionWebSection(Cursor cursor, String section,
            int detailsAdapterIndex, String sectionTitle) {
        String descriptionKey = EntityColumns.DESCRIPTION;
        // Event news shows its SUMMARY column as plain content. For every other entity,
        // DESCRIPTION is shown in a WebView.
        if  (DatabaseUtils.isEventNewsEntity(entityAliases)) {
            descriptionKey = EntityColumns.SUMMARY;
        }
        DescriptionWebSectionAdapter adapter = getDescriptionWebSection(getActivity(), descriptionKey, cursor, isShowSubFragment());
        // Display the WebView unless the entity is event news
        adapter.displayWebview(!DatabaseUtils.isEventNewsEntity(entityAliases));
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        detailViewAdapter.addGroup(detailsAdapterIndex, adapter);
        updateAdapters();
    }

    /**
     * Adds the header section adapter at the specified index.
     * @see DetailViewFragment#addSection
     * @param cursor Cursor with data displayed in the section
     * @param section Section identifier
     * @param detailsAdapterIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed above the section
     */
    public final void addHeaderSection (Cursor cursor, String section,
            int detailsAdapterIndex, String sectionTitle) {
        // By default, the header is not rounded; there are exceptions for attendees and other potential entities
        HeaderSectionAdapter adapter = getHeaderSectionNotRounded(getActivity(), meglink);
        // Attendees always get the rounded header. Other person entities get it only when round
        // images are enabled for the event.
        if (isAttendeeEntity(entityAliases) || ((CurrentEventConfigurationProvider.isRoundImagesForPeopleEnabled())
                            && isPersonEntity(entityAliases))) {
            adapter = getHeaderSection(getActivity(), meglink, true);
        }

        // Set the attendee profile image
        if (isAttendeeEntity(entityAliases)) {
            adapter.setProfileImage(AttendeeQueries.getInstance(getActivity()).getAttendeeProfileImage(getActivity(), uuid));
        }

        adapter.swapCursor(cursor);
        if (!DatabaseUtils.isPersonEntity(entityAliases)) {
            adapter.setTitle(title);
        }

        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setEntity(entityAliases);
        adapter.setMeglink(meglink);

        // For attendees we provide an attendee object and a placeholder text
        if (isAttendeeEntity(entityAliases)) {
            // Requires attendee to be set. onLoadFinished assigns it from the cursor before adding
            // any section. Attendees show initials as the placeholder, and their title comes from
            // the attendee rather than from the screen title.
            adapter.setAttendee(attendee);
            // For the Details View we use the Attendee initials
            adapter.setImagePlaceHolderText(attendee.getInitials());
            adapter.setTitle(null);
        }

        if (adapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsAdapterIndex, adapter);
        }
        else {
            detailViewAdapter.removeGroup(detailsAdapterIndex);
        }
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to display notes for the current entity object.
     * @param cursor Cursor object containing note data
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed on top of the notes section
     */
    public final void addNoteSection (Cursor cursor, String section,
            int detailsIndex, String sectionTitle) {
        NoteSectionAdapter adapter = getNoteSection(getActivity(), meglink);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        adapter.setOnClickListenersManager(actionListenerManager);
        detailViewAdapter.addGroup(detailsIndex, adapter);

        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to display opt-in/out switch for an attendee in the
     * current conference object.
     * @param cursor Cursor object containing opt-in/out data
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title of the current section
     */
    public final void addOptInOutSection (Cursor cursor, String section,
            int detailsIndex, String sectionTitle) {
        optInOutAdapter = getOptInOutSection(getActivity());
        optInOutAdapter.setAttendee(attendee);
        optInOutAdapter.setIsConnected(isConnected);
        optInOutAdapter.swapCursor(cursor);
        optInOutAdapter.setDetailSectionTitle(sectionTitle);
        optInOutAdapter.setSection(section);
        optInOutAdapter.setNetworkingOptInOutListener(this);

        if (optInOutAdapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsIndex, optInOutAdapter);
        }
        else {
            detailViewAdapter.removeGroup(detailsIndex);
        }

        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    public Attendee getAttendee () {
        return attendee;
    }

    public String getUuid () {
        return uuid;
    }

    /**
     * Adds a adapter to display a list of primary actions for the
     * current entity object.
     * @param cursor Cursor object containing action data
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed on top of the actions section
     * @param detailViewButtons The list of available primary actions
     */
    public final void addPrimaryActionsSection (final Cursor cursor, final String section,
            final int detailsIndex, final String sectionTitle,
            final ArrayList<DetailViewButton> detailViewButtons) {
        primaryActionsAdapter = getPrimaryActionsSection(getActivity());
        primaryActionsAdapter.setEntity(entityAliases);
        primaryActionsAdapter.setUuid(uuid);
        primaryActionsAdapter.setAttendee(attendee);
        primaryActionsAdapter.setIsConnected(isConnected);
        primaryActionsAdapter.setDetailViewButtons(detailViewButtons);
        primaryActionsAdapter.setShowAsSubFragment(isShowSubFragment());
        primaryActionsAdapter.setMeetingRequestListener(this);
        primaryActionsAdapter.setOnClickListenersManager(actionListenerManager);
        primaryActionsAdapter.setMeglink(meglink);
        primaryActionsAdapter.swapCursor(cursor);
        primaryActionsAdapter.setDetailSectionTitle(sectionTitle);
        primaryActionsAdapter.setSection(section);
        detailViewAdapter.addGroup(detailsIndex, primaryActionsAdapter);
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent (BroadcastEvent broadcastEvent) {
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
            // Only an update of the package named android_i18n reloads this screen; other package
            // updates fall through to the base class.
            if (Objects.equals(packageName, "android_i18n")) {
                    updateFragment();
            }
        }
        else if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {
            dismissProgressDialog();

            Bundle bundle = broadcastEvent.getBundle();

            // Returning here, or on a null result below, also skips super.handleBroadcastEvent for
            // this event.
            if (bundle == null) {
                return;
            }

            NetworkingConstants.NetworkResult result =
                    (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
            // The switch already shows the state the user asked for: Succeeded keeps it, Unchanged
            // flips it (and the attendee) back.
            boolean optedIn = optInOutAdapter != null && optInOutAdapter.getSwtOptInOut() != null && optInOutAdapter.getSwtOptInOut().isChecked();

            if (result == null) {
                return;
            }

            switch (result) {
                case Succeeded:
                    if (optInOutAdapter != null && optInOutAdapter.getSwtOptInOut() != null) {
                        // The switch is changed with updating turned off on the adapter and turned
                        // back on afterwards. Keep these calls paired around any programmatic
                        // change to the switch.
                        optInOutAdapter.setCanUpdate(false);
                        optInOutAdapter.getSwtOptInOut().setChecked(optedIn);
                        optInOutAdapter.customizeSwitch(optedIn);
                        optInOutAdapter.setCanUpdate(true);
                    }

                    fetchLoggedAttendee();
                    // pendingOptOut was recorded in onOptInOutRequest and decides which follow-up
                    // runs once the server confirms the change.
                    if (pendingOptOut) {
                        NetworkingLogoutUtils.handleNetworkingOptOut(getActivity());
                    }
                    else {
                        NetworkingLogoutUtils.handleNetworkingOptIn(getActivity());
                    }
                    break;
                case Unchanged:
                    if (optInOutAdapter != null && optInOutAdapter.getSwtOptInOut() != null) {
                        optInOutAdapter.mAttendee.setOptedOut(optedIn);
                        optInOutAdapter.setCanUpdate(false);
                        optInOutAdapter.getSwtOptInOut().setChecked(!optedIn);
                        optInOutAdapter.customizeSwitch(!optedIn);
                        optInOutAdapter.setCanUpdate(true);
                    }
                    break;
                default:
                    break;
            }
        }

        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(optInOutAdapter));
        // Allow the base fragment to handle the rest of the events
        super.handleBroadcastEvent(broadcastEvent);
    }

    @Override
    public void handleNetworkStateChange (boolean justWentOnline, boolean justWentOffline) {
        super.handleNetworkStateChange(justWentOnline, justWentOffline);
        // True only when exactly one flag is set, i.e. an actual transition. Both false or both
        // true requests nothing.
        if (justWentOnline != justWentOffline) {
            if (isAttendeeEntity(entityAliases)) {
                requestAttendeeDetails();
            }
            if (isScanEntity(entityAliases)) {
                requestScanDetails();
            }
        }
    }

    @Override
    public void handledNetworkStateChange () {
        super.handledNetworkStateChange();
        // States other than Online and Offline leave isConnected as it was. onResume instead
        // treats every state except Offline as connected.
        NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        NetworkStateManager.getInstance().getPreviousNetworkState();
        if (currentState == NetworkState.Online) {
            isConnected = true;
        }
        else if (currentState == NetworkState.Offline) {
            isConnected = false;
        }

        if (primaryActionsAdapter != null) {
            primaryActionsAdapter.setIsConnected(isConnected);
            // Update the header
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList((primaryActionsAdapter)));
        }
        if (secondaryActionsAdapter != null) {
            secondaryActionsAdapter.setIsConnected(isConnected);
            // Update the header
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList((secondaryActionsAdapter)));
        }

        if (optInOutAdapter != null) {
            optInOutAdapter.setIsConnected(isConnected);
            // Update the UI (for expandable group adapters)
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList((optInOutAdapter)));
        }

        updateAdapters();
    }

    /**
     * Adds a adapter to display a list of secondary actions for the
     * current entity object.
     * @param cursor Cursor object containing action data
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed on top of the actions section
     * @param detailViewButtons The list of available secondary actions
     */
    public final void addSecondaryActionsSection (Cursor cursor, String section,
            int detailsIndex, String sectionTitle,
            ArrayList<DetailViewButton> detailViewButtons) {
        secondaryActionsAdapter = getSecondaryActionsSection(getActivity());
        secondaryActionsAdapter.setEntity(entityAliases);
        secondaryActionsAdapter.setUuid(uuid);
        secondaryActionsAdapter.setDetailViewButtons(detailViewButtons);
        secondaryActionsAdapter.setIsConnected(isConnected);
        secondaryActionsAdapter.setShowAsSubFragment(isShowSubFragment());
        secondaryActionsAdapter.setMeetingRequestListener(this);
        secondaryActionsAdapter.setOnClickListenersManager(actionListenerManager);
        secondaryActionsAdapter.setMeglink(meglink);
        secondaryActionsAdapter.swapCursor(cursor);
        secondaryActionsAdapter.setDetailSectionTitle(sectionTitle);
        secondaryActionsAdapter.setSection(section);
        detailViewAdapter.addGroup(detailsIndex, secondaryActionsAdapter);
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a section to the list.
     * @param cursor Cursor that will be used to display the data in the list
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @return The detail section adapter index
     */
    public final int addSection (Cursor cursor, String section,
            int detailsIndex) {
        String sectionTitle = getSectionTitle(section, entityAliases);

        // Title keys are compared ignoring case, and the first matching branch wins. Any title not
        // listed here goes to addGenericSection.
        if (section.equalsIgnoreCase("header") || section.equalsIgnoreCase("news_header")) {
            addHeaderSection(cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("note") &&
                !NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee)) {
            // Notes are skipped on the logged attendee's own profile.
            String noteSectionTitle = getSectionTitle("note", entityAliases);
            addNoteSection(cursor, section, detailsIndex, noteSectionTitle);
        }
        else if (section.equalsIgnoreCase("category")) {
            String categorySectionTitle = getSectionTitle("category", entityAliases);
            addCategoriesSection(cursor, section, detailsIndex, categorySectionTitle);
        }
        else if (section.equalsIgnoreCase("primary_actions") ||
                section.equalsIgnoreCase("secondary_actions")) {
            boolean isPrimaryTypeSection = section.equalsIgnoreCase("primary_actions");
            boolean isSecondaryTypeSection = section.equalsIgnoreCase("secondary_actions");
            DetailViewButtonType types =
                    isPrimaryTypeSection
                            ? DetailViewButtonType.PRIMARY
                            : DetailViewButtonType.SECONDARY;
            ArrayList<DetailViewButton> detailViewButtons = new ArrayList<>();
            ArrayList<String> detailViewActions = isPrimaryTypeSection ?
                    getDetailViewPrimaryActionsForEntity(getActivity(), entityAliases, uuid)
                    :
                    getDetailViewSecondaryActionsForEntity(getActivity(), entityAliases, uuid);
            boolean isLoggedAttendee = NetworkingManager.getInstance(getActivity()).isLoggedAttendee(uuid);
            boolean showMessageButton = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled();
            boolean showMeetingButton = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
            boolean isEmailUsedAsAuthService = NetworkingManager.getInstance(getActivity()).isEmailUsedAsAuthenticationService();

            // Always null here; getFavoriteDetailViewButton receives no favorite id from this
            // screen.
            String favoriteId = null;
            boolean entityCanBeAddedToFavorites = FavoritesManager.getInstance(getActivity()).entityCanBeAddedToFavorites(entityAliases);
            boolean hasLocation = DatabaseUtils.hasLocations(getActivity(), getEntity(), uuid);
            // Get the buttons for each action
            for (String action : detailViewActions) {
                // Buttons follow the order of the configured action list, not the order of these
                // branches. Each action adds at most one button. Unknown actions, and actions
                // whose condition fails, are ignored.
                if (action == null)
                {
                    continue;
                }

                if (action.equalsIgnoreCase("favorite")
                        && entityCanBeAddedToFavorites && !isLoggedAttendee) {
                    DetailViewButton button = DetailViewSectionManager.getFavoriteDetailViewButton(getActivity(), uuid, favoriteId);
                    detailViewButtons.add(button);
                }
                else if (action.equalsIgnoreCase("recurring")
                        && DatabaseUtils.entityHasRecurringSessions(entityAliases, cursor)) {
                    detailViewButtons.add(new DetailViewButton("recurring",
                            types, "show_recurring_times", R.drawable.list_icon_time));
                }
                else if (action.equalsIgnoreCase("locate_in_map") && hasLocation) {
                    detailViewButtons.add(new DetailViewButton("locate_in_map",
                            types, "location", R.drawable.action_location));
                }
                else if (action.equalsIgnoreCase("edit") && isLoggedAttendee) {
                    detailViewButtons.add(new DetailViewButton("edit",
                            types, "attendee_details_button_title_edit", R.drawable.action_edit));
                }
                else if (action.equalsIgnoreCase("availability") && isLoggedAttendee && showMeetingButton) {
                    detailViewButtons.add(new DetailViewButton("availability",
                            types, "attendee_details_button_title_availability", R.drawable.list_icon_time));
                }
                else if (action.equalsIgnoreCase("message") && !isLoggedAttendee && showMessageButton) {
                    detailViewButtons.add(new DetailViewButton("message",
                            types, "attendee_details_button_title_message", R.drawable.menu_icons_inbox_normal));
                }
                else if (action.equalsIgnoreCase("meeting") && !isLoggedAttendee && showMeetingButton) {
                    detailViewButtons.add(new DetailViewButton("meeting",
                            types, "attendee_details_button_title_meeting", R.drawable.menu_icons_meetings_normal));
                }
                else if (action.equalsIgnoreCase("survey") && hasEntityColumnValue(EntityColumns.SURVEY_LINK)) {
                    detailViewButtons.add(new DetailViewButton("survey",
                            types, EntityColumns.SURVEY_LINK, R.drawable.menu_icons_q_and_a_normal));
                }
                else if (action.equalsIgnoreCase("question") && hasEntityColumnValue(EntityColumns.QUESTION_LINK)) {
                    detailViewButtons.add(new DetailViewButton("question",
                            types, "ask_a_question", R.drawable.menu_icons_q_and_a_normal));
                }
                else if (action.equalsIgnoreCase("voting") && hasEntityColumnValue(EntityColumns.VOTING_LINK)) {
                    detailViewButtons.add(new DetailViewButton("voting",
                            types, EntityColumns.VOTING_LINK, R.drawable.menu_icons_q_and_a_normal));
                }
                else if (action.equalsIgnoreCase("rating") && hasEntityColumnValue(EntityColumns.RATING_LINK)) {
                    detailViewButtons.add(new DetailViewButton("rating",
                            types, EntityColumns.RATING_LINK, R.drawable.menu_icons_q_and_a_normal));
                }
                else if (action.equalsIgnoreCase("share")
                        && CurrentEventConfigurationProvider.isShowShareButtonEnabled()) {
                    detailViewButtons.add(new DetailViewButton("share",
                            types, "share", R.drawable.action_share));
                }
                else if (action.equalsIgnoreCase("add_to_calendar")) {
                    detailViewButtons.add(new DetailViewButton("add_to_calendar",
                            types, "add_to_calendar", R.drawable.action_add_to_calendar));
                }
                else if (action.equalsIgnoreCase("add_to_contacts")) {
                    detailViewButtons.add(new DetailViewButton("add_to_contacts",
                            types, "add_to_contacts", R.drawable.action_add_to_contacts));
                }
                else if (action.equalsIgnoreCase("change_password") &&
                        isLoggedAttendee && isEmailUsedAsAuthService && !AppConfigurationProvider.isGlobitApp()) {
                    detailViewButtons.add(new DetailViewButton("change_password",
                            types, "attendee_details_button_title_change_password", R.drawable.action_password));
                }
                else if (action.equalsIgnoreCase("logout") && isLoggedAttendee) {
                    detailViewButtons.add(new DetailViewButton("logout",
                            types, "logout", R.drawable.logout));
                }
                else if (action.equalsIgnoreCase("download") && isLoggedAttendee) {
                    detailViewButtons.add(new DetailViewButton("download",
                            types, "attendee_download_data", R.drawable.action_download));
                }
                else if (action.equalsIgnoreCase("delete") && isLoggedAttendee) {
                    detailViewButtons.add(new DetailViewButton("delete",
                            types, "delete_user_profile", R.drawable.action_delete));
                }
                else if (action.equalsIgnoreCase("link")) {
                    detailViewButtons.add(new DetailViewButton("link",
                            types, "view_more", R.drawable.menu_icons_eventnews_normal));
                }
                // Add new buttons in the proper order here
            }

            // With no buttons, the actions group is neither added nor removed.
            // restartSectionLoaders clears all child adapters beforehand, so no old group is left
            // behind.
            if (detailViewButtons.size() > 0) {
                if (isPrimaryTypeSection) {
                    addPrimaryActionsSection(cursor, section, detailsIndex, sectionTitle, detailViewButtons);
                }
                else if (isSecondaryTypeSection) {
                    addSecondaryActionsSection(cursor, section, detailsIndex, sectionTitle, detailViewButtons);
                }
            }
        }
        else if (section.equalsIgnoreCase("opt_in_out")) {
            // The opt-in/out section is shown only on the logged attendee's own profile. Otherwise
            // its index is skipped without adding or removing a group.
            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee)) {
                addOptInOutSection(cursor, section, detailsIndex, sectionTitle);
            }
        }
        else if (section.equalsIgnoreCase("about_me")) {
            addDescriptionSectionForColumn(cursor, section, detailsIndex, sectionTitle, "ABOUT_ME");
        }
        else if (section.equalsIgnoreCase("about_my_company")) {
            addDescriptionSectionForColumn(cursor, section, detailsIndex, sectionTitle, "ABOUT_MY_COMPANY");
        }
        else if (section.equalsIgnoreCase("description")) {
            addDescriptionSection (cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("description_web") || section.equalsIgnoreCase("news_description")) {
            addDescriptionWebSection (cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("address")) {
            addAddressSection(cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("contact_details")) {
            addContactDetailsSection(cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("social_networks")) {
            addSocialNetworksSection(cursor, section, detailsIndex, sectionTitle);
        }
        else if (section.equalsIgnoreCase("company_portrait")) {
            addCompanyPortraitSection(cursor, section, detailsIndex, sectionTitle);
        }

        else {
            // Get the adapter for this section
            addGenericSection(cursor, section, detailsIndex, sectionTitle);
        }

        // Always the index passed in; the caller advances it itself.
        return detailsIndex;
    }

    /**
     * Adds an adapter to display the sections that are not handled in a
     * special way.
     * @param cursor Cursor that stores data for this section
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle Title to be displayed above the section
     */
    public final void addGenericSection(Cursor cursor, String section,
            int detailsIndex, String sectionTitle) {
        MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getRelatedSection(getActivity(), section, meglink, sectionTitle);
        // A section with no matching adapter adds nothing and does not remove an existing group.
        if (adapter == null) {
            return;
        }

        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setQueryProvider(adapter.getQueryProvider());
        adapter.setUuid(meglink.getUuid());
        detailViewAdapter.addGroup(detailsIndex, adapter);
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Adds a adapter to the list of adapters for the social network section.
     * @param cursor The {@link Cursor} that holds social network data for the current item
     * @param section Section identifier
     * @param detailsIndex Index of the adapter in the details list adapter
     * @param sectionTitle The social network section title
     */
    public final void addSocialNetworksSection (Cursor cursor, String section, int detailsIndex, String sectionTitle) {
        ContactDetailAdapter adapter = getContactDetailsSection(getActivity(), meglink);
        adapter.initSocialNetworks(cursor, entityAliases);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setSection(section);
        adapter.setMeglink(meglink);
        adapter.setEntity(DatabaseEntityAliases.CONTACT_DETAIL);

        // Display any social networks found
        if (adapter.getCount() > 0) {
            detailViewAdapter.addGroup(detailsIndex, adapter);
        }

        // Otherwise remove the adapter
        else {
            detailViewAdapter.removeGroup(detailsIndex);
        }
        // Update the UI (for expandable group adapters)
        updateAdapters();
    }

    /**
     * Replaces the related sessions section with preview and full session
     * sections, split into sessions and sub-sessions when that is enabled.
     */
    public final void insertRelatedSessionTitles () {
        if (sectionTitles == null) {
            return;
        }
        // Must run before any section loader starts, because loader ids are indices into this
        // list. Example with separation disabled: ["header", "related_sessions", "description"]
        // becomes ["header", "all_related_preview_sessions", "all_related_sessions",
        // "description"].
        if (sectionTitles.contains("related_sessions")) {
            int currentPosition = sectionTitles.indexOf("related_sessions");
            sectionTitles.remove(currentPosition);

            // With separation enabled, the same input becomes ["header",
            // "related_preview_sessions", "related_sessions", "related_sub_preview_sessions",
            // "related_sub_sessions", "description"]. "related_sessions" was removed just above,
            // so the contains check lets it be re-added after its preview entry.
            if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
                if (!sectionTitles.contains("related_preview_sessions")) {
                    sectionTitles.add(currentPosition, "related_preview_sessions");
                    currentPosition += 1;
                }

                if (!sectionTitles.contains("related_sessions")) {
                    sectionTitles.add(currentPosition, "related_sessions");
                    currentPosition += 1;
                }

                if (!sectionTitles.contains("related_sub_preview_sessions")) {
                    sectionTitles.add(currentPosition, "related_sub_preview_sessions");
                    currentPosition += 1;
                }

                if (!sectionTitles.contains("related_sub_sessions")) {
                    sectionTitles.add(currentPosition, "related_sub_sessions");
                }
            }
            else {
                if (!sectionTitles.contains("all_related_preview_sessions")) {
                    sectionTitles.add(currentPosition, "all_related_preview_sessions");
                }

                // If "all_related_preview_sessions" was already in the list, nothing was inserted
                // at currentPosition. In that case "all_related_sessions" lands one slot after
                // whatever title already sits there.
                if (!sectionTitles.contains("all_related_sessions")) {
                    sectionTitles.add(currentPosition + 1, "all_related_sessions");
                }
            }
        }
    }

    /**
     * Expand all groups in the details list.
     */
    public final void expandAllGroups() {
        for (int i = 0, n = detailViewAdapter.getGroupCount(); i < n; i++) {
            listView.expandGroup(i);
        }
    }

    public final void requestAttendeeDetails() {
        // A second call while a request is in flight is dropped, not queued. isLoading is cleared
        // only in the success and error callbacks.
        if (isLoading) {
            return;
        }

        setLoading(true);

        // Sends the etag of the cached attendee when one has been loaded, and none on the first
        // load.
        String etag = attendee != null ? attendee.getEtag() : null;
        // Create a detail request to get the attendee details
        AttendeeDetailsRequest request =
                AttendeeDetailsRequest.newRequest(getActivity(), uuid, etag, response -> onAttendeeDetailsSuccess(response), error -> onAttendeeDetailsError(error));
        // Put the request into the queue
        // Network errors are automatically handled by the NetworkingBaseFragment
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        // Any OK result with data starts a scan sync, whatever the requestCode.
        if (resultCode == Activity.RESULT_OK) {
            ScansManager.getInstance(getActivity()).performSync(true);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
            int childPosition, long id) {
        MegCursorAdapter adapter = detailViewAdapter.getGroup(groupPosition);
        return actionListenerManager.onListChildClickListener(adapter, childPosition);
    }

    /**
     * Chooses the loader from the entity first and the id second. Attendees and scans always get
     * their whole-entity loader, whatever the id; meetings load from the user database. Other
     * entities get the first-row query for id 1000 (mainLoaderId). Any other id is read as an
     * index into sectionTitles, so 1000 must stay above any real section index.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

        if (isAttendeeEntity(entityAliases)) {
            return new AttendeeDetailsLoader(getActivity(), uuid);
        }
        else if (isScanEntity(entityAliases)) {
            return new ScanDetailsLoader(getActivity(), uuid);
        }
        else if (entityAliases == DatabaseEntityAliases.Meeting) {
            // Meetings are kept in the user database: the attendee section loads the meeting's
            // other attendee, every other loader the meeting's row.
            final boolean attendeeSection = id != mainLoaderId && sectionTitles.get(id).equalsIgnoreCase("related_attendee");
            return new UserDatabaseCursorLoader(getActivity(), uuid, "allMeetings", "allAttendees") {
                @Override
                protected Cursor query() {
                    MeetingQueries queries = MeetingQueries.getInstance(getContext());
                    return attendeeSection ? queries.getMeetingAttendeeCursor(uuid) : queries.getMeetingCursor(uuid);
                }
            };
        }
        else if (id == mainLoaderId){
            // Get the first row data for this entity
            return DBQueriesProvider.getFirstRowQueryForEntity(getActivity(), entityAliases, EntityColumns.UUID, uuid, true).toCursorLoader(getActivity());
        }
        else {
            // The loader id is the section's position in sectionTitles. If sectionTitles is
            // rebuilt or reordered while loaders are running, an id can point at a different
            // section than the one it was started for.
            String section = sectionTitles.get(id);
            if (section.equalsIgnoreCase("primary_actions") || section.equalsIgnoreCase("secondary_actions")) {
                return DBQueriesProvider.getFirstRowQueryForEntity(getActivity(), entityAliases, EntityColumns.UUID, uuid, true).toCursorLoader(getActivity());
            }
            else if (section.equalsIgnoreCase("contact_details")) {
                String subquery = ContactDetailUtils.getContactDetailsSubQuery(getEntity());
                return DBQueriesProvider.getContactDetailDBQueryForEntity(uuid, entityAliases, subquery).toCursorLoader(getActivity());
            }
            else if (section.equalsIgnoreCase("social_networks")) {
                String subquery = ContactDetailUtils.getSocialNetworksSubQuery(getEntity());
                return DBQueriesProvider.getContactDetailDBQueryForEntity(uuid, entityAliases, subquery).toCursorLoader(getActivity());
            }
            else if (section.equalsIgnoreCase("address")) {
                String subquery = ContactDetailUtils.getAddressSubQuery();
                return DBQueriesProvider.getContactDetailDBQueryForEntity(uuid, entityAliases, subquery).toCursorLoader(getActivity());
            }
            else {

                ListQueryProvider queryProvider = DetailViewSectionQueryFactory.getSectionQueryProvider(getActivity(), section, meglink);
                return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, null, null).toCursorLoader(getActivity());
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Meglink, uuid and entity are read back from the arguments on every view creation, so
            // they survive recreation. getInstance stores the entity as its enum name, which
            // resolveToDatabaseEntity turns back into an alias.
            meglink = getArguments().getParcelable("BUNDLE_MEGLINK");
            uuid = getArguments().getString("BUNDLE_UUID");
            entityAliases =
                    DatabaseEntityHelper.resolveToDatabaseEntity(getArguments().getString("BUNDLE_ALIAS"));
            setEntity(entityAliases);
        }

        int contentToInflate = R.layout.detail_view_fragment;

        if (isAttendeeEntity(entityAliases) || isScanEntity(entityAliases)) {
            contentToInflate = R.layout.nn_detail_view_layout;
        }

        // Check whether the layout was already inflated
        // If it was, we will reuse the view maintained in a member variable
        if (rootView == null) {
            // The root view, adapter and list are kept across view re-creation. Only sectionTitles
            // and actionListenerManager are rebuilt each time.
            rootView = View.inflate(getActivity(), contentToInflate, null);
        }

        actionListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), entityAliases, uuid);
        // Get section titles for the current entity/uuid pair
        sectionTitles = getDetailViewSectionTitlesList(getActivity(), entityAliases, uuid);
        // Must follow the section title lookup and come before any loader uses the list.
        insertRelatedSessionTitles();

        // Set the expandable list adapter
        if (detailViewAdapter == null) {
            detailViewAdapter = new DetailViewAdapter(getActivity());
            detailViewAdapter.setOnClickListenersManager(actionListenerManager);
        }

        if (isScanEntity(entityAliases)) {
            scan = ScansQueries.getInstance(getActivity()).getScanFromUuid(uuid);
            detailViewAdapter.setScan (uuid);
        }

        if (listView == null) {
            listView = rootView.findViewById(R.id.detail_view_list);
            listView.setCacheColorHint(0);

            listView.setDetailViewAdapter(detailViewAdapter);
            listView.setFastScrollEnabled(true);
            listView.setOnChildClickListener(this);
            listView.setOnGroupClickListener(this);
            listView.setItemsCanFocus(false);
            listView.setFloatingGroupEnabled(false);
            listView.setGroupIndicator(null);
            View footerView = getListFooterView();
            if (footerView != null) {
                listView.addFooterView(footerView, null, false);
            }
            setListView(listView);
            // The main loader is started only when the list is first set up. Attendees and scans
            // load through restartSectionLoaders, which the delayed updateFragment from onResume
            // calls.
            if (!isAttendeeEntity(entityAliases) && !isScanEntity(entityAliases)) {
                getLoaderManager().restartLoader(mainLoaderId, null, this);
            }
        }

        return rootView;
    }

    @Override
    public void onMeetingRequest(Attendee attendee) {
        showMeetingConfirmationDialog();
    }

    @Override
    public void onOptInOutRequest(Attendee attendee, boolean optOut) {
        pendingOptOut = optOut;
        sendAttendeeDetailsUpdateToServer(attendee, null, false, true);
        updateAdapters();
    }

    @Override
    public void onPause () {
        super.onPause();

        // The floating menu is reset and hidden only when the host is a BaseActivity that has one.
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }

        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return;
        }

        floatingActionsMenu.reset();
        configureFloatingMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        switch (requestCode) {
            // Each request code resumes the action that was waiting on the permission: 123
            // add-to-contacts, 456 add-to-calendar (987, the scanner, is started by MainActivity).
            // An empty grantResults, as from a cancelled request, does nothing. The codes must
            // match the ones used when the permission was asked for.
            case AndroidPermissionsUtils.Constants.REQUEST_CODE_ASK_WRITE_CONTACTS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (actionListenerManager != null) {
                        actionListenerManager.onAddToContactsClickListener();
                    }
                }
                break;
            case AndroidPermissionsUtils.Constants.REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (actionListenerManager != null) {
                        actionListenerManager.onAddToCalendarClickListener(entityAliases);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean isLoggedAttendee = isAttendeeEntity(entityAliases) && NetworkingManager.getInstance(getActivity()).isLoggedAttendee(uuid);
        // If we are opening my profile by deeplink, and the logged attendee exists we can display the drawer
        if (isLoggedAttendee || (NetworkingManager.getInstance(getActivity()).isAttendeeLogged() && meglink.getLink().contains("my_profile"))) {
            isDrawerIndicatorVisible = true;
        }

        // Set the title of the screen
        setTitle(this.title);
        getActivity().setTitle(this.title);
        if (isScanEntity(entityAliases)) {
            getActivity().setTitle(LocalizationManager.getString("menu_section_networking_scans"));
        }

        // Update connection state
        NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
        // Any state other than Offline counts as connected here.
        isConnected = state != NetworkState.Offline;
        configureDrawerIndicatorVisibility(isDrawerIndicatorVisible);

        configureFloatingMenu();
        configureLastSyncView();

        // Update the fragment with a small delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The reload is posted to the main looper 300 ms later, not run inside onResume.
        handler.postDelayed(this::updateFragment, 300);
    }

    public final void requestScanDetails() {
        if (isLoading) {
            return;
        }

        setLoading(true);

        String etag = scan != null ? scan.getEtag() : null;
        // Create a detail request to get the scan details
        ScanDetailsRequest request =
                ScanDetailsRequest.newRequest(getActivity(), uuid, etag, object -> onScanDetailsSuccess(object), error -> onScanDetailsError(error));
        // Put the request into the queue
        // Network errors are automatically handled by the NetworkingBaseFragment
        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    /**
     * Displays an error message based on the specified network response.
     * @param networkResponse The error received after the meeting request
     */
    public final void showMeetingRequestErrorDialog (final NetworkResponse networkResponse) {
        if (networkResponse == null) {
            return;
        }

        int statusCode = networkResponse.statusCode;
        // A 422 response shows either the pending-meeting dialog or the no-slot dialog, depending
        // on whether a meeting with this attendee is already stored locally. Only the pending case
        // offers a button to open that meeting.
        if (statusCode == 422) {
            // Check whether there is already a pending meeting with this attendee
            // to pick the message shown to the user
            String meetingUuid = MeetingQueries.getInstance(getActivity()).getMeetingUuidFromAttendeeUuid(uuid);
            String key = meetingUuid != null
                        ? "meeting_already_pending"
                        : "meeting_no_slot_available";
            final boolean showMeetingPending = meetingUuid != null;
            // The message key is derived from the title key, for example "meeting_already_pending"
            // becomes "meeting_already_pending_description".
            String title = LocalizationManager.getString(key);
            String messageKey = key+"_description";
            String name = attendee.getAttendeeFullName();
            String message = String.format(LocalizationManager.getString(messageKey), name);

            if (getActivity() != null) {
                AlertDialog.Builder builder =  new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(LocalizationManager.getString("ok"), null);
                if (showMeetingPending) {
                    // If there is a meeting, add a button to for the user to view the meeting
                    builder.setPositiveButton(LocalizationManager.getString("view"),
                            (dialog1, which) -> openExistingMeeting(meetingUuid, dialog1, which));
                }

                final AlertDialog dialog = builder.create();
                if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
                    dialog.show();
                    if (dialog.findViewById(android.R.id.message) != null) {
                        ((TextView)dialog.findViewById(android.R.id.message)).setMaxLines(6);
                    }
                }
            }
        }
        else if (statusCode == 401 || statusCode == 403) {
            // Do nothing
            // Request was handled by the base fragment
        }
        else {
            showMeetingRequestFailed();
        }
    }

    /**
     * Checks the current entity to see whether it has any values for the specified key.
     * @param entityKey The entity key that holds the text
     * @return True if the entity has a value for the key, false otherwise
     */
    public final boolean hasEntityColumnValue (String entityKey) {
        String[] projection = {EntityColumns._ID};
        // Escape quotes so the uuid cannot alter the query
        String escapedUuid = uuid != null ? uuid.replace("'", "''") : null;
        // Single quotes in uuid are doubled so the value stays inside the SQL string literal; for
        // example a'b becomes 'a''b'. A null uuid turns into the text 'null'. entityAliases and
        // entityKey are inserted as they are. The last clause uses SQLite's IS NOT against the
        // empty string, so a blank value counts as no value.
        String selection = EntityColumns.UUID + " = '" + escapedUuid + "'" +
                " and " + entityAliases + "." + entityKey + " is not null" +
                " and " + entityAliases + "." + entityKey + " is not ''";

        Cursor cursor = DBQueriesProvider.getQueryForEntity(getActivity(), entityAliases, projection, selection, null).toCursor(getActivity());

        if (cursor == null) {
            return false;
        }

        // The cursor is closed on both the found and the not-found path. A null cursor from the
        // query counts as no value.
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    @Override
    public void setDrawerIndicatorVisible (boolean isDrawerIndicatorVisible) {
        this.isDrawerIndicatorVisible = isDrawerIndicatorVisible;
    }

    /**
     * On the logged attendee's own profile, the localized "my profile" text replaces the passed
     * title.
     */
    @Override
    public void setTitle(String title) {
        // if its my profile do not show initials, show My profile
        this.title = NetworkingManager.getInstance(getActivity()).isLoggedAttendee(uuid)
                            ? LocalizationManager.getString("menu_section_networking_my_profile")
                            : MeglinkUtils.getTitleForEntity(entityAliases, title);
    }

    /**
     * Updates the list adapters to reflect data changes.
     */
    public void updateAdapters () {
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList((detailViewAdapter)));
    }

    @Override
    public void updateFragment () {
        try {
            Activity activity = getActivity();
            // If the meglink is no longer accessible, the fragment takes itself out of the sub
            // container and off the back stack, but only where a DetailViewFragment is what sits
            // there. Exceptions are only logged.
            if (MeglinkUtils.isMeglinkAccessible(activity, meglink)) {
                restartSectionLoaders();
            }
            else {
                // Remove the fragment if the detail shown in this fragment is not any more accessible
                if (activity.getFragmentManager().findFragmentById(R.id.sub_fragment_container) instanceof DetailViewFragment) {
                    FragmentUtils.removeSubContainerAndUpdateViews(getActivity());
                }

                if (FragmentUtils.getLastFragmentFromStack(getActivity()) instanceof DetailViewFragment) {
                    FragmentUtils.removeLastFragmentFromStack(getActivity());
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader == null) {
            return;
        }

        // Current loaderID
        int id = loader.getId();
        // A null or empty cursor skips all binding. The adapters are still refreshed, and the
        // attendee or scan details request is still sent.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

            if (isAttendeeEntity(entityAliases)) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                this.attendee = Attendee.attendeeFromCursor(cursor);
                if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(this.attendee)) {
                    configureDrawerIndicatorVisibility(true);
                }

                // Each section is added at its own index in sectionTitles. addSection returns the
                // index it was given, and the +1 moves to the next one. A section that adds
                // nothing (for example "note" on the user's own profile) still uses up its index,
                // so group positions stay in step with loader ids.
                int position = 0;
                bindContentValues(cursor);
                bindContactDetail(cursor);
                actionListenerManager.setEntity(this.attendee);
                configureFloatingMenu();
                for (String section : sectionTitles) {
                    position = addSection(cursor, section, position);
                    position += 1;
                }
            }
            else if (isScanEntity(entityAliases)) {
                if (!cursor.moveToFirst()) {
                    return;
                }

                int position = 0;
                bindContentValues(cursor);
                bindContactDetail(cursor);
                scan = ScansQueries.getInstance(getActivity()).getScanFromUuid(uuid);
                actionListenerManager.setEntity(scan);
                configureFloatingMenu();
                for (String section : sectionTitles) {
                    position = addSection(cursor, section, position);
                    position += 1;
                }
            }
            else if (id == mainLoaderId) {
                if (cursor.moveToFirst()) {
                    bindContentValues(cursor);
                    bindContactDetail(cursor);
                    configureFloatingMenu();
                }
            }
            else {
                // Get the section by loaderID
                String section = sectionTitles.get(id);
                // On this path each non-attendee, non-scan section arrives from its own loader and
                // is placed at the index equal to the loader id. Failures are only logged, so one
                // bad section does not stop the others.
                try {
                    addSection(cursor, section, id);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Runs after every loader finishes, so attendee and scan details are requested on each
        // reload. The isLoading guard in the request methods drops any call made while one is
        // still in flight.
        updateAdapters();
        expandAllGroups();

        if (isAttendeeEntity(entityAliases)) {
            requestAttendeeDetails();
        }
        if (isScanEntity(entityAliases)) {
            requestScanDetails();
        }
    }

    /**
     * Returning true consumes the click, so groups cannot be collapsed and stay as expandAllGroups
     * left them.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Do nothing and disable the default behavior
        return true;
    }
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {}
}
