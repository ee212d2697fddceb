/*
 * Shows the favorited entries of one entity as a list. A filter spinner regroups and sorts the
 * list, pull-to-refresh starts a content sync, and a floating share button runs
 * ExportFavoritesTask. updateListQueries rewrites each adapter's query provider and restarts the
 * loaders. onLoadFinished then swaps in the new cursor and re-evaluates the empty state and the
 * share button. needsRefresh is cleared in onCreateView and set in onPause, so onResume schedules
 * a delayed refresh only when the fragment comes back from a pause. Broadcast events for sync
 * finished, favorite changed and sync failed refresh the list or report the error.
 */
package com.sollezo.favorites;

import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesFilterItem.FavoritesFilterType;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteEntityListViewFragment extends ListViewFragment {

//------------------------- ATTRIBUTES ---------------------------------------------------------//
    public DatabaseEntityAliases favoriteListType;
    /**
     * Null until the user picks a filter. It is passed to FavoritesUtils to choose the section
     * column and the sort order.
     */
    public FavoritesFilterType favoritesFilterType = null;
    /**
     * When set, the list header is allowed. The third spinner is shown only if the adapter has
     * entries.
     */
    public MultiAdapter favoritesFilterAdapter;
    /**
     * Starts true, is cleared by onCreateView and set by onPause. onResume reads it to decide on a
     * delayed refresh.
     */
    public boolean needsRefresh = true;

//--------------------------INTERFACE METHODS --------------------------------------------------//
    public static FavoriteEntityListViewFragment newInstance(Meglink meglink) {
        // The fragment keeps the meglink it was opened with and hides toolbar search.
        FavoriteEntityListViewFragment fragment = new FavoriteEntityListViewFragment();

        fragment.setMeglink(meglink);
        fragment.setShowToolbarSearch(false);

        return fragment;
    }

//-------------------------HELPER METHODS-------------------------------------------------------//
    public final void setSpinnerHeaderVisibility(final int visibility){
        // Does nothing while the fragment has no view or the layout has no spinner header.
        if(getView() == null){
            return;
        }

        View spinnerHeaderView = getView().findViewById(R.id.spinnerHeaderLayout);

        if(spinnerHeaderView == null){
            return;
        }

        spinnerHeaderView.setVisibility(visibility);
    }

    public final void stopRefreshing(){
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public final void startContentSync(boolean startRefreshing, boolean isLauncherResume){

        // The indicator is turned on only when requested and not already showing.
        if(swipeRefreshLayout != null
                && !swipeRefreshLayout.isRefreshing()
                && startRefreshing){
            swipeRefreshLayout.setRefreshing(true);
        }

        // If this call returns true, the method returns early: the indicator keeps its state and
        // no new sync is started here.
        boolean syncIsRunning = SyncManager.getInstance(getActivity()).showContentSyncDialog(getActivity(), true, isLauncherResume);

        if(syncIsRunning){
            return;
        }

        // The last-sync view is updated before any sync starts. From onResume (false, false) this
        // is all that happens.
        configureLastSyncView(true);

        if(startRefreshing){
            SyncManager.getInstance(getActivity()).startSync(startRefreshing);
        }
    }

    public final void updateListQueries(){
        if(getQueryProviderVector() != null){
            // The loop index is also the loader id that onLoadFinished uses to find the adapter.
            for(int i = 0; i < getQueryProviderVector().size(); i++){
                CustomSimpleCursorAdapter adapter = (CustomSimpleCursorAdapter)getQueryProviderVector().get(i);

                ListQueryProvider queryProvider = adapter.getQueryProvider();

                adapter.setFavoriteFilterType(favoritesFilterType);

                // The section column, the sort order and the filter column all come from the same
                // filter type, so grouping and ordering change together.
                queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.dbEntity, favoritesFilterType);
                queryProvider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(queryProvider.dbEntity, favoritesFilterType);

                queryProvider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.dbEntity, favoritesFilterType);

                String queryResult = FavoriteEntityUtils.getFavoriteListQuery(getActivity(), queryProvider.dbEntity, favoriteListType);

                // Only the first adapter gets the favorites query. Every other adapter gets
                // "<entity>.<UUID column> is null" as its condition.
                if(i == 0){
                    queryProvider.query = queryResult;
                }
                else{
                    queryProvider.query = getEntity() + "." + EntityColumns.UUID + " is null";
                }

                adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.dbEntity, favoritesFilterType));

                MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
            }
        }

        // Loaders are restarted after all queries are rewritten, so each onLoadFinished delivers a
        // cursor for the new query.
        restartListLoaders();
    }

    /**
     * Stops the indicator, rebuilds the queries and updates the fragment, in that order.
     */
    public final void refreshFavoritesList(){

        stopRefreshing();

        updateListQueries();

        updateFragment();
    }

