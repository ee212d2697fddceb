/*
 * Shows one list built from several cursor adapters. The adapter at index i of queryProviderVector
 * is filled by the loader with id i, and that index match is what ties loads to adapters.
 * onCreateView wraps all adapters in one MEGAdapter in vector order. Activity creation, a search
 * text change, a spinner choice, pull to refresh and updateFragment each restart one loader per
 * adapter with the current search filter. When a load finishes, its cursor goes into the matching
 * adapter, and the list or the empty text is shown depending on whether any adapter has rows.
 */
package com.sollezo.listview;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MEGAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.MainUtils;

import java.util.Collections;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An entity list made of one or more cursor adapters shown one after the other. Adapter i is loaded
 * by loader i from its query provider, narrowed by the toolbar search. A spinner header above the
 * list is available to subclasses that filter the list.
 */
public class ListViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Index i is also loader id i, so adapters must only be appended, never reordered or removed.
     */
    public Vector<CustomSimpleCursorAdapter> queryProviderVector = new Vector<>();
    /**
     * Null until onCreateView builds it, and rebuilt each time the view is created.
     */
    public MEGAdapter adapter;
    public ListViewItemClickListener onItemOnClickListener;
    public ListView listView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView emptyTextView;
    /**
     * Recomputed by handleEmptyList after every finished load.
     */
    public boolean isListEmpty;
    public boolean applyLastSelectedItem;
    public int spinnerItemSelected;
    /**
     * The search fragments of the toolbar search, or null while nothing is searched.
     */
    public String[] filter;

    public static ListViewFragment newInstance(Meglink meglink) {
        ListViewFragment fragment = new ListViewFragment();
        fragment.setMeglink(meglink);
        return fragment;
    }

    public void addAdapter(CustomSimpleCursorAdapter cursorAdapter) {
        queryProviderVector.add(cursorAdapter);
        // Before the view exists there is no combined adapter yet; onCreateView then adds every
        // adapter from the vector, so each one ends up in it exactly once.
        if (adapter != null) {
            adapter.addAdapter(cursorAdapter);
        }
    }

    public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
        return queryProviderVector;
    }

    public void setOnItemOnClickListener(ListViewItemClickListener onItemOnClickListener) {
        this.onItemOnClickListener = onItemOnClickListener;
    }

    public MEGAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search view is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_view_fragment, container, false);

        listView = rootView.findViewById(android.R.id.list);
        emptyTextView = rootView.findViewById(R.id.empty_text);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_a, R.color.swip_refresh_b, R.color.swip_refresh_c, R.color.swip_refresh_d);
        // Pull to refresh is only available when the base class reports the last-sync layout as
        // enabled.
        swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());

        // A footer is always present, so the list wraps its adapter in a HeaderViewListAdapter,
        // which the row click handling expects.
        View footer = getListFooterView();
        if (footer == null) {
            footer = new View(getActivity());
        } else if (footer.getParent() instanceof ViewGroup) {
            // The footer is kept by the fragment and may still sit in the list of an earlier view.
            ((ViewGroup) footer.getParent()).removeViewInLayout(footer);
        }
        // Added with no data and as not selectable, so tapping the footer selects nothing.
        listView.addFooterView(footer, null, false);

        // A fresh combined adapter is filled from the vector in order, so row positions follow
        // adapter order.
        adapter = new MEGAdapter(getActivity());
        for (CustomSimpleCursorAdapter cursorAdapter : queryProviderVector) {
            adapter.addAdapter(cursorAdapter);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setListView(listView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits for the activity, because restartListLoaders needs the fragment to be
        // added.
        restartListLoaders();
    }

    @Override
    public void onResume() {
        super.onResume();
        configureFilterSpinnerView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchView(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String[] queries = ListViewFragmentUtils.getSearchQueriesArray(newText);
        // For example "big show" gives two fragments, while blank text gives none and sets filter
        // to null, so the lists load unfiltered.
        filter = queries.length > 0 ? queries : null;
        restartListLoaders();
        return true;
    }

    public void restartListLoaders() {
        // The loader manager is only usable while the fragment is added, so calls made before that
        // or after removal do nothing.
        if (!isAdded()) {
            return;
        }
        for (int i = 0; i < queryProviderVector.size(); i++) {
            // restartLoader drops any running load for the id and calls onCreateLoader again, so
            // the current filter and queries are used.
            getLoaderManager().restartLoader(i, null, this);
        }
    }

    @Override
    public void updateFragment() {
        super.updateFragment();
        restartListLoaders();
    }

    /**
     * Whether the spinner header above the list has anything to show; plain lists have none.
     */
    public boolean canDisplayListHeader() {
        // Subclasses that filter override this; with false, configureFilterSpinnerView hides the
        // header.
        return false;
    }

    /**
     * The spinner header of the given root view, or null when this list shows none.
     */
    public View getFilterSpinnerView(View rootView) {
        return canDisplayListHeader() ? rootView.findViewById(R.id.spinnerHeaderLayout) : null;
    }

    public void configureFilterSpinnerView() {
        if (getView() == null) {
            return;
        }
        // The header layout is taken from the fragment's own view and is only made visible when
        // canDisplayListHeader is true.
        getView().findViewById(R.id.spinnerHeaderLayout).setVisibility(canDisplayListHeader() ? View.VISIBLE : View.GONE);
    }

    public void handleSpinnerItemSelected(String entityType, int position) {
        // The entity type is not used here; any choice stops the last selection from being
        // restored, stores the position and reloads every list.
        applyLastSelectedItem = false;
        setSpinnerItemSelected(position);
        restartListLoaders();
    }

    public int getSpinnerItemSelected() {
        return spinnerItemSelected;
    }

    public void setSpinnerItemSelected(int spinnerItemSelected) {
        this.spinnerItemSelected = spinnerItemSelected;
    }

    public boolean isCursorAdaptersEmpty() {
        for (CustomSimpleCursorAdapter cursorAdapter : queryProviderVector) {
            // Returns false at the first adapter with rows; with no adapters at all the list
            // counts as empty.
            if (cursorAdapter.getCount() > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getEmptyListText() {
        String text = super.getEmptyListText();
        // Falls back to the localized default text when the base class gives none.
        return text != null ? text : LocalizationManager.getString("empty_table_view_text");
    }

    /**
     * Shows the empty text instead of the list when no adapter has rows.
     */
    public void handleEmptyList() {
        isListEmpty = isCursorAdaptersEmpty();
        if (listView != null) {
            listView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
        }
        if (emptyTextView != null) {
            emptyTextView.setText(getEmptyListText());
            emptyTextView.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True while rows are being picked in the list's multi-choice mode.
     */
    public boolean isInEditMode() {
        // Both must hold: the list is in modal multi-choice mode and at least one row is checked.
        return listView != null && listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL
                && listView.getCheckedItemCount() > 0;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);
        // Favorite stars are redrawn when a favorite changes anywhere.
        if (broadcastEvent != null && broadcastEvent.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED) {
            MainUtils.notifyAdapters(getActivity(), queryProviderVector);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onItemOnClickListener != null) {
            // The current search fragments are passed on so the listener sees what the list was
            // filtered with.
            onItemOnClickListener.onItemClick(getActivity(), parent, view, position, filter, isShowSubFragment());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        handleSpinnerItemSelected(null, position);
    }

    /**
     * Without a selection the list stays as it is, and no earlier selection is restored.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        applyLastSelectedItem = false;
    }

    @Override
    public void onRefresh() {
        // Loads run in the background, so the spinner is cleared at once instead of waiting for
        // them.
        restartListLoaders();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is the adapter index, which restartListLoaders keeps below the vector
        // size.
        ListQueryProvider queryProvider = queryProviderVector.get(id).getQueryProvider();
        return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, filter, null).toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load whose id has no adapter is ignored.
        if (loader.getId() >= queryProviderVector.size()) {
            return;
        }
        queryProviderVector.get(loader.getId()).swapCursor(data);
        // The combined adapter is notified as well, so its positions take the new row count into
        // account.
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
        if (getView() != null) {
            // The progress bar is hidden after the first load that finishes and stays hidden
            // afterwards.
            getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        handleEmptyList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() < queryProviderVector.size()) {
            // Called when the loader's data is about to be released, so the adapter drops its
            // cursor first.
            queryProviderVector.get(loader.getId()).swapCursor(null);
        }
    }
}
