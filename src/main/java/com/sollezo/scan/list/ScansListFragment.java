/*
 * Shows the current event's scans, read on the main thread from ScansQueries on each resume, sort
 * change, sync or scan-change broadcast, and at the end of an action mode. As a favorites list,
 * favoritesQuery is passed to getScansCursor as an extra condition and the scanner button is not
 * set up. Delete, export and category edit run through ScanMultiChoiceModeListener, which shares
 * the ScansAdapter. While an action mode is open, broadcasts do not reload the list.
 */
package com.sollezo.scan.list;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.interfaces.EditScanListener;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.list.ScanMultiChoiceModeListener.ScanMultiChoiceMode;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The scanned contacts of the current event, or only the favorite ones when shown as a favorites
 * list. A sort spinner orders them; the floating button starts the scanner. The menu (or a long
 * press, for deleting) starts an action mode to delete, export or categorize selected scans.
 */
public class ScansListFragment extends BaseFragment implements EditScanListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Set on the floating button so onClick can tell its clicks from other views.
     */
    public static final String SCAN_BUTTON_TAG = "scan";

    /**
     * Must be set before onResume for the first load to be filtered.
     */
    public boolean isFavoriteList = false;
    /**
     * Condition on the SCAN alias; it is used only when isFavoriteList is true.
     */
    public String favoritesQuery;
    /**
     * Preselected in the spinner. sorts.indexOf finds it through ScanSort.equals, since the
     * spinner list holds new instances.
     */
    public ScanSort scanSort = new ScanSort(ScanSort.SortType.by_date_desc);

    public ListView listView;
    public TextView emptyTextView;
    public ScansAdapter adapter;
    public ScanMultiChoiceModeListener multiChoiceModeListener;

    public void setIsFavoriteList(boolean isFavoriteList) {
        this.isFavoriteList = isFavoriteList;
    }

    public void setFavoritesQuery(String favoritesQuery) {
        this.favoritesQuery = favoritesQuery;
    }

    /**
     * True while the listener holds an action mode.
     */
    public boolean isInEditMode() {
        return multiChoiceModeListener != null && multiChoiceModeListener.actionMode != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.scans_list_fragment, container, false);

        adapter = new ScansAdapter(getActivity());
        // The listener shares the adapter, so the selection it changes shows in the rows.
        multiChoiceModeListener = new ScanMultiChoiceModeListener(getActivity(), this, adapter);
        multiChoiceModeListener.setEditScanListener(this);

        listView = rootView.findViewById(android.R.id.list);
        View listFooterView = getListFooterView();
        if (listFooterView != null) {
            // The footer is not selectable. Its position equals adapter.getCount(), which the
            // click handlers ignore.
            listView.addFooterView(listFooterView, null, false);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        setListView(listView);

        emptyTextView = rootView.findViewById(R.id.scan_empty_text);

        List<ScanSort> sorts = new ArrayList<>();
        for (ScanSort.SortType sortType : ScanSort.SortType.values()) {
            sorts.add(new ScanSort(sortType));
        }
        ArrayAdapter<ScanSort> sortAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, sorts);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner sortSpinner = rootView.findViewById(R.id.scan_sort_spinner);
        sortSpinner.setAdapter(sortAdapter);
        // The spinner reports this initial selection to onItemSelected once it is laid out, and
        // that call finds the sort unchanged.
        sortSpinner.setSelection(sorts.indexOf(scanSort));
        sortSpinner.setOnItemSelectedListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = LocalizationManager.getString("menu_section_networking_scans");
        setTitle(title);
        getActivity().setTitle(title);

        // Reloads on every resume so that changes made elsewhere, such as from the detail view,
        // show.
        loadScans();
        // The screen this one replaces pauses after this resume and hides the floating button: set up once that is done.
        getView().post(this::configureFloatingButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner button is shared with other screens, so it is hidden when this one leaves.
        handleFloatingButtonVisibility(View.GONE);
    }

    /**
     * Reads the scans again with the current sort (and favorites filter).
     */
    public final void loadScans() {
        // Does nothing before onCreateView, for example when a broadcast arrives first.
        if (adapter == null) {
            return;
        }

        List<Scan> scans = new ArrayList<>();
        // favoritesQuery is passed only for a favorites list; null gives all visible scans of the
        // event.
        Cursor cursor = ScansQueries.getInstance(getActivity()).getScansCursor(isFavoriteList ? favoritesQuery : null, scanSort.getSortOrder());
        try {
            while (cursor.moveToNext()) {
                scans.add(ScansQueries.scanFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }

        // setScans also drops selected uuids that are no longer listed.
        adapter.setScans(scans);

        if (emptyTextView != null) {
            // The empty text depends on the kind of list and shows only when no scan was read.
            emptyTextView.setText(LocalizationManager.getString(isFavoriteList ? "favorites_empty" : "scans_empty"));
            emptyTextView.setVisibility(scans.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public final void startEditMode(ScanMultiChoiceMode mode) {
        // A second start while one action mode is open is ignored, as is a start while detached
        // from an activity.
        if (isInEditMode() || getActivity() == null) {
            return;
        }
        multiChoiceModeListener.setChoiceMode(mode);
        getActivity().startActionMode(multiChoiceModeListener);
    }

    public final void startScanner() {
        // The scanner starts only when camera permission is already granted; otherwise the click
        // does nothing here.
        if (AndroidPermissionsUtils.isScannerCameraPermissionGranted(getActivity())) {
            ScanUtils.startScanner(getActivity());
        }
    }

    @Override
    public boolean configureFloatingButton() {
        // Returns false without touching the button on a favorites list or outside MainActivity.
        if (isFavoriteList || !(getActivity() instanceof MainActivity)) {
            return false;
        }

        CustomFloatingActionButton floatingButton = ((MainActivity) getActivity()).getFloatingActionButton();
        if (floatingButton == null) {
            return false;
        }

        if (listView != null) {
            floatingButton.attachToListView(getListViewScrollDetector());
        }

        floatingButton.setOnClickListener(this);
        // Lets onClick recognise the button, which other screens also configure.
        floatingButton.setTag(SCAN_BUTTON_TAG);
        floatingButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);

        Drawable scanDrawable = getActivity().getResources().getDrawable(R.drawable.action_scan);
        // SRC_IN paints the icon's shape in the primary color.
        scanDrawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        floatingButton.setIconDrawable(scanDrawable);
        floatingButton.setColorNormal(getResources().getColor(R.color.floating_button_normal));
        floatingButton.setColorPressed(getResources().getColor(R.color.floating_button_pressed));

        handleFloatingButtonVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the scanner button starts the scanner; other clicks go to the base class alone.
        if (SCAN_BUTTON_TAG.equals(v.getTag())) {
            startScanner();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        // During selection the list is left as it is; onScanDeleted reloads it when the mode ends.
        if (broadcastEvent == null || isInEditMode()) {
            return;
        }

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();
        // ScansManager.scansChanged sends ITEM_FAVORITED_STATE_CHANGED after category or deletion
        // changes, and a sync sends SYNC_FINISHED.
        if (action == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED
                || action == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED) {
            loadScans();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The three items stay in the overflow menu, in order export, category, delete.
        menu.add(Menu.NONE, R.id.export, 0, LocalizationManager.getString("export"))
                .setIcon(R.drawable.action_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.edit, 1, LocalizationManager.getString("select_scan_category"))
                .setIcon(R.drawable.action_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.delete, 2, LocalizationManager.getString("delete"))
                .setIcon(R.drawable.action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item only opens the action mode; nothing changes until the user picks scans and
        // confirms.
        if (item.getItemId() == R.id.export) {
            startEditMode(ScanMultiChoiceMode.EXPORT_MODE);
        } else if (item.getItemId() == R.id.edit) {
            startEditMode(ScanMultiChoiceMode.EDIT_MODE);
        } else if (item.getItemId() == R.id.delete) {
            startEditMode(ScanMultiChoiceMode.DELETE_MODE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row sits at adapter.getCount() and is ignored.
        if (position >= adapter.getCount()) {
            return;
        }

        if (isInEditMode()) {
            // In edit mode a tap toggles the row's check through the listener instead of opening
            // the scan.
            multiChoiceModeListener.onItemCheckedStateChanged(multiChoiceModeListener.actionMode, position, id,
                    !adapter.isItemSelected(position));
            return;
        }

        Scan scan = adapter.getItem(position);
        // The scan is opened through a detail-view link built from the SCAN alias and its uuid.
        NetworkingFragmentUtils.openScanDetailViewScreen(getActivity(),
                new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.SCAN, scan.getUuid())));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press to the list, which handles it in its usual way.
        if (position >= adapter.getCount() || isInEditMode()) {
            return false;
        }

        // A long press starts delete mode with the pressed row already checked.
        startEditMode(ScanMultiChoiceMode.DELETE_MODE);
        multiChoiceModeListener.onItemCheckedStateChanged(multiChoiceModeListener.actionMode, position, id, true);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ScanSort selected = (ScanSort) parent.getItemAtPosition(position);
        // Reloads only when the sort really changed, so the spinner's initial callback costs no
        // query.
        if (!selected.equals(scanSort)) {
            scanSort = selected;
            loadScans();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Called when an action mode ends: the list shows the stored scans again.
     */
    @Override
    public void onScanDeleted() {
        // The list is read again from the database and the scanner button is set up once more.
        loadScans();
        configureFloatingButton();
    }
}
