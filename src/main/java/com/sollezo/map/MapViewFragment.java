package com.sollezo.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.OnClickHotspots;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.logos.MapBoothLogosLayer;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.utils.StylesAndThemesUtils;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * Shows one floor of the event map as a PDF page with overlay layers on top: markers, favorite
 * booths, booth titles and booth logos. The floors come from floorAdapter, and each overlay is
 * filled by its own cursor loader, keyed by the ids below.
 */
public class MapViewFragment extends BaseFragment implements OnBottomBarListener, OnClickHotspots, View.OnTouchListener, LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    // loader ids
    public int logosLoaderId = 7;
    public int boothInfoLoaderId = 6;
    public int favoritesLoaderId = 4;
    public int searchLoaderId = 3;
    public int locationLoaderId = 2;

    // fields
    public MuPDFActivity pdfActivity;
    public MapMarkerLayer markerLayer;
    public MapFavoriteView favoriteView;
    public MapBoothTitlesLayer boothTitlesLayer;
    public MapBoothLogosLayer boothLogosLayer;
    public CustomSimpleCursorAdapter boothAdapter;
    public String title;
    public View bottomActionBar;
    public Spinner floorSpinner;
    public MultiAdapter floorAdapter;
    public boolean rightButtonVisible = false;
    public ContentValues annotationValues;
    public AnnotationWrapper annotation;
    public Handler handler;
    public Runnable searchRunnable;

    // "Broadcast receiver" to be notified when the PDF is loaded in the Pdf readerView
    // This allow us to know if the map is drawed in order to display the dots
    public BroadcastReceiver pdfLoadedReceiver = new BroadcastReceiver() {
        private void runnable() {
            restoreOverlays();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getView() != null && pdfActivity != null && !pdfActivity.isPDFLoaded()) {
                // Posted rather than called directly, so restoreOverlays runs on a later pass of
                // the view's message queue, after the loaded page has been handled.
                getView().post(this::runnable);

                if (pdfActivity != null) {
                    pdfActivity.setPDFLoaded(true);
                }

                if (getActivity() != null) {
                    // Unregistering here drops every registration, and a further delivery finds
                    // the PDF loaded. Each showFloor call on an unloaded PDF registers it again.
                    getActivity().unregisterReceiver(this);
                }
            }
        }
    };

    public final View.OnClickListener clickListener;

    {
        MapViewFragment fragment = this;
        clickListener = (view -> {
            fragment.onBottomBarClick(view);
        });
    }

    private void onBottomBarClick(View view) {
        onBottomBarItemClick(view.getId());
    }

    /**
     * Listener for an annotation click
     */
    @Override
    public void onClick(View v) {
        // Clicks on the halls layout are ignored
        if (v.getId() == R.id.open_map_halls_layout) {
            return;
        }

        // Booths query attached to the annotation
        final String boothsUuid = (String) v.getTag(MapMarkerLayer.MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY);
        // Needs floorAdapter to be set, because getContentValuesAt reads the row at that floor
        // position. A missing position parameter falls back to floor 0.
        annotationValues = getContentValuesAt(getParameters().getInt(MapUtils.KEY_FLOOR_POSITION, 0));

        // The annotation can be a Location dot or a Booth Dot
        annotation = (AnnotationWrapper) v.getTag(MapMarkerLayer.MAP_ANNOTATION);
        if (annotation == null) {
            return;
        }

        // Remember the focused annotation
        if (getParameters() != null) {
            getParameters().putParcelable(MapUtils.KEY_FOCUSING_ANNOTATION, annotation);
        }

        // check if annotation represents a Location
        String annotationUuid = annotation.getUuid();

        // The location lookup runs first. If the annotation belongs to a location, the location
        // detail opens and booths are never queried.
        ContentValues romContentValues = DBQueriesProvider
            .getLocationFirstRowQuery(getActivity(), annotationUuid,
                LOCATION.ANNOTATION, true).toContentValues(getActivity());

        if (romContentValues != null) {
            Meglink megLink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION,
                romContentValues.getAsString(LOCATION.UUID)));
            FragmentLauncher.handleMeglink(getActivity(), megLink);
            return;
        }

        // Query all the booths associated to the annotation
        Cursor cursor = DBQueriesProvider.getBoothQuery(getActivity(), null, boothsUuid)
            .toCursor(getActivity());
        if (cursor == null) {
            return;
        }

        Meglink megLink;
        // If the query returns only one booth, launch the booth detail
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            final int colUuidIndex = cursor.getColumnIndex(EntityColumns.UUID);
            final String boothUuid = cursor.getString(colUuidIndex);
            cursor.close();
            megLink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, boothUuid));
            FragmentLauncher.handleMeglink(getActivity(), megLink);
            return;
        }

        // Otherwise show a dialog with all the booths
        CustomSimpleCursorAdapter dialogBoothsAdapter = AdapterFactory.adapterForId(getActivity(),
            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        // The adapter takes over the cursor, which is closed when the dialog is dismissed.
        dialogBoothsAdapter.swapCursor(cursor);

        MapViewFragment fragmentReference = this;

        Dialog mDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(getActivity()))
            .setAdapter(dialogBoothsAdapter,
                (final DialogInterface d, final int position) -> {
                    fragmentReference.onBoothDialogItemSelected(dialogBoothsAdapter, d, position);
                })
            .setCancelable(true)
            .create();

        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnDismissListener(d -> cursor.close());

        // Showing a dialog on an activity that is finishing fails for lack of a window, so in that
        // case the dialog is dropped.
        if (!mDialog.isShowing() && !getActivity().isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * Listens for the floor spinner changes
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Spinner callbacks can arrive for positions the floor adapter does not hold. Those are
        // ignored instead of reading a row that does not exist.
        if (getFloorAdapter() == null || getFloorAdapter().getCount() <= position) {
            return;
        }
        switchToFloor(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Handles the selection on the bottom bar's floor spinner
     */
    @Override
    public boolean onBottomBarSpinnerItemSelected(int position) {
        // Check if the floorAdapter was initialized with data
        if (getFloorAdapter() == null || getFloorAdapter().getCount() <= position) {
            return false;
        }

        switchToFloor(position);
        return true;
    }

    /**
     * Handles the click on the bottom bar's buttons
     */
    @Override
    public boolean onBottomBarItemClick(int id) {
        // Handles nothing; it only reports whether the id is the left button. updateBottomBar
        // always hides the left button.
        return id == R.id.bottomActionLeftIcon;
    }

    /**
     * When pdf  view is clicked, this call back provides the hotspots detected
     */
    @Override
    public void onClickHotSpots(Vector<HotSpot> hotspots) {
        // Each hotspot click replaces every marker on the layer with the new hotspots.
        markerLayer.removeAllViews();
        markerLayer.addAnnotationFromHotSpots(getActivity(), hotspots, false);
    }

    /**
     * When pdf view is long clicked, this call back provides the hotspots detected
     */
    @Override
    public void onLongPressHotSpots(Vector<HotSpot> hotSpots) {
    }

    /**
     * Create the layers present on the top of the PDF Viewer
     */
    public final void createLayers() {
        // Dropping the PDF viewer makes the next showFloor build a new one. The marker and
        // favorites layers are rebuilt on every call, while the title and logo layers are kept
        // once they exist.
        pdfActivity = null;

        markerLayer = new MapMarkerLayer(getActivity());
        markerLayer.setOnAnnotationClickListener(this);

        if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            favoriteView = new MapFavoriteView(getActivity());
        }

        if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && boothTitlesLayer == null) {
            boothTitlesLayer = new MapBoothTitlesLayer(getActivity());
        }

        if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && boothLogosLayer == null) {
            boothLogosLayer = new MapBoothLogosLayer(getActivity());
        }
    }

    /**
     * Ensures that annotations are visible on top of PDF view
     */
    public final void addOverlaysToPdfAdapter() {
        // Returns until showFloor has created the viewer and it has an adapter. The overlays are
        // then attached on the next showFloor.
        if (pdfActivity == null) {
            return;
        }

        if (pdfActivity.getAdapter() == null) {
            return;
        }

        if (boothLogosLayer != null && CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            pdfActivity.getAdapter().addBoothLogosToGroupView(boothLogosLayer);
        }

        if (boothTitlesLayer != null && CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            pdfActivity.getAdapter().addBoothTitlesToGroupView(boothTitlesLayer);
        }

        if (favoriteView != null && FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            pdfActivity.getAdapter().addFavoriteBoothsToGroupView(favoriteView);
        }

        // The marker layer is attached on every call, whatever the feature switches say. The other
        // three are attached only when they exist and their feature is enabled.
        pdfActivity.getAdapter().addMarkerLayerToGroupView(markerLayer);
    }

    /**
     * The method that handles the click in the dialog with the list of booths associated to the click
     */
    private void onBoothDialogItemSelected(CustomSimpleCursorAdapter adapter, DialogInterface dialog, int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);

        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

        Meglink meglink = new Meglink(MeglinkUtils
            .getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, uuid));

        FragmentLauncher.handleMeglink(getActivity(), meglink);
    }

    private void showPendingAnnotation(AnnotationWrapper pendingAnnotation) {
        // Centering is skipped when the annotation has no center, but the marker is still added.
        if (pdfActivity != null && pendingAnnotation.getCenter() != null) {
            pdfActivity.setCenterAndScale(pendingAnnotation.getCenter());
        }

        if (markerLayer != null) {
            markerLayer.addAnnotationFromAnnotation(getActivity(), pendingAnnotation, true);
        }
        // Clearing both fields stops restoreOverlays from focusing the same annotation again on
        // the next PDF load.
        annotation = null;
        annotationValues = null;
    }

    private void bindBoothRow(int position, View row) {
        Cursor cursor = (Cursor) boothAdapter.getItem(position);
        TextView rowBottom = (TextView) row.findViewById(R.id.rowBottom);
        if (rowBottom != null) {
            rowBottom.setVisibility(View.VISIBLE);
            // The booth cursor must include a "boothNumber" column. Without it, getColumnIndex
            // returns -1.
            rowBottom.setText(cursor.getString(cursor.getColumnIndex("boothNumber")));
        }
    }

    /**
     * Requests an update on the booth logos layer
     */
    private void requestLogosLayout() {
        if (boothLogosLayer != null) {
            boothLogosLayer.requestLayout();
        }
    }

    /**
     * The needed code to hide the booth logos from the pdfview
     * See MapExhibitorLogosEnabled constant for details
     */
    public final void hideBoothLogos() {
        // When the feature is disabled, the layer is left as it is.
        if (!CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            return;
        }

        if (boothLogosLayer != null) {

            boothLogosLayer.setVisibility(View.INVISIBLE);
            boothLogosLayer.removeAllViews();
        }
    }

    /**
     * The needed code to hide the booth titles from the pdfView
     * See MapExhibitorInfoEnabled constant for details
     */
    public final void hideBoothTitles() {
        if (!CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            return;
        }

        if (boothTitlesLayer != null) {
            boothTitlesLayer.setVisibility(View.INVISIBLE);
            boothTitlesLayer.removeAllViews();
            boothTitlesLayer.requestLayout();
        }
    }

    public final void hideMarkerLayer() {
        if (markerLayer != null) {
            markerLayer.removeAllViews();
            markerLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This is the bottom bar layout setup, including its buttons and the floor spinner
     */
    public final void updateBottomBar() {
        View bottomBar = getBottomActionBar();
        if (bottomBar == null) {
            return;
        }

        // The bar starts hidden and becomes visible only once a floor adapter exists. If the
        // adapter is null, the method returns with the bar still GONE.
        bottomBar.setVisibility(View.GONE);

        ImageButton leftIcon = (ImageButton) bottomBar.findViewById(R.id.bottomActionLeftIcon);
        ImageButton rightIcon = (ImageButton) bottomBar.findViewById(R.id.bottomActionRightIcon);
        if (leftIcon != null && rightIcon != null) {
            leftIcon.setEnabled(true);
            rightIcon.setEnabled(true);

        /*
         * Left button is hidden
         */
            leftIcon.setVisibility(View.GONE);

        /*
         * Right button used to list booths and locations.
         */
            if (rightButtonVisible) {
                rightIcon.setVisibility(View.VISIBLE);
            } else {
                rightIcon.setVisibility(View.GONE);
            }

            if (rightIcon.getVisibility() == View.VISIBLE) {
                Drawable drawable = getActivity().getResources().getDrawable(R.drawable.map_list);
                drawable.setColorFilter(ColorUtils.getSecondaryForegroundColor(), PorterDuff.Mode.SRC_IN);
                rightIcon.setImageDrawable(drawable);
            }

        /*
         * Spinner arrow
         */
            ImageView spinnerArrow = (ImageView) bottomBar.findViewById(R.id.spinner_arrow);
            if (spinnerArrow != null) {
                spinnerArrow.setColorFilter(ColorUtils.getSecondaryForegroundColor(), PorterDuff.Mode.SRC_IN);
                spinnerArrow.setVisibility(View.VISIBLE);
            }

            MultiAdapter adapter = getFloorAdapter();
            if (adapter == null) {
                return;
            }

            bottomBar.setVisibility(View.VISIBLE);

            Spinner spinner = getFloorSpinner();

            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }

            if (spinner != null) {
                spinner.setEnabled(true);
            }

            boolean mapDetailView = getParameters() != null && getParameters().getBoolean(MapUtils.KEY_MAP_DETAIL_VIEW);
            // With zero or one floor, or in the map detail view, the floor cannot be changed, so
            // the spinner is disabled and its arrow hidden.
            if (adapter.getCount() == 1 || adapter.getCount() == 0 || mapDetailView) {
                if (spinner != null) {
                    spinner.setEnabled(false);
                }

                if (spinnerArrow != null) {
                    spinnerArrow.setVisibility(View.GONE);
                }
            }

            // Reloads the selected floor through switchToFloor. An unset spinner selection becomes
            // floor 0.
            if (adapter.getCount() > 0) {
                onBottomBarSpinnerItemSelected(getSelectedFloorPosition());
            }
        }
    }

    /**
     * Configures the floor spinner and its arrow in the bottom bar.
     * The spinner is disabled when there is at most one floor or in the map detail view.
     */
    public void configureFloorSpinner() {
        // Same spinner rules as updateBottomBar. It does not change the bar's visibility and does
        // not load a floor.
        View bottomBar = getBottomActionBar();
        if (bottomBar == null) {
            return;
        }

        ImageView spinnerArrow = (ImageView) bottomBar.findViewById(R.id.spinner_arrow);
        if (spinnerArrow != null) {
            spinnerArrow.setColorFilter(ColorUtils.getSecondaryForegroundColor(), PorterDuff.Mode.SRC_IN);
            spinnerArrow.setVisibility(View.VISIBLE);
        }

        MultiAdapter adapter = getFloorAdapter();
        if (adapter == null) {
            return;
        }

        Spinner spinner = getFloorSpinner();

        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }

        if (spinner != null) {
            spinner.setEnabled(true);
        }

        boolean mapDetailView = getParameters() != null && getParameters().getBoolean(MapUtils.KEY_MAP_DETAIL_VIEW);
        if (adapter.getCount() == 1 || adapter.getCount() == 0 || mapDetailView) {
            if (spinner != null) {
                spinner.setEnabled(false);
            }

            if (spinnerArrow != null) {
                spinnerArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The purpose of this method is to avoid duplicating wrappers.
     * If the view we are trying to attach already has a valid parent,
     * it is needed to detach the view from it's parent in order to
     * avoid crashes
     */
    public final void detachFromParent(View pageView) {
        if (pageView == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) pageView.getParent();
        if (parent == null) {
            return;
        }

        // A view can have only one parent. Adding a view that is still attached elsewhere throws,
        // so it is removed from its old parent first.
        parent.removeView(pageView);
    }

    /**
     * Restarts either the map layer loaders or the search loader
     */
    public final void restartLoaders(Bundle args, boolean searchLoader) {
        // If we are not currently use the search loader we need to restart our
        // loaders
        if (!searchLoader) {
            // Reset the locationLoader to compute the dots on map
            getLoaderManager().restartLoader(locationLoaderId, args, this);

            // This loads for all favorites booths on map
            if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
                getLoaderManager().restartLoader(favoritesLoaderId, args, this);
            }

            // In case map exhibitors info is enabled
            if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
                getLoaderManager().restartLoader(boothInfoLoaderId, args, this);
            }

            if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
                getLoaderManager().restartLoader(logosLoaderId, args, this);
            }
        } else {
            getLoaderManager().restartLoader(searchLoaderId, args, this);
        }

    }

    /**
     * This method is also booth/location independent.
     *
     * @param values contentValues from the current view
     * @param uuid   annotation UUID
     */
    public final void selectFloorForAnnotation(ContentValues values, String uuid) {
        // A uuid takes precedence over values. The floor comes from the MAPFLOOR column of the
        // annotation's location and is used directly as the spinner position, so the floor
        // adapter's order must match MAPFLOOR. For example, MAPFLOOR 2 selects the third spinner
        // entry.
        int targetFloorIndex = 0;
        if (uuid != null) {

            ContentValues value = DBQueriesProvider.getAnnotationQuery(uuid,
                EntityColumns.UUID, false).toContentValues(getActivity());
            final String locationUuid = value != null ? value.getAsString(EntityColumns.MAP_LOCATION) : null;
            if (locationUuid != null) {
                try {

                    String[] PROJECTION = {EntityColumns._ID, EntityColumns.MAPFLOOR};
                    String SELECTION = EntityColumns.UUID + "='" + locationUuid + "'";

                    Cursor cursor = DBQueriesProvider.getLocationQuery(getActivity(), PROJECTION, SELECTION, null)
                        .toCursor(getActivity());
                    if (cursor == null) {
                        // With no cursor or no matching location row, the spinner selection is
                        // left unchanged.
                        return;
                    }
                    if (cursor.moveToFirst() && cursor.getCount() != 0) {
                        targetFloorIndex = cursor
                            .getInt(cursor.getColumnIndex(EntityColumns.MAPFLOOR));
                        cursor.close();
                    } else {
                        cursor.close();
                        return;
                    }
                } catch (Exception e) {
                    // After an exception, the index is still 0, so floor 0 is selected.
                    e.printStackTrace();
                }
            }
        } else if (values != null
            && values.getAsInteger(EntityColumns.MAPFLOOR) != null) {
            // Used only when there is no annotation uuid.
            targetFloorIndex = values.getAsInteger(EntityColumns.MAPFLOOR);
        }

        setFloorSelection(targetFloorIndex);
    }

    /**
     * Set the floor to show and the annotation to focus in.
     *
     * @param annotation Annotation to focus.
     */
    public final void setAnnotation(AnnotationWrapper annotation, ContentValues values) {
        // Save parameters for when the map view is ready
        this.annotation = annotation;
        // Stored before the readiness checks, so restoreOverlays can apply them once the PDF and
        // view exist.
        this.annotationValues = values;

        if (pdfActivity == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        // select the floor where the annotation is defined
        String uuid = this.annotation != null ? this.annotation.getUuid() : null;
        selectFloorForAnnotation(this.annotationValues, uuid);

        if (this.annotation == null) {
            this.annotationValues = null;
            return;
        }

        final AnnotationWrapper pendingAnnotation = this.annotation;
        // The delay gives the floor selected above time to switch before the map centers on the
        // annotation.
        getView().postDelayed(() -> showPendingAnnotation(pendingAnnotation), 500L);
    }

    public final void ensureBoothAdapter() {
        if (boothAdapter != null) {
            return;
        }

        MapViewFragment fragmentReference = this;

        boothAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        // Search result rows get the booth number in their bottom line.
        boothAdapter.setOnViewListener((position, view) -> {
            fragmentReference.bindBoothRow(position, view);
        });
    }

    /**
     * Selects the given floor in the spinner
     */
    public final void setFloorSelection(int index) {
        final Spinner spinner = getFloorSpinner();
        if (spinner != null) {
            // Selecting the position that is already selected does not notify the listener, so the
            // current floor is not reloaded.
            spinner.setSelection(index);
        }
    }

    /**
     * This method is responsible for loading the pdf of the given floor using {@link MapUtils}.
     * If the map file is not available yet it is downloaded first.
     * Once shown, the overlays are attached and the loaders for the floor are restarted.
     */
    public final void showFloor(ContentValues values, boolean showInFragment) {
        if (getView() == null) {
            return;
        }

        ViewGroup container = (ViewGroup) getView().findViewById(R.id.mapViewContainer);

        if (container == null) {
            return;
        }

        // Clear all the top overlays
        container.removeAllViews();

        if (pdfActivity == null) {
            // One viewer is reused across floors until createLayers or onDestroyView clears it.
            // Its callback relays logo layout requests.
            pdfActivity = new MuPDFActivity(getActivity(), this::requestLogosLayout);
            pdfActivity.setHotspotClickListener(this);
        }

        String mapFile = MapUtils.getMapFilePath(getActivity(), values);
        if (mapFile == null) {
            return;
        }

        // mapFile is a relative path to the event's assets folder
        String finalMapFile = DocumentUtils.getFinalFilePath(mapFile);
        // The viewer takes the relative path, while the existence check uses the resolved path
        // under the event assets folder.
        View pageView = pdfActivity.getView(mapFile);
        String fullFloorPath = StorageUtils.getInstance().getEventAssetsStoragePath() + "/" + finalMapFile;
        File localFile = new File(fullFloorPath);

        // If the map to show doesn't exist, download it
        if (pageView == null && (!localFile.exists() || localFile.length() == 0)) {
            downloadFloorMap(values, showInFragment, mapFile);
            return;
        }

        // Needed to avoid crash when adding an already positioned view
        detachFromParent(pageView);

        try {
            container.addView(pageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // This property is used for booth logos
            if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
                if (boothLogosLayer != null) {
                    // The logo layer places logos against the reader view, so it needs the current
                    // one for each floor.
                    boothLogosLayer.setReaderView(pdfActivity.getPdfReaderView());
                }
            }

            // Remove previous texts
            pdfActivity.clearAllHotSpots();

            // Wait until the PDF is loaded in order to show the dots / boxes.
            // If not, the calculations of position and size are wrong
            if (pdfActivity.isPDFLoaded()) {
                // The PDF is already loaded, no need to wait for it.
                restoreOverlays();
            } else {
                hideMarkerLayer();
                hideBoothTitles();
                hideBoothLogos();

                // Wait until it's loaded and restore overlays
                androidx.core.content.ContextCompat.registerReceiver(getActivity(), pdfLoadedReceiver, new IntentFilter(MuPDFActivity.PDF_LOADED_ACTION), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            // Refresh the markerLayer with the dots
            removeMarkerLayer();

            // Remove favorite booths logos
            removeFavoritesView();

            // Remove booth titles
            removeBoothTitles();

            // Remove booths logos
            removeBoothLogos();

            // Loads all the overlays to the pdfReaderView
            addOverlaysToPdfAdapter();

            Bundle arguments = new Bundle();
            // Two keys with different content. MAP_LOCATION holds a selection clause, for example
            // uuid abc gives MAP_LOCATION + "='abc'". LOCATION holds the bare uuid. The location,
            // favorites and logos loaders read the clause; the booth info loader reads the uuid.
            arguments.putString(EntityColumns.MAP_LOCATION, EntityColumns.MAP_LOCATION + "='" + values.getAsString(EntityColumns.UUID) + "'");
            arguments.putString(EntityColumns.LOCATION, values.getAsString(EntityColumns.UUID));
            restartLoaders(arguments, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void removeFavoritesView() {
        if (!FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            return;
        }
        if (favoriteView != null && favoriteView.getParent() != null) {
            ((ViewGroup) favoriteView.getParent()).removeView(favoriteView);
        }
    }

    public final void removeBoothTitles() {
        if (!CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            return;
        }
        if (boothTitlesLayer != null && boothTitlesLayer.getParent() != null) {
            ((ViewGroup) boothTitlesLayer.getParent()).removeView(boothTitlesLayer);
        }
    }

    public final void removeBoothLogos() {
        if (!CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            return;
        }
        if (boothLogosLayer != null && boothLogosLayer.getParent() != null) {
            ((ViewGroup) boothLogosLayer.getParent()).removeView(boothLogosLayer);
        }
    }

    public final void removeMarkerLayer() {
        if (markerLayer != null && markerLayer.getParent() != null) {
            ((ViewGroup) markerLayer.getParent()).removeView(markerLayer);
        }
    }

    public final void downloadFloorMap(ContentValues values, boolean showInFragment, final String mapFilePath) {
        // ROW_TOP of the floor row is passed on as the top-level document path for the download.
        String topLevelDocumentPath = values.getAsString(EntityColumns.ROW_TOP);

        MapViewFragment fragmentReference = this;

        DocumentUtils.downloadMap(getActivity(), showInFragment, topLevelDocumentPath, mapFilePath,
            (mapFile, documentPath, zipPassword) -> {
                fragmentReference.onFloorDownloaded(values, showInFragment, mapFile, documentPath, zipPassword);
            });
    }

    /**
     * Defines the action to take when all the process of download the map files is finished
     */
    private void onFloorDownloaded(ContentValues values, boolean showInFragment, String mapFile, String topLevelDocumentPath, String zipPassword) {
        // Only the floor values and the flag are used. The reload now finds the downloaded file.
        showFloor(values, showInFragment);
    }

    /**
     * Show favorites booth logos
     * See MapExhibitorLogosEnabled constant for details
     */
    public final void showBoothLogos() {
        if (!CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            return;
        }
        if (boothLogosLayer != null) {
            boothLogosLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The code needed to show the favorites booth titles
     * See MapExhibitorInfoEnabled constant for details
     */
    public final void showBoothTitles() {
        if (!CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            return;
        }

        if (boothTitlesLayer != null) {
            boothTitlesLayer.setVisibility(View.VISIBLE);
        }
    }

    public final void showMarkerLayer() {
        if (markerLayer != null) {
            markerLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called to show the removed overlays:
     * Hotspots which represent booths/routes
     * Booth titles on the map
     * Booths logos on the map
     * The selected annotation
     */
    public final void restoreOverlays() {
        // Re-applies an annotation that was stored before the PDF was ready. setAnnotation then
        // selects its floor and centers on it.
        if (this.annotation != null || this.annotationValues != null) {
            setAnnotation(this.annotation, this.annotationValues);
        }

        showBoothLogos();
        showBoothTitles();
        showMarkerLayer();
    }

    public final View getBottomActionBar() {
        return bottomActionBar;
    }

    public final ContentValues getContentValuesAt(int position) {
        ContentValues values = new ContentValues();
        // Requires a non-null floor adapter whose items are cursors, each positioned on a floor
        // row.
        Cursor cursor = (Cursor) getFloorAdapter().getItem(position);
        DatabaseUtils.copyCursorToContentValues(cursor, values);
        return values;
    }

    public final MultiAdapter getFloorAdapter() {
        return floorAdapter;
    }

    public final Spinner getFloorSpinner() {
        return floorSpinner;
    }

    public final int getSelectedFloorPosition() {
        Spinner spinner = getFloorSpinner();
        int selectedIdx = spinner.getSelectedItemPosition();
        // Without a selection, floor 0 is selected and returned, so callers always get a usable
        // index.
        if (selectedIdx == Spinner.INVALID_POSITION) {
            selectedIdx = 0;
            spinner.setSelection(0);
        }
        return selectedIdx;
    }

    public final void switchToFloor(int selectedIdx) {
        ContentValues values = getContentValuesAt(selectedIdx);
        String topLevelPath = values
            .getAsString(EntityColumns.ROW_TOP);
        // The log entry carries a null link when the fragment has no meglink.
        final String megString = getMegLink() != null ? getMegLink().getLink() : null;
        LoggingUtils.logEvent(getActivity(), megString, "maps", "switch_to_floor", topLevelPath);
        showFloor(values, isShowSubFragment());
    }

    /**
     * Setups the bottom bar present in the Map View
     * All the bottom bar logic is defined here
     */
    public final void setupBottomBar() {
        View bottomBar = getBottomActionBar();
        if (bottomBar == null) {
            return;
        }

        ImageButton leftIcon = (ImageButton) bottomBar.findViewById(R.id.bottomActionLeftIcon);
        if (leftIcon != null) {
            leftIcon.setOnClickListener(clickListener);
            // Both buttons start blank and disabled. updateBottomBar enables them and sets their
            // image and visibility.
            leftIcon.setImageResource(0);
            leftIcon.setEnabled(false);
        }

        ImageButton rightIcon = (ImageButton) bottomBar.findViewById(R.id.bottomActionRightIcon);
        if (rightIcon != null) {
            rightIcon.setOnClickListener(clickListener);
            rightIcon.setImageResource(0);
            rightIcon.setEnabled(false);
        }

        Spinner spinner = (Spinner) bottomBar.findViewById(R.id.bottomActionBarSpinner);
        if (spinner == null) {
            return;
        }

        spinner.setEnabled(true);
        // The spinner is wired to onBottomBarSpinnerItemSelected, not to this fragment's
        // onItemSelected.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onBottomBarSpinnerItemSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // While the view exists, back key releases are consumed here and never reach the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getView() != null) {
            return true;
        }
        return super.onKey(v, keyCode, event);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ensure to contain the previous map position
        if (getFloorAdapter() != null) {
            // Restores the floor saved in the parameters. Out-of-range positions are ignored.
            int currentFloor = getParameters().getInt(MapUtils.KEY_FLOOR_POSITION, 0);
            if (currentFloor < getFloorAdapter().getCount()) {
                onBottomBarSpinnerItemSelected(currentFloor);
            }
        }
    }

    public final void findFloorSpinner() {
        if (getBottomActionBar() == null) {
            return;
        }

        // Must run after setBottomActionBar. Without a bar, floorSpinner stays null and floor
        // selection does nothing.
        floorSpinner = (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);
    }

    /**
     * Inits all the things here
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The booth adapter has to exist before onCreateView hands it to the search result list.
        ensureBoothAdapter();

        if (getParameters() != null) {
            // Picks up the annotation onClick stored, so focus survives the fragment being
            // recreated.
            annotation = (AnnotationWrapper) getParameters()
                .getParcelable(MapUtils.KEY_FOCUSING_ANNOTATION);
            String annotationFromListUuid = getParameters().getString(
                MapUtils.KEY_FOCUSING_LOCATION);
            if (annotationFromListUuid != null) {

                annotationValues = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), annotationFromListUuid,
                    EntityColumns.UUID, true).toContentValues(getActivity());
            }
        }
    }

    /**
     * Creates the different loader in order to update the different layers
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        CursorLoader loader = null;

        if (id == locationLoaderId) {
            loader = DBQueriesProvider.getAnnotationQuery(null, args.getString(EntityColumns.MAP_LOCATION), true)
                .toCursorLoader(getActivity());
        } else if (id == searchLoaderId) {
            String searchString = args.getString("searchQuery");
            loader = DBQueriesProvider.getSearchInMapQuery(getActivity(), searchString)
                .toCursorLoader(getActivity());

        } else if (id == favoritesLoaderId) {
            // Booths
            String locationUuid = args.getString(EntityColumns.MAP_LOCATION);
            loader = DBQueriesProvider.getFavoriteBoothsInMapQuery(getActivity(), locationUuid).toCursorLoader(getActivity());

        } else if (id == boothInfoLoaderId) {
            String query = args.getString(EntityColumns.LOCATION);
            loader = DBQueriesProvider.getAnnotationQuery(query, EntityColumns.MAP_LOCATION, true)
                .toCursorLoader(getActivity());

        } else if (id == logosLoaderId) {
            String query = args.getString(EntityColumns.MAP_LOCATION);
            loader = DBQueriesProvider.getBoothsWithLogosInMapQuery(query).toCursorLoader(getActivity());
        }
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (menu == null) {
            return;
        }

        // This is needed to avoid the annoying search ActionView
        if (menu.findItem(R.id.search_icon) != null) {
            menu.findItem(R.id.search_icon).setVisible(false);
        }

        // Prevent showing the search options more than once
        if (searchMenuItem != null && menu.size() == 1) {
            return;
        }

        SearchView searchView = getCustomizedSearchView(LocalizationManager.getString("search_hint_maps"));

        if (searchView == null) {
            return;
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                if (handler == null) {
                    return false;
                }
                // Debounces typing. Each change cancels the pending search and waits another 100
                // ms, so typing "abc" quickly runs a single search for "abc".
                handler.removeCallbacks(searchRunnable);
                searchRunnable = () -> runSearch(newText);

                handler.postDelayed(searchRunnable, 100);

                return true;

            }

            private void runSearch(String query) {

                Bundle searchArgument = new Bundle();
                searchArgument.putString("searchQuery", query);
                restartLoaders(searchArgument, true);

            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hide the keyboard
                if (getView() != null) {
                    hideKeyBoard(getView().getWindowToken());
                }

                // Clear the search text
                searchView.setQuery("", true);
                return false;
            }
        });

        searchMenuItem = menu.add(Menu.NONE, R.id.search_icon, Menu.NONE,
            LocalizationManager.getString("search"));

        searchMenuItem.setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_search, ColorUtils.getPrimaryForegroundColor())).setTitle(
            LocalizationManager.getString("search")).setActionView(searchView);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Make the action bar icon transparent while searching
                getActionBar(getActivity()).setIcon(R.color.transparent);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Restore default parameters.
                if (getView() != null) {
                    getView().findViewById(R.id.searchResultList).setVisibility(
                        View.GONE);
                }

                // We just pass a new bundle since we just want to remove all the
                // results
                restartLoaders(new Bundle(), true);

                return true;
            }

        });

        searchMenuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
            | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.map_view_fragment, null);

        setHasOptionsMenu(true);

        ListView searchResultList = (ListView) rootView
            .findViewById(R.id.searchResultList);
        searchResultList.setAdapter(boothAdapter);
        searchResultList.setVisibility(View.GONE);
        searchResultList.setOnItemClickListener(this);
        searchResultList.setOnScrollListener(this);

        // Made with each view (onDestroyView drops them), so the search debounce posts to the main thread's looper.
        handler = new Handler();
        createLayers();
        setupBottomBar();
        findFloorSpinner();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (pdfActivity != null) {
            pdfActivity.onDestroyPdfViewer();
            pdfActivity = null;
        }
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(pdfLoadedReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered
            }
        }
        // After this, onQueryTextChange returns false and schedules nothing.
        handler = null;
        markerLayer = null;
        favoriteView = null;
        boothTitlesLayer = null;
        boothLogosLayer = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor != null) {

            // Get the location of the selected booth
            // This will allow to focus on it from the map
            final String boothUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

            if (!TextUtils.isEmpty(boothUuid)) {

                // Handles it as changing the location to focus
                cursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothUuid,
                    EntityColumns.BOOTH, null).toCursor(getActivity());

                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                    ContentValues values = new ContentValues();
                    DatabaseUtils.copyCursorToContentValues(cursor, values);

                    Cursor annotationCursor = DBQueriesProvider.getAnnotationQuery(values
                        .getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION), EntityColumns.UUID, true)
                        .toCursor(getActivity());

                    if (annotationCursor != null && annotationCursor.moveToFirst()) {
                        values = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(annotationCursor, values);

                        // In this case we actually have an AnotationWrapper
                        AnnotationWrapper annotation = new AnnotationWrapper(values);

                        // Location of the annotation
                        String locationUUID = annotation.getLocationUuid();

                        // Set the annotation with the location for the booth selected
                        setAnnotation(annotation, DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUUID,
                            EntityColumns.UUID, true).toContentValues(getActivity()));
                    }
                    if (annotationCursor != null) {
                        annotationCursor.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Hide searchview
        searchMenuItem.collapseActionView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == locationLoaderId) {

            if (pdfActivity != null) {
                // When we receive a list of annotations we remove the previous values from the
                // hotSptots
                pdfActivity.clearAllHotSpots();

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(cursor, values);

                        AnnotationWrapper w = new AnnotationWrapper(values);
                        HotSpot hs = new HotSpot(w);
                        pdfActivity.addHotSpot(hs);
                    } while (cursor.moveToNext());
                }
            }

        } else if (loader.getId() == searchLoaderId) {

            // When there is results, display it on the list
            if (getView() != null && getView().findViewById(R.id.searchResultList) != null) {
                ListView searchResultList = (ListView) getView().findViewById(
                    R.id.searchResultList);

                if (cursor != null && cursor.getCount() > 0) {
                    searchResultList.setVisibility(View.VISIBLE);
                    if (getBottomActionBar() != null) {
                        getBottomActionBar().setVisibility(View.GONE);
                    }
                } else {
                    searchResultList.setVisibility(View.GONE);

                    // Show bottom action bar after search closed
                    if (getFloorAdapter() != null && getFloorAdapter().getCount() > 1 && getBottomActionBar() != null) {
                        getBottomActionBar().setVisibility(View.VISIBLE);
                    }
                }
            }
            // We add it to the adapter so the attached listener will be
            // triggered and start
            // to parse the list
            if (cursor != null && boothAdapter != null) {
                // Runs even when the list was hidden, so an empty result also replaces the old
                // rows.
                boothAdapter.swapCursor(cursor);
                // Needed to refresh the list with right content
                MainUtils.notifyAdapters(getActivity(), Collections.singletonList(boothAdapter));
            }

        } else if (loader.getId() == favoritesLoaderId) {
            if (favoriteView != null) {
                favoriteView.setupFavoritesInMapFromCursor(cursor);
            }

        } else if (loader.getId() == boothInfoLoaderId) {
            if (boothTitlesLayer != null) {
                // Cleared before setup so a reload does not stack titles from an earlier cursor.
                boothTitlesLayer.removeAllViews();

                boothTitlesLayer.setupFromCursor(cursor);
            }

        } else if (loader.getId() == logosLoaderId) {
            if (boothLogosLayer != null) {
                boothLogosLayer.removeAllViews();
                boothLogosLayer.setupBoothLogosFromCursor(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            case R.id.search_icon:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title));
        updateBottomBar();
        if (getBottomActionBar() != null) {
            // Shown even when updateBottomBar left it hidden for lack of a floor adapter.
            getBottomActionBar().setVisibility(View.VISIBLE);
        }

        getActivity().invalidateOptionsMenu();
    }

    public void setBottomActionBar(final View bottomBar) {
        bottomActionBar = bottomBar;
    }

    public void setMapFloorAdapter(final MultiAdapter adapter) {
        floorAdapter = adapter;
    }

    public void setRightButtonVisibility(boolean rightButtonVisibleValue) {
        rightButtonVisible = rightButtonVisibleValue;
    }

    @Override
    public void setTitle(String title) {
        this.title = MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title);
    }

    public interface OnReaderViewOnTouchFinished {
        public void readerViewOnTouchFinished();
    }

    @Override
    public boolean shouldDisplayActionBar() {
        return true;
    }
}