//-------------------------END HELPER METHODS---------------------------------------------------//

//-------------------------OVERRIDE METHODS-----------------------------------------------------//
    @Override
    public boolean canDisplayListHeader(){
        // A filter adapter is enough to show the header, whatever the base class decides.
        if(favoritesFilterAdapter != null){
            return true;
        }

        return super.canDisplayListHeader();
    }

    @Override
    public void configureFilterSpinnerView(){
        if(getView() == null){
            return;
        }

        View filterSpinnerView = getFilterSpinnerView(getView());

        if(filterSpinnerView == null){
            return;
        }

        setSpinnerHeaderVisibility(View.VISIBLE);

        // The first spinner only shows the entity title: it is disabled and not clickable.
        View firstSpinnerLayout = filterSpinnerView.findViewById(R.id.first_spinner_layout);
        firstSpinnerLayout.setVisibility(View.VISIBLE);

        String entityTypeTitle = MeglinkUtils.getTitleForEntity(getEntity(), null);

        MultiAdapter entitySpinnerAdapter = ListViewFragmentUtils.getTextMultiAdapter(getActivity(), entityTypeTitle);

        Spinner firstSpinner = filterSpinnerView.findViewById(R.id.first_spinner);
        firstSpinner.setVisibility(View.VISIBLE);
        firstSpinner.setClickable(false);
        firstSpinner.setEnabled(false);

        firstSpinner.setAdapter(entitySpinnerAdapter);

        firstSpinner.setClickable(false);

        // Selections in the third spinner reach handleSpinnerItemSelected through onItemSelected.
        if(favoritesFilterAdapter != null && favoritesFilterAdapter.getCount() > 0) {
            View thirdSpinnerLayout = filterSpinnerView.findViewById(R.id.third_spinner_layout);
            thirdSpinnerLayout.setVisibility(View.VISIBLE);

            Spinner thirdSpinner = filterSpinnerView.findViewById(R.id.third_spinner);
            thirdSpinner.setVisibility(View.VISIBLE);

            thirdSpinner.setOnItemSelectedListener(this);
            thirdSpinner.setAdapter(favoritesFilterAdapter);

            ImageView thirdSpinnerArrow = filterSpinnerView.findViewById(R.id.third_spinner_arrow);

            thirdSpinnerArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean configureFloatingButton(){
        // Returns false when the base menu setup declines or when the activity has no floating
        // button. Otherwise it returns true.
        if(!super.configureFloatingMenu()){
            return false;
        }
//        Add share button
        CustomFloatingActionButton floatingButton = ((MainActivity)getActivity()).getFloatingActionButton();

        if(floatingButton == null){
            return false;
        }

        if(getListView()!= null) {
            floatingButton.attachToListView(getListViewScrollDetector());
        }

        // The share action is offered only for a non-empty list. Its tag is the share id as a
        // string, which onClick compares against.
        if(!isListEmpty){
            floatingButton.setOnClickListener(this);
            floatingButton.setTag(Integer.toString(R.id.share));
            floatingButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);

            Drawable shareDrawable = getActivity().getResources().getDrawable(R.drawable.action_share);

            // The share icon is tinted with the primary color.
            shareDrawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            floatingButton.setIconDrawable(shareDrawable);
            floatingButton.setColorNormal(getResources().getColor(R.color.floating_button_normal));
            floatingButton.setColorPressed(getResources().getColor(R.color.floating_button_pressed));

            handleFloatingButtonVisibility(View.VISIBLE);
        }
        else{
            handleFloatingButtonVisibility(View.GONE);
        }

        return true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent){
        // The base class handles the event first.
        super.handleBroadcastEvent(broadcastEvent);

        if(broadcastEvent == null){
            return;
        }

        BroadcastEventAction broadcastAction = broadcastEvent.getBroadcastEventAction();

        if(broadcastAction == null){
            return;
        }

        // When a sync finishes, the last-sync view is updated before the list is rebuilt.
        if(broadcastAction == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED){

            configureLastSyncView();

            refreshFavoritesList();
        }
        else if(broadcastAction == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED){

            refreshFavoritesList();

        }
        else if(broadcastAction == BroadcastEvent.BroadcastEventAction.SYNC_FAILED){

            configureLastSyncView();
            stopRefreshing();

            Bundle paramBundle = broadcastEvent.getBundle();

            if(paramBundle == null){
                return;
            }

            // If the keys are missing, showDialog defaults to false and showSync to true.
            boolean showDialog = paramBundle.getBoolean("BROADCAST_SECOND_PARAM", false);
            boolean showSync  = paramBundle.getBoolean("BROADCAST_PARAM", true);

            displayContentSyncErrorMessage(getActivity(), showDialog, showSync);
        }
    }

    /**
     * if the list of items is empty this method will be used to display a message or a button to notify the user
     * or inform the user that the list is empty
     * */
    @Override
    public void handleEmptyList(){

        // isListEmpty is recomputed from the adapters. The swipe enable, the header, the list
        // visibility and the share button all follow from it.
        isListEmpty = isCursorAdaptersEmpty();

        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        setSpinnerHeaderVisibility(isListEmpty ? View.GONE : View.VISIBLE);

        if (getView() != null) {
            getView().findViewById(android.R.id.list).setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
        }

        configureLastSyncView();

        if (isListEmpty) {

            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(getEmptyListText());
            }

            if (getView() != null) {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        } else {

            // A non-empty list scrolls back to the top after each load.
            getListView().smoothScrollToPosition(0);

            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleSpinnerItemSelected(String entityType, int position){

        // The selection is recorded unless a pending last-selected item is still being applied and
        // this position differs from it.
        if (!applyLastSelectedItem || position == getSpinnerItemSelected()) {
            applyLastSelectedItem = false;
            setSpinnerItemSelected(position);
        }

        // This only runs from the third spinner, which is wired up only when
        // favoritesFilterAdapter is non-null.
        Object item = favoritesFilterAdapter.getItem(position);

        // The inherited filter is cleared on every selection. Only a FavoritesFilterItem changes
        // the filter type and refreshes the list.
        filter = null;

        if(item instanceof FavoritesFilterItem){

            FavoritesFilterItem favoritesFilterItem = (FavoritesFilterItem)item;

            favoritesFilterType = favoritesFilterItem.getFilterType();

            refreshFavoritesList();
        }
    }

    @Override
    public boolean isLastSyncLayoutEnabled() {

        // Last-sync and swipe are disabled when there is no swipe layout or the list is empty.
        if(swipeRefreshLayout == null){
            return false;
        }

        if(isListEmpty) {
            return false;
        }

        return super.isLastSyncLayoutEnabled();
    }

    @Override
    public void onClick(View v){
        super.onClick(v);

        // The tag is compared as a string because configureFloatingButton set it with
        // Integer.toString.
        if (Integer.toString(R.id.share).equals(v.getTag())) {

            String meglinkString = MeglinkUtils.getCollectionMeglink(getEntity());

            LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null,
                    "export", "export_favorites", meglinkString);

            // Passes getEntity(); a null entity makes the task export every section.
            new ExportFavoritesTask(getActivity(), getEntity()).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Prevents the first onResume after the view is created from scheduling an extra refresh.
        needsRefresh = false;

        return fragmentView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
        // No entity type is passed; only the position matters here.
        handleSpinnerItemSelected(null, pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){

    }

    @Override
    public void onPause(){
        super.onPause();

        needsRefresh = true;

        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);

            swipeRefreshLayout.destroyDrawingCache();

            swipeRefreshLayout.clearAnimation();
        }

        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public void onRefresh(){

        // Pull-to-refresh shows the indicator and requests a sync with isLauncherResume set.
        startContentSync(true, true);
    }

    @Override
    public void onResume(){
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        configureFilterSpinnerView();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        // On resume, this checks the sync state without showing the indicator.
        if(isLastSyncLayoutEnabled()){

            configureLastSyncView();
            startContentSync(false, false);
        }

        configureFloatingButton();

        if(needsRefresh){

            // The rebuild runs on the main looper after 700 ms, and only after a pause.
            new Handler(Looper.getMainLooper()).postDelayed(this::refreshFavoritesList, 700);
        }
    }

//--------------------------END OVERRIDE METHODS -----------------------------------------------//

//-------------------------GETTERS AND SETTERS -------------------------------------------------//
    public void setFavoriteListType(DatabaseEntityAliases favoriteListType) {
        this.favoriteListType = favoriteListType;
    }

    public void setFavoritesFilterAdapter(MultiAdapter favoritesFilterAdapter) {
        this.favoritesFilterAdapter = favoritesFilterAdapter;
    }
//-------------------------END GETTERS AND SETTERS ---------------------------------------------//

//-------------------------LOADERMANAGERS CALLBACKS METHODS-------------------------------------//
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Loader ids 999 and 1000, and any id outside the adapter list, are ignored. Every other
        // id is an index into getQueryProviderVector().
        if(loader.getId() == 999 || loader.getId() == 1000 || loader.getId() >= getQueryProviderVector().size()){
            return;
        }

        CustomSimpleCursorAdapter adapter = (CustomSimpleCursorAdapter) getQueryProviderVector().get(loader.getId());

        adapter.swapCursor(data);

        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(getAdapter()));

        if (getView() != null) {
            getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }

        // The empty state and the share button are re-evaluated after every load.
        handleEmptyList();

        configureFloatingButton();
    }
//-------------------------END LOADERMANAGERS CALLBACKS METHODS---------------------------------//
}
