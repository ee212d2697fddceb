/*
 * Routes a tap on a list row to the screen that fits the row's entity kind. onItemClick finds the
 * sub-adapter under the header-wrapped MEGAdapter, reads the cursor row's UUID and switches on the
 * query provider's entity. Depending on the kind, it builds a detail, list or web fragment, or it
 * opens a map, a document download, a meglink or a booth picker itself. Brand rows go through
 * handleBrandsListClickListener, which opens a single booth directly or hands the cursor to
 * showBoothsDialog, whose dismiss listener closes it. A non-null fragment is pushed onto the back
 * stack with screen flags set from the caller's subFragment flag.
 */
package com.sollezo.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MEGAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.StylesAndThemesUtils;

/**
 * Holds no state, so the static booth helpers can be called from the BRAND branch of onItemClick
 * without an instance.
 */
public class ListViewItemClickListenerImpl implements ListViewItemClickListener {

    /**
     * Opens booth from dialog list
     *
     * @param adapter       Dialog list adapter
     * @param subFragment   <code>True</code> for sub-fragment, <code>false</code> for full screen
     * @param context       Launcher context
     * @param dialogInterface Dialog interface
     * @param clickedIndex  Clicked index
     */
    public static void openBoothFromDialog(final CustomSimpleCursorAdapter adapter, final boolean subFragment, final Context context, final DialogInterface dialogInterface, final int clickedIndex) {
        // The adapter's item at the clicked index is cast to Cursor, and its UUID column is read
        // from that row.
        Cursor item = (Cursor) adapter.getItem(clickedIndex);
        if (item != null) {
            // Get the UUID
            final String boothUUID = item.getString(item.getColumnIndex(EntityColumns.UUID));
            item.close();
            // A null or empty UUID opens nothing, and the dialog is left to its own dismiss
            // handling.
            if (!TextUtils.isEmpty(boothUUID)) {
                final Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.BOOTH, boothUUID));
                // subFragment true means the booth is not shown full screen, and false means it
                // is.
                meglink.setShowAsFullScreen(!subFragment);
                // Requires the context to be an Activity, otherwise the cast throws.
                FragmentLauncher.handleMeglink((Activity) context, meglink);
            }
        }
    }

    /**
     * Shows a dialog with booths for clicked brand.
     *
     * @param context       Launcher context
     * @param cursor        Booths cursor launcher context
     * @param query         The query executed to get the cursor stored in cursor param
     * @param subFragment   <code>True</code> for sub-fragment, <code>false</code> for full screen
     */
    public static void showBoothsDialog(final Context context, final Cursor cursor, final DBQuery query, final boolean subFragment) {
        // Init vars
        ListQueryProvider queryProvider = DBQueriesProvider.getListQueryProviderFromDBQuery(query);
        // When no list provider matches the query, the method returns before any adapter or dialog
        // is built.
        if (queryProvider == null) {
            return;
        }
        // The adapter is built over the caller's cursor, so the dialog rows are exactly the rows
        // the brand query returned.
        CustomSimpleCursorAdapter dialogCursorAdapter = AdapterFactory.getBoothsDialogueAdapter(context, queryProvider, cursor);
        if (dialogCursorAdapter == null) {
            return;
        }
        // Open dialog
        AlertDialog boothsDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context)).setAdapter(dialogCursorAdapter, (dialogInterface, clickedIndex) -> openBoothFromDialog(dialogCursorAdapter, subFragment, context, dialogInterface, clickedIndex))
                .setOnDismissListener(dismissedDialog -> {
                    // The cursor stays open for as long as the dialog lists it and is closed only
                    // on dismiss; the isClosed check keeps it from being closed twice.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }).create();
        // A dialog shown on a finishing Activity fails with a window token error, so it is shown
        // only while the Activity is alive and not already showing.
        if (boothsDialog != null && !boothsDialog.isShowing() && !((Activity) context).isFinishing()) {
            boothsDialog.show();
        }
    }

    /**
     * @param context        Launcher context
     * @param brandId        Selected brand UUID
     * @param mainScreenLaunch    <code>false</code> to open the booth in full screen
     */
    public static void handleBrandsListClickListener(final Context context, final String brandId, final boolean mainScreenLaunch) {
        // Init vars
        final DBQuery query = DBQueriesProvider.getBoothsForBrandQuery(context, brandId);
        // The booths-for-brand query runs here, and the cursor is owned by this method until it is
        // handed to the dialog.
        final Cursor cursor = query.toCursor(context);
        // Check cursor
        if (cursor == null) {
            return;
        }
        int count = cursor.getCount();
        // A zero count or a failed move to the first row closes the cursor and shows nothing.
        if (count <= 0 || !cursor.moveToFirst()) {
            // Nothing to show
            cursor.close();
        } else {
            // One booth opens straight away; for example, a brand with three booths goes to the
            // dialog listing all three instead.
            if (count == 1) {
                // Reads the first row, where moveToFirst left the cursor.
                final ContentValues boothRowValues = query.fromCursorToContentValues(cursor);
                if (boothRowValues != null) {
                    final String boothUUID = boothRowValues.getAsString(EntityColumns.UUID);
                    // In the single-row path the cursor is closed here, while in the multi-row
                    // path its ownership passes to the dialog.
                    cursor.close();
                    if (!TextUtils.isEmpty(boothUUID)) {
                        final Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.BOOTH, boothUUID));
                        // mainScreenLaunch true keeps the booth out of full screen, the same
                        // inversion as subFragment in openBoothFromDialog.
                        meglink.setShowAsFullScreen(!mainScreenLaunch);
                        FragmentLauncher.handleMeglink((Activity) context, meglink);
                    }
                }
            } else {
                // The cursor is not closed here, because the dialog's dismiss listener closes it.
                ListViewItemClickListenerImpl.showBoothsDialog(context, cursor, query, mainScreenLaunch);
            }
        }

    }

    /**
     * @param uuid                  UUID of the session location
     * @param viewModel             Database Alias
     */
    public final BaseFragment openSessionLocation(final Activity activity, final String uuid, DatabaseEntityAliases viewModel) {
        // Returns the detail fragment only when no session location row is found; otherwise it
        // opens the map itself and returns null, so onItemClick pushes nothing.
        String annotation;
        String mapLocation = null;
        // The detail fragment is built up front but is used only as the fallback when the location
        // row is missing.
        final DetailViewFragment fragment = DetailViewFragment.getInstance(new Meglink(MeglinkUtils.getDetailViewMeglink(viewModel, uuid)));
        ContentValues rowValues = DBQueriesProvider.getSessionLocationFirstRowQuery(activity, uuid).toContentValues(activity);
        if (rowValues == null) {
            return fragment;
        }
        annotation = rowValues.getAsString(EntityColumns.ANNOTATION);
        // The annotation value is used as a UUID to look up the annotation row that carries the
        // map location.
        if (!TextUtils.isEmpty(annotation)) {
            rowValues = DBQueriesProvider.getAnnotationQuery(annotation, EntityColumns.UUID, false).toContentValues(activity);
        } else {
            // Without an annotation there is no second lookup, so mapLocation stays null.
            rowValues = null;
        }

        if (rowValues != null) {
            mapLocation = rowValues.getAsString(EntityColumns.MAP_LOCATION);
        }

        // The map opens even when mapLocation or annotation is null.
        MapUtils.showInMap(activity, new Meglink("meglink://maps/collection"), DatabaseEntityAliases.SESSION_LOCATION, mapLocation, annotation);
        return null;
    }

    /**
     * Creates a News Fragment
     *
     * @param activity <code>Activity</code> Launching activity
     * @param cursor   <code>Cursor</code> The cursor to retrieve the News data
     */
    public final BaseFragment createNewsFragment(final Activity activity, final Cursor cursor) {
        // Reads the news row, marks it read, then picks one of three fragment kinds.
        BaseFragment fragment;
        final ContentValues newsValues = new ContentValues();
        Meglink meglink;
        // Copies the cursor's current row, so the cursor must already sit on the clicked item.
        DatabaseUtils.copyCursorToContentValues(cursor, newsValues);
        final String newsTitle = newsValues.getAsString(EntityColumns.EVENT_NEWS.TITLE);
        final String newsLink = newsValues.getAsString(EntityColumns.EVENT_NEWS.LINK);
        // newsSummary holds the DESCRIPTION column and newsFullContent holds the SUMMARY column;
        // the branches below test these variables.
        final String newsSummary = newsValues.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
        final String newsFullContent = newsValues.getAsString(EntityColumns.EVENT_NEWS.SUMMARY);
        final String newsUUID = newsValues.getAsString(EntityColumns.EVENT_NEWS.UUID);
        ContentValues cv = new ContentValues();
        cv.put(EntityColumns.EVENT_NEWS.READ, 1);
        String whereClause = EntityColumns.UUID + "='" + newsUUID + "'";
        final ContentResolver resolver = activity.getContentResolver();
        // The read flag is set before the fragment is chosen, so it applies whichever branch
        // follows.
        resolver.update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), cv, whereClause, null);
        // Broadcasts so the shortcuts adapter and the menu can refresh after the read flag
        // changes.
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
        boolean newsContentOnlyActive = CurrentEventConfigurationProvider.isNewsFullContentOnlyEnabled();
        // Branch order decides the screen. Non-empty full content with the full-content-only
        // setting gives HTML in a web view. Otherwise an empty description with a link set opens
        // the link. Anything else opens the news detail view.
        if (!TextUtils.isEmpty(newsFullContent) && newsContentOnlyActive) {
            // Full content
            final String htmlContent = HtmlUtils.getStringToSupportedHtmlFormat(activity, newsFullContent);
            fragment = WebviewFragment.newInstance(newsTitle);
            ((WebviewFragment) fragment).setDrawerIndicatorVisible(false);
            ((WebviewFragment) fragment).setContentValues(newsValues);
            ((WebviewFragment) fragment).setEntity(DatabaseEntityAliases.EVENT_NEWS);
            ((WebviewFragment) fragment).setShowLinkFloatingButton(false);
            ((WebviewFragment) fragment).setHtmlString(htmlContent);
        } else if (TextUtils.isEmpty(newsSummary) && !TextUtils.isEmpty(newsLink)) {
            // Show the news link in a web view
            fragment = WebviewFragment.newInstance(null);
            ((WebviewFragment) fragment).setLink(new Meglink(newsLink));
        } else {
            // The fallback detail view is addressed by a news meglink built from the row's UUID.
            meglink = new Meglink("meglink://news/" + newsUUID);
            fragment = DetailViewFragment.getInstance(meglink);
        }
        return fragment;
    }

    /**
     * Opens the booth location on map.
     *
     * @param cursor   Booth cursor
     */
    public final void showBoothLocationOnMap(final Activity activity, final Cursor cursor) {
        // Copies the current cursor row so its annotation and location columns can be passed to
        // the map.
        final ContentValues boothValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, boothValues);
        MapUtils.showInMap(activity, new Meglink("meglink://maps/collection"), DatabaseEntityAliases.BOOTH_LOCATION,
                boothValues.getAsString(EntityColumns.ANNOTATION), boothValues.getAsString(EntityColumns.LOCATION));
    }

    @Override
    public void onItemClick(Activity activity, AdapterView<?> parent, View view, int position, String[] secondaryValues, boolean subFragment) {
        int adapterPosition;
        // When no Activity is given, the list's own context is used and must be an Activity.
        Activity act = activity == null ? (Activity) parent.getContext() : activity;
        // Expects the list adapter to be a HeaderViewListAdapter wrapping a MEGAdapter; this cast
        // sits outside the try, so a mismatch throws to the caller.
        Adapter selectedItemAdapter = ((MEGAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()).getAdapterWithItemIndex(position);
        // Only cursor adapters are handled
        if (!(selectedItemAdapter instanceof CustomSimpleCursorAdapter)) {
            return;
        }
        // Converts the position in the combined list into the row index inside the selected
        // sub-adapter.
        adapterPosition = ((MEGAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()).decodeAdapterIndex(position);
        // Get the current query provider
        ListQueryProvider queryProvider = ((CustomSimpleCursorAdapter) selectedItemAdapter).getQueryProvider();
        // Any exception inside is caught and printed, and the click then has no effect.
        try {
            Cursor item = (Cursor) selectedItemAdapter.getItem(adapterPosition);
            DatabaseEntityAliases model = queryProvider.dbEntity;
            DatabaseEntityAliases alias = queryProvider.alias;
            BaseFragment fragment = null;
            DetailViewFragment dvFrag;
            // If the row has no UUID column, the index is -1, getString throws, and the catch
            // below handles it.
            String itemUUID = item.getString(item.getColumnIndex(EntityColumns.UUID));
            Meglink meglink = null;
            Bundle data;
            // Switches on dbEntity; alias is used only for the title. A null entity makes the
            // switch throw, which is caught below.
            switch (model) {
                case MODERATOR:
                case RELATED_MODERATORS:
                case SESSION:
                case SPEAKER:
                case PERSON:
                case PRODUCT_SPECIAL:
                case PRODUCT:
                case BOOTH:
                case EVENT:
                case MAP:
                    meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(model, itemUUID));
                    fragment = dvFrag = DetailViewFragment.getInstance(meglink);
                    // Uses the alias title when the provider has one, otherwise the model's title.
                    dvFrag.setTitle(MeglinkUtils.getTitleForEntity((alias != null) ? alias : model, ""));
                    break;
                // Hands the meglink to the launcher with a sub-screen flag; fragment stays null,
                // so nothing is pushed below.
                case LISTS:
                    meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(model, itemUUID));
                    data = new Bundle();
                    data.putString("TITLE_BUNDLE", "");
                    data.putParcelable("MEGLINK_BUNDLE", meglink);
                    data.putBoolean("SUB_SCREEN", true);
                    // Just redirect to the corresponding list
                    FragmentLauncher.handleMeglink(act, data);
                    break;
                case MORE_TAB:
                    meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(model, itemUUID));
                    data = new Bundle();
                    data.putParcelable("MEGLINK_BUNDLE", meglink);
                    // The launcher is told not to add to the back stack, and the fragment it
                    // returns is pushed below instead. A null return makes the next line throw,
                    // which is caught.
                    data.putBoolean("ADD_TO_BACKSTACK", false);
                    // Just redirect to the corresponding list
                    fragment = FragmentLauncher.handleMeglink(act, data);
                    fragment.setDrawerIndicatorVisible(false);
                    break;
                case TRACK:
                    // Check if any session has a track assigned
                    Cursor cursor = DBQueriesProvider.getSessionQuery(act, new String[]{EntityColumns._ID}, null, EntityColumns.SESSION.TRACK_UUID + " NOT NULL")
                            .toCursor(act);
                    // The session query only tests whether any session has a non-null track UUID.
                    boolean hasTrackedSessions = cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (hasTrackedSessions) {
                        // With tracked sessions, the list is filtered to this track's UUID, or
                        // left unfiltered when the UUID is empty.
                        String trackSelection = !TextUtils.isEmpty(itemUUID) ? EntityColumns.SESSION.TRACK_UUID + "='" + itemUUID + "'" : null;
                        fragment = ListViewFragmentFactory.getListViewFragment(act, DatabaseEntityAliases.SESSION, trackSelection, true, MeglinkUtils.MEGLINK_TYPES_COLLECTION);
                        meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.SESSION, itemUUID));
                    } else {
                        // Without tracked sessions, the plain session list is used and receives
                        // the UUID through setTracksQuery.
                        fragment = (SessionsListViewFragment) ListViewFragmentFactory.getListViewFragment(act, DatabaseEntityAliases.SESSION, null, true, MeglinkUtils.MEGLINK_SESSION_COLLECTION);
                        ((SessionsListViewFragment) fragment).setTracksQuery(itemUUID);
                        meglink = new Meglink(MeglinkUtils.MEGLINK_SESSION_COLLECTION);
                    }
                    break;
                case PRODUCT_CATEGORY:
                    meglink = new Meglink(MeglinkUtils.MEGLINK_CATEGORIES_COLLECTION);
                    // The category query is derived from the provider's query and the caller's
                    // secondaryValues.
                    String categoryProvider = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityAliases.PRODUCT_CATEGORY, queryProvider.query, secondaryValues);
                    String title = item.getString(item.getColumnIndex(EntityColumns.TITLE));
                    fragment = CategoriesListViewFragment.newInstance(meglink, categoryProvider, itemUUID, item.getString(item.getColumnIndex(EntityColumns.BOOTHS)));
                    fragment.setTitle(title);
                    break;
                case BRAND:
                    // Brands open a booth or a dialog themselves, so meglink and fragment stay
                    // null and the method returns after this.
                    meglink = null;
                    handleBrandsListClickListener(act, itemUUID, subFragment);
                    break;
                case LOCATION:
                    // This exception is caught by the handler at the end, so a location row only
                    // prints a stack trace.
                    throw new NullPointerException("No Detail View assigned to this view");
                case BOOTH_LOCATION:
                    // The map is opened directly, and fragment stays null.
                    showBoothLocationOnMap(act, item);
                    break;
                case SESSION_LOCATION:
                    // May be null when the map was opened instead, which ends the method below.
                    fragment = openSessionLocation(act, itemUUID, model);
                    break;
                case DOCUMENT:
                    // First we log it
                    String documentMeglink = MeglinkUtils.getDetailViewMeglink(model, itemUUID);
                    // The navigation is logged before the download starts.
                    LoggingUtils.logEvent(act, documentMeglink, "navigation", "switch_to_screen", documentMeglink);
                    DocumentUtils.downloadDocumentFromUuid(act, true, null, itemUUID, null);
                    break;
                case EVENT_NEWS:
                    meglink = new Meglink(MeglinkUtils.MEGLINK_NEWS_COLLECTION);
                    // The meglink pushed is the news collection, not the item; the item decides
                    // only the fragment.
                    fragment = this.createNewsFragment(act, item);
                    break;
                default:
                    break;
            }
            // Branches that act by themselves leave fragment null, and nothing is pushed for them.
            if (fragment == null) {
                return;
            }
            // The flags are inverted: subFragment true gives setShowSubFragment(false) and marks
            // the meglink full screen.
            fragment.setShowSubFragment(!subFragment);
            fragment.setClearSubContainer(!subFragment);
            if (meglink != null) {
                meglink.setShowAsFullScreen(subFragment);
            }
            FragmentUtils.pushFragmentToBackStack(act, fragment, meglink, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
