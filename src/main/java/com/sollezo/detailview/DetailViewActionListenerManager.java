/*
 * Handles the actions offered on one item's detail screen: taps on contact rows and related lists,
 * sharing, adding to the calendar or contacts, notes, favorites, survey links, map locations and
 * recurring-session siblings. The host builds it with a context that the navigation and dialog
 * methods cast to Activity, plus the entity alias and uuid. It then feeds in the loaded row
 * through setContentValues, setContactDetails and setEntity, and many actions return early until
 * the row has been set. Navigation builds a Meglink and passes it to FragmentLauncher, usually
 * after logging an analytics event. Most outgoing links get the inverse of the fullScreen flag.
 */
package com.sollezo.detailview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewItemClickListenerImpl;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.scan.database.Scan;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DetailViewActionListenerManager {

    /**
     * Cast to Activity by every navigation and dialog path, so it must be an Activity whenever
     * those run.
     */
    public Context context;
    /**
     * Loaded row of the shown item; null until setContentValues is called, and the row-dependent
     * actions return early while it is null.
     */
    public ContentValues contentValues;
    /**
     * Contact data read by booth and person export and by onAddToContacts.
     */
    public ContactDetail contactDetail;
    /**
     * Typed model object; exportAttendeesData casts it to Attendee and exportScanData to Scan, so
     * it must match the alias being exported.
     */
    public Object entity;
    public DatabaseEntityHelper.DatabaseEntityAliases aliases;
    /**
     * Identifies the shown item for logging, favorites, notes and sharing;
     * onRecurringSessionClickListener overwrites it with the row's UUID column.
     */
    public String uuid;
    /**
     * Presentation mode of the current screen; most outgoing meglinks are given the opposite
     * value.
     */
    public boolean fullScreen;

    public DetailViewActionListenerManager(@NonNull Context context, boolean fullScreen, DatabaseEntityHelper.DatabaseEntityAliases aliases, String uuid) {
        this.context = context;
        this.aliases = aliases;
        this.uuid = uuid;
        this.fullScreen = fullScreen;
    }

    private void onSessionDialogItemClick(@Nullable ArrayAdapter<ContentValues> adapter, DialogInterface dialog, int which) {
        if (adapter == null) {
            return;
        }

        ContentValues item = adapter.getItem(which);

        if (item == null) {
            return;
        }

        String sessionUuid = item.getAsString(EntityColumns.UUID);

        if (sessionUuid == null) {
            return;
        }

        Meglink meglink = new Meglink("meglink://sessions/" + sessionUuid);
        meglink.setShowAsFullScreen(false);

        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    /**
     * Handles a pick from the chooser built by showBoothLocationChoices. The adapter positions the
     * cursor on row which, and the ANNOTATION and LOCATION columns are read from it by name. The
     * map then opens as a BOOTH_LOCATION collection.
     */
    private void onLocationDialogItemClick(CustomSimpleCursorAdapter adapter, DialogInterface dialog, int which) {
        Cursor item = (Cursor) adapter.getItem(which);

        String uuid = item.getString(item.getColumnIndex(EntityColumns.ANNOTATION));
        String map_location = item.getString(item.getColumnIndex(EntityColumns.LOCATION));

        Meglink meglink = new Meglink("meglink://maps/collection");
        meglink.setShowAsFullScreen(!fullScreen);

        MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, uuid, map_location);
    }

    /**
     * Acts on a tapped ContactDetailAdapter row according to its type. Web and social types open
     * the value as an in-app meglink, email opens a send intent, phone dials only when a value
     * exists, and address opens a geo query. Every branch logs with this screen's detail-view link
     * as the label. Types not listed in the switch do nothing.
     */
    public final void onContactDetailClick(MegCursorAdapter listViewAdapter, int i) {
        ContactDetailAdapter.ContactDetailItem contactDetailItem = (ContactDetailAdapter.ContactDetailItem) listViewAdapter.getItem(i);
        // Used as the analytics label, so every logged action is tied to this item's detail
        // screen.
        String linkToDetailView = MeglinkUtils.getDetailViewMeglink(aliases, uuid);

        Meglink meglink = new Meglink(contactDetailItem.value);

        switch (contactDetailItem.type) {
            case WEBSITE:
            case FACEBOOK:
                LoggingUtils.logEvent(context, null, "navigation", "visit_website", linkToDetailView);
                meglink.setShowAsFullScreen(!fullScreen);
                FragmentLauncher.handleMeglink((Activity) context, meglink);
                break;
            case EMAIL:
                LoggingUtils.logEvent(context, null, "export", "send_email", linkToDetailView);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactDetailItem.value});

                // Records the alias and uuid of this item in the event preferences before the
                // email activity starts for result with request code 0.
                EventsManager.getEventSharedPreferences(context).edit().putString("alias", aliases.name()).putString("uuid", uuid).apply();
                ((Activity) context).startActivityForResult(emailIntent, 0);
                break;
            case PHONE:
                if (contactDetailItem.value != null) {
                    LoggingUtils.logEvent(context, null, "export", "phone_call", linkToDetailView);
                    ShareUtils.callPhone(context, contactDetailItem.value);
                }
                break;
            case ADDRESS:
                try {
                    LoggingUtils.logEvent(context, null, "navigation", "view_address", linkToDetailView);
                    // The address text is appended raw to a geo: URI with 0,0 coordinates, so the
                    // receiving app searches by text; for example "Main St 1" becomes
                    // geo:0,0?q=Main St 1. The catch block also covers the case where starting the
                    // activity fails.
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + contactDetailItem.value));
                    ((Activity) context).startActivityForResult(geoIntent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TWITTER:
            case LINKEDIN:
            case XING:
            case YOUTUBE:
            case INSTAGRAM:
                // These social networks are handled exactly like WEBSITE and FACEBOOK.
                LoggingUtils.logEvent(context, null, "navigation", "visit_website", linkToDetailView);

                meglink.setShowAsFullScreen(!fullScreen);
                FragmentLauncher.handleMeglink((Activity) context, meglink);
                break;
        }
    }

    /**
     * Wraps the adapter in a themed list dialog, and tapping row which opens that sibling through
     * onSessionDialogItemClick. The dialog is only created here; the caller decides when to show
     * it.
     */
    @NonNull
    public final AlertDialog buildRecurringDialog(@NonNull ArrayAdapter<ContentValues> adapter) {
        final ArrayAdapter<ContentValues> adapterArrayListener = adapter;
        return new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setAdapter(adapterArrayListener,
                        (dialog, which) -> onSessionDialogItemClick(adapterArrayListener, dialog, which))
                .create();
    }

    @NonNull
    public final ArrayAdapter<ContentValues> createRecurringAdapter(@NonNull List<ContentValues> contentValuesList) {
        // Each row replaces the text ArrayAdapter would derive from ContentValues.toString(). It
        // shows the session start as "<weekday and medium date> - <time>". A null item keeps the
        // default view.
        return new ArrayAdapter<ContentValues>(context, R.layout.km_simple_list_item, R.id.text_view, contentValuesList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ContentValues contentValues = getItem(position);
                if (contentValues == null) {
                    return view;
                }

                // Passed unchanged to both formatters; onRecurringSessionClickListener treats this
                // same column as milliseconds.
                long start_time_epoch = contentValues.getAsLong(EntityColumns.START_TIME_EPOCH);

                String formattedDate = DateTimeUtils.getWeekdayAndMediumFormattedDate(context, start_time_epoch);
                String formattedTime = DateTimeUtils.getFormattedTime(context, start_time_epoch);

                String finalFormattedDate = formattedDate + " - " + formattedTime;

                TextView textView = view.findViewById(R.id.text_view);
                textView.setText(finalFormattedDate);

                return view;
            }
        };
    }

    /**
     * Copies every row into its own ContentValues, starting at the first row whatever the cursor's
     * current position. The do-while reads a row before checking for one, so the cursor must hold
     * at least one row; onRecurringSessionClickListener checks the count before calling.
     */
    @NonNull
    public final List<ContentValues> cursorToContentValuesList(@NonNull Cursor cursor) {
        List<ContentValues> contentValuesList = new ArrayList<>();
        cursor.moveToFirst();
        do {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            contentValuesList.add(contentValues);
        } while (cursor.moveToNext());
        return contentValuesList;
    }

    /**
     * Returns null while the row or the typed entity is missing; otherwise the entity is cast to
     * Attendee.
     */
    @Nullable
    public final String exportAttendeesData() {
        if (contentValues == null || entity == null) {
            return null;
        }

        return ShareUtils.getAttendeesExportData((Attendee) entity);
    }

    /**
     * Returns null until the row is loaded; the booth text is built from the row together with
     * contactDetail.
     */
    @Nullable
    public final String exportBoothData() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getBoothExportData(context, contentValues, contactDetail, 0);
    }

    @Nullable
    public final String exportEventNewsData() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getEventNewsExportData(context, contentValues);
    }

    /**
     * Returns null until the row is loaded; person text combines the row with contactDetail.
     */
    @Nullable
    public final String exportPersonData() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getPersonExportData(contentValues, contactDetail, 0);
    }

    @Nullable
    public final String exportProductData() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getProductExportData(context, contentValues, 0);
    }

    /**
     * Returns null while the row or the typed entity is missing; otherwise the entity is cast to
     * Scan.
     */
    @Nullable
    public final String exportScanData() {
        if (contentValues == null || entity == null) {
            return null;
        }

        return ShareUtils.getScanExportData((Scan) entity);
    }

    /**
     * Also supplies the notes of a session calendar entry in onAddToCalendarClickListener.
     */
    @Nullable
    public final String exportSessionData() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getSessionExportData(context, contentValues, 0);
    }

    /**
     * Adds the shown item to the device calendar. The aliases argument, not the field, drives both
     * the log label and the switch. It returns early on a null alias, a missing row or a missing
     * write-calendar permission.
     */
    public void onAddToCalendarClickListener(DatabaseEntityHelper.DatabaseEntityAliases aliases) {
        if (aliases == null) {
            return;
        }

        if (contentValues == null) {
            return;
        }

        // Without the permission it is asked for; DetailViewFragment resumes here once it is granted.
        if (!AndroidPermissionsUtils.isWriteCalendarPermissionGranted(context)) {
            return;
        }

        String linkToDetailView = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "add_to_calendar", linkToDetailView);

        String title = contentValues.getAsString(EntityColumns.TITLE);

        String startTimeString = null;
        String endTimeString = null;
        Calendar startTime = null;
        Calendar endTime = null;
        String location = null;
        String notes = null;

        // Sessions supply start, end, the ROW_BOTTOM column as location, and the session share
        // text as notes. Booths supply only the booth text as notes, and any other alias passes
        // just the title, with every other value null.
        switch (aliases) {
            case SESSION:
                startTimeString = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
                endTimeString = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
                // Both SESSION epoch columns are read as strings and parsed with the database time
                // parser.
                startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeString);
                endTime = DateTimeUtils.parseDatabaseTimeToCalendar(endTimeString);
                location = contentValues.getAsString(EntityColumns.ROW_BOTTOM);
                notes = exportSessionData();
                break;
            case BOOTH:
                notes = exportBoothData();
                break;
        }

        DateTimeUtils.addToCalendar(context, startTime, endTime, title, location, notes);
    }

    /**
     * Needs both contact data and the write-contacts permission before it logs and exports to the
     * address book.
     */
    public void onAddToContactsClickListener() {
        if (contactDetail == null) {
            return;
        }

        if (!AndroidPermissionsUtils.isWriteContactsPermissionGranted(context)) {
            return;
        }

        String linkToDetailView = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "add_to_contacts", linkToDetailView);

        ShareUtils.exportToAddressBook(context, contactDetail);
    }

    /**
     * Resolves the uuid to show on the map from the first cursor row. A booth uses its own uuid, a
     * product uses its BOOTH column, and a session uses its LOCATION column. If the column is
     * absent, the item's own uuid is used. The resolved value stays local, so that the later
     * actions (favorite, share, calendar, contacts) keep acting on the item itself.
     */
    public void onAnnotationClickListener(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases aliases) {
        if (aliases == null) {
            return;
        }

        if (cursor == null) {
            return;
        }

        // Only the first row is consulted. The local uuid starts as the item's own uuid, so a
        // missing BOOTH or LOCATION column falls back to it.
        cursor.moveToFirst();
        String uuid = this.uuid;

        if (DatabaseUtils.isBoothEntity(aliases) || DatabaseUtils.isProductEntity(aliases)) {
            if (DatabaseUtils.isBoothEntity(aliases)) {
                uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            } else if (DatabaseUtils.isProductEntity(aliases)) {
                int indexBooth = cursor.getColumnIndex(EntityColumns.BOOTH);
                if (indexBooth != -1) {
                    uuid = cursor.getString(indexBooth);
                }
            }

            // The value is null only when the chosen cursor column itself holds null, and in that
            // case no map opens.
            if (uuid != null) {
                showBoothLocation(uuid);
            }
        } else if (DatabaseUtils.isSessionEntity(aliases)) {
            int indexLocation = cursor.getColumnIndex(EntityColumns.LOCATION);
            if (indexLocation != -1) {
                uuid = cursor.getString(indexLocation);
            }

            if (uuid != null) {
                showSessionLocation(uuid);
            }
        } else if (DatabaseUtils.isLocationEntity(aliases)) {
            // Location entities ignore the cursor and read their annotation from contentValues
            // instead.
            showAnnotationLocation();
        }
    }

    /**
     * Needs only the alias and uuid, so it works before any row has been loaded.
     */
    public void onFavoritesClickListener() {
        FavoritesManager.handleOnClickFavorite(context, aliases, uuid);
    }

    /**
     * Routes a tap in a related-items list. It returns false when the context, adapter, row cursor
     * or list entity is missing, or the cursor is closed, and true once the tap has been
     * dispatched. Contact rows are checked before any cursor access because ContactDetailAdapter
     * items are ContactDetailItem objects, not Cursors.
     */
    public boolean onListChildClickListener(MegCursorAdapter listViewAdapter, int itemPosition) {
        if (context == null) {
            return false;
        }

        if (listViewAdapter == null) {
            return false;
        }

        Activity activity = (Activity) context;

        DatabaseEntityHelper.DatabaseEntityAliases dbEntity = listViewAdapter.getEntity();
        ListQueryProvider listQueryProvider = listViewAdapter.getQueryProvider();

        if (listViewAdapter instanceof ContactDetailAdapter) {
            onContactDetailClick(listViewAdapter, itemPosition);
            return true;
        }

        Cursor cursor = (Cursor) listViewAdapter.getItem(itemPosition);

        if (cursor == null) {
            return false;
        }

        if (cursor.isClosed()) {
            return false;
        }

        if (dbEntity == null) {
            return false;
        }

        // Every other list must expose a UUID column. This local uuid names the tapped row, not
        // the shown item.
        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

        switch (dbEntity) {
            case DOCUMENT:
                Meglink genericMeglink = new Meglink("null");
                // The download is keyed by the row uuid, which is set on the meglink and also
                // passed separately.
                genericMeglink.setUuid(uuid);
                DocumentUtils.downloadDocumentFromUuid(activity, fullScreen, genericMeglink, uuid, null);
                break;
            case EVENT_NEWS_ENCLOSURES:
                // An enclosure row points back to its news item. That news uuid labels the log
                // event and is passed along with the PDF URL.
                String newsEventUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID));
                String linkToDetailNews = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS, newsEventUuid);
                LoggingUtils.logEvent(activity, null, "navigation", "switch_to_screen", linkToDetailNews);

                String pdfUrl = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
                FileUtils.downloadPdfFile(activity, fullScreen, pdfUrl, newsEventUuid);
                break;
            case BOOTH_LOCATION:
            case SESSION_LOCATION:
                // The row's ANNOTATION value goes to the map together with the row uuid and the
                // list's own location alias.
                String map_location = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));

                Meglink meglink = new Meglink("meglink://maps/collection");
                meglink.setShowAsFullScreen(!fullScreen);
                MapUtils.showInMap(activity, meglink, dbEntity, uuid, map_location);
                break;
            case BRAND:
                ListViewItemClickListenerImpl.handleBrandsListClickListener(activity, uuid, fullScreen);
                break;
            default:
                // Any other entity opens the tapped row's detail view. The bundle carries an
                // entity title, the meglink and this list's query provider under fixed keys.
                Meglink detailViewMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(dbEntity, uuid));
                detailViewMeglink.setShowAsFullScreen(!fullScreen);

                Bundle dataBundle = new Bundle();
                dataBundle.putString("TITLE_BUNDLE", MeglinkUtils.getTitleForEntity(dbEntity, ""));
                dataBundle.putParcelable("MEGLINK_BUNDLE", detailViewMeglink);
                dataBundle.putParcelable("QUERY_PROVIDER_BUNDLE", listQueryProvider);
                FragmentLauncher.handleMeglink(activity, dataBundle);
                break;
        }

        return true;
    }

    /**
     * Opens the row's LINK column. When no row is loaded, the meglink is built from a null link.
     */
    public void onNewsEventLinkClickListener() {
        String link = null;
        if (contentValues != null) {
            link = contentValues.getAsString(EntityColumns.LINK);
        }

        Meglink meglink = new Meglink(link);
        meglink.setShowAsFullScreen(!fullScreen);
        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    /**
     * Opens the note screen for the shown item, taking the uuid from the row rather than the
     * field. Attendee rows are read under the key "UUID" and scan rows under "uuid". ContentValues
     * keys are case-sensitive, so the exact spelling decides which entry is found.
     */
    public void onNotesClickListener() {
        if (contentValues == null) {
            return;
        }

        String uuid = contentValues.getAsString(EntityColumns.UUID);
        if (aliases.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name())) {
            uuid = contentValues.getAsString("UUID");
        } else if (aliases.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name())) {
            uuid = contentValues.getAsString("uuid");
        }

        onNotesClickListener(uuid);
    }

    /**
     * Shows other occurrences of a recurring session in a dialog. It overwrites the uuid field
     * with the row's UUID, then returns if the start time is empty.
     */
    public void onRecurringSessionClickListener() {
        if (contentValues == null) {
            return;
        }

        uuid = contentValues.getAsString(EntityColumns.UUID);

        if (TextUtils.isEmpty(contentValues.getAsString(EntityColumns.START_TIME_EPOCH))) {
            return;
        }

        long startTimeEpochMillis = contentValues.getAsLong(EntityColumns.START_TIME_EPOCH);
        // The column holds milliseconds, and the sibling queries take whole seconds as a string;
        // for example 1234567890 ms becomes "1234567".
        String start_time_epoch = String.valueOf(startTimeEpochMillis / 1000L);
        String recurring_token = contentValues.getAsString(EntityColumns.RECURRING_SESSION);

        // Both queries use the same uuid, recurring token and start seconds: the first asks for
        // siblings at a different time, the second for siblings on a different day.
        Cursor cursorSameDay = DBQueriesProvider.getSessionRecurringSiblingsDifferentTime(uuid, recurring_token, start_time_epoch).toCursor(context);
        Cursor cursorSameTime = DBQueriesProvider.getSessionRecurringSiblingsDifferentDay(uuid, recurring_token, start_time_epoch).toCursor(context);

        List<ContentValues> contentValuesList = new ArrayList<>();

        // A cursor contributes rows only when it holds more than one. Each cursor is closed right
        // after copying because the list keeps its own ContentValues copies.
        if (cursorSameDay != null && cursorSameDay.getCount() > 1) {
            contentValuesList.addAll(cursorToContentValuesList(cursorSameDay));
        }
        if (cursorSameDay != null) {
            cursorSameDay.close();
        }

        if (cursorSameTime != null && cursorSameTime.getCount() > 1) {
            contentValuesList.addAll(cursorToContentValuesList(cursorSameTime));
        }
        if (cursorSameTime != null) {
            cursorSameTime.close();
        }

        ArrayAdapter<ContentValues> adapter = createRecurringAdapter(contentValuesList);
        AlertDialog recurringSessionDialog = buildRecurringDialog(adapter);
        if (recurringSessionDialog != null) {
            // If neither query returned more than one row, the list is empty and an empty dialog
            // is shown. Showing is skipped while the activity is finishing.
            if (!recurringSessionDialog.isShowing() && context != null && !((Activity) context).isFinishing()) {
                recurringSessionDialog.show();
            }
        }
    }

    /**
     * Builds and sends the share text. An export helper is chosen by alias, and unlisted aliases
     * start from an empty string. Each later addition needs non-empty text, so an empty body stays
     * empty and only the subject carries content. The header, note, documents and footer are
     * joined with blank lines in that order.
     */
    public void onShareClickListener() {
        String linkToDetailView = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "share_info", linkToDetailView);

        String entryText = null;

        switch (aliases) {
            case SESSION:
                entryText = exportSessionData();
                break;
            case PRODUCT:
                entryText = exportProductData();
                break;
            case PERSON:
            case SPEAKER:
                entryText = exportPersonData();
                break;
            case ATTENDEES:
                entryText = exportAttendeesData();
                break;
            case SCAN:
                entryText = exportScanData();
                break;
            case BOOTH:
                entryText = exportBoothData();
                break;
            case EVENT_NEWS:
                entryText = exportEventNewsData();
                break;
            default:
                entryText = "";
                break;
        }

        //Attaching Event name to the share text
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null && !TextUtils.isEmpty(entryText)) {
            String title = currentEvent.getEventTitle();

            String finalEntryText = entryText;
            // The header format receives the event title, and the exported text follows after a
            // blank line.
            entryText = String.format(LocalizationManager.getString("share_email_body_header"), title).concat("\n\n").concat(finalEntryText);
        }

        //Attaching note to the share text
        String note = ShareUtils.getNoteShareText(context, uuid);
        if (!TextUtils.isEmpty(entryText) && !TextUtils.isEmpty(note)) {
            String noteEntry = LocalizationManager.getString("note").concat(":").concat("\n").concat(note);
            entryText = entryText.concat("\n\n").concat(noteEntry);
        }

        //Attaching documents to the share text
        String documents = null;
        if (contentValues != null) {
            documents = contentValues.getAsString(EntityColumns.DOCUMENTS);
        }

        // The DOCUMENTS column stays null when no row is loaded, and the helper receives that
        // null.
        String documentText = ShareUtils.getDocumentsShareText(context, documents);
        if (!TextUtils.isEmpty(entryText) && !TextUtils.isEmpty(documentText)) {
            entryText = entryText.concat("\n\n").concat(documentText);
        }

        //Attaching app name and app URL to the share text
        String appTitle = MainUtils.getAppTitle();
        // The footer format receives the app title and its download URL.
        String appDownload = String.format(LocalizationManager.getString("share_email_body_footer"),
                appTitle,
                Utils.getAppDownloadUrl(context));

        if (!TextUtils.isEmpty(entryText) && !TextUtils.isEmpty(appDownload)) {
            entryText = entryText.concat("\n\n").concat(appDownload);
        }

        // The subject carries the app title even when the body is empty.
        String subject = String.format(LocalizationManager.getString("share_email_subject"), appTitle);
        ShareUtils.share(context, entryText, subject);
    }

    /**
     * Opens one of four interaction links from the row, chosen by type. "survey" is matched
     * case-sensitively and the other three ignoring case. An unknown type or an absent link ends
     * without logging. The link opens without a full-screen setting.
     */
    public void onSurveyListener(String type) {
        if (contentValues == null) {
            return;
        }

        String eventName = null;
        String link = null;

        if (type.equals("survey")) {
            eventName = "open_survey_link";
            link = contentValues.getAsString(EntityColumns.SURVEY_LINK);
        } else if (type.equalsIgnoreCase("voting")) {
            eventName = "open_voting_link";
            link = contentValues.getAsString(EntityColumns.VOTING_LINK);
        } else if (type.equalsIgnoreCase("question")) {
            eventName = "open_question_link";
            link = contentValues.getAsString(EntityColumns.QUESTION_LINK);
        } else if (type.equalsIgnoreCase("rating")) {
            eventName = "open_rating_link";
            link = contentValues.getAsString(EntityColumns.RATING_LINK);
        }

        if (link == null) {
            return;
        }

        LoggingUtils.logEvent(context, null, "navigation", eventName, link);

        Meglink meglink = new Meglink(link);
        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    /**
     * Applies only to SESSION_LOCATION and LOCATION aliases with a loaded row. The row's
     * ANNOTATION is looked up by UUID to get its MAP_LOCATION. An empty annotation skips the query
     * and passes a null map location.
     */
    public final void showAnnotationLocation() {
        switch (aliases) {
            case SESSION_LOCATION:
            case LOCATION:
                if (contentValues != null) {
                    String annotation = contentValues.getAsString(EntityColumns.ANNOTATION);

                    ContentValues locationContentValues = null;
                    if (!TextUtils.isEmpty(annotation)) {
                        locationContentValues = DBQueriesProvider.getAnnotationQuery(annotation, EntityColumns.UUID, false)
                                .toContentValues(context);
                    }

                    String map_location = null;
                    if (locationContentValues != null) {
                        map_location = locationContentValues.getAsString(EntityColumns.MAP_LOCATION);
                    }

                    Meglink meglink = new Meglink("meglink://maps/collection");
                    meglink.setShowAsFullScreen(!fullScreen);
                    // Unlike the list path, the map location comes before the annotation here.
                    MapUtils.showInMap((Activity) context, meglink, aliases, map_location, annotation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts this booth's locations. More than one opens a chooser, exactly one opens the map with
     * its LOCATION and ANNOTATION, and none does nothing. The cursor is closed in every case,
     * because the chooser runs its own query.
     */
    public final void showBoothLocation(String uuid) {
        Cursor boothLocationsCursor = DBQueriesProvider.getBoothLocationQuery(context, uuid, EntityColumns.BOOTH, null)
                .toCursor(context);

        int boothLocationCount = boothLocationsCursor.getCount();
        if (boothLocationCount > 1) {
            showBoothLocationChoices(uuid);
        } else if (boothLocationCount == 1) {
            boothLocationsCursor.moveToFirst();

            ContentValues boothLocations = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(boothLocationsCursor, boothLocations);
            String annotation = boothLocations.getAsString(EntityColumns.ANNOTATION);
            String map_location = boothLocations.getAsString(EntityColumns.LOCATION);

            Meglink meglink = new Meglink("meglink://maps/collection");
            meglink.setShowAsFullScreen(!fullScreen);
            MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION,
                    map_location, annotation);
        }
        boothLocationsCursor.close();
    }

    /**
     * Builds a list query over this booth's locations, joined to the location table for ROW_TOP,
     * and shows it as a themed chooser. A pick is handled by onLocationDialogItemClick.
     */
    public final void showBoothLocationChoices(String uuid) {
        String tableNameLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String tableNameBoothLocation = DatabaseEntityHelper
                .getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);

        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.dbEntity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        listQueryProvider.projection = new String[]{
                tableNameBoothLocation + "._id",
                tableNameBoothLocation + "." + EntityColumns.UUID, tableNameBoothLocation + "." + EntityColumns.BOOTH_NUMBER, tableNameBoothLocation + "." + EntityColumns.ANNOTATION,
                tableNameBoothLocation + "." + EntityColumns.LOCATION,
                tableNameLocation + "." + EntityColumns.ROW_TOP
        };
        // sqlEscapeString quotes the uuid and doubles any quote inside it; for example ab'c
        // becomes 'ab''c'.
        listQueryProvider.query = (EntityColumns.BOOTH_LOCATION.BOOTH + "=" + android.database.DatabaseUtils.sqlEscapeString(uuid));
        listQueryProvider.join = "JOIN " + tableNameLocation + " ON "
                + EntityColumns.LOCATION + " = " + tableNameLocation + "." + EntityColumns.UUID;

        final CustomSimpleCursorAdapter adapter = AdapterFactory.getLocationDialogueAdapter(context, listQueryProvider);

        AlertDialog boothLocationDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setAdapter(adapter,
                        (dialog, which) -> onLocationDialogItemClick(adapter, dialog, which))
                .create();

        boothLocationDialog.show();
    }

    /**
     * Opens the map on the first annotation of the session's first location row. If there is no
     * location row, nothing happens.
     */
    public final void showSessionLocation(String uuid) {
        ContentValues sessionLocationCV = DBQueriesProvider.getSessionLocationFirstRowQuery(context, uuid).toContentValues(context);

        if (sessionLocationCV == null) {
            return;
        }

        // Showing first annotation of first location in the list
        String sessionLocationDescription = sessionLocationCV.getAsString(EntityColumns.ANNOTATION);

        Meglink meglink = new Meglink("meglink://maps/collection");
        meglink.setShowAsFullScreen(!fullScreen);

        MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION,
                uuid, sessionLocationDescription);
    }

    public void onNotesClickListener(String uuid) {
        // The note screen's link is this item's detail-view meglink with "/note" appended.
        Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(aliases, uuid) + "/note");
        meglink.setShowAsFullScreen(!fullScreen);
        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    /**
     * Must be called before the row-dependent actions can run; setting null disables them again.
     */
    public void setContentValues(ContentValues currentContentValues) {
        this.contentValues = currentContentValues;
    }

    public void setContactDetails(ContactDetail currentContactDetail) {
        this.contactDetail = currentContactDetail;
    }

    /**
     * Must be an Attendee or a Scan when those aliases are exported, since the export methods cast
     * it.
     */
    public void setEntity(Object entity) {
        this.entity = entity;
    }
}
