/*
 * Lists the favorite and note entity groups with pull-to-refresh and a floating share button. The
 * groups come from FavoriteEntityUtils for the current favoriteListEntity mode. They are reloaded
 * into the adapter on create, on resume, and when a main-thread broadcast reports a finished or
 * failed sync or a changed favorite state. Resume and swipe ask SyncManager to sync, and the
 * resulting broadcasts stop the spinner and update the last-sync view. Tapping a row opens a
 * detail meglink built from the mode and the entity alias, and the share button starts
 * ExportFavoritesTask.
 */
package com.sollezo.favorites;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesListViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    public ListView listView;
    public FavoritesListViewAdapter adapter;
    public CustomSwipeRefreshLayout swipeRefreshLayout;
    /**
     * The first adapter data and the title are built from this mode in onCreate and onCreateView.
     * A change made later through setFavoriteListEntity shows only on the next reload.
     */
    public DatabaseEntityHelper.DatabaseEntityAliases favoriteListEntity = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;

    @Override
    public boolean configureFloatingButton() {
        if (!super.configureFloatingMenu()) {
            return false;
        }

        CustomFloatingActionButton floatingButton = ((MainActivity)getActivity()).getFloatingActionButton();

        if (floatingButton == null) {
            return false;
        }

        // The scroll detector is attached before the empty check, so it is in place even when the
        // share action is not configured.
        if (listView != null) {
            floatingButton.attachToListView(getListViewScrollDetector());
        }

        // When the counts of all groups sum to zero, the button keeps no share listener, icon or
        // tag, and false is returned.
        if (isFavoriteListEmpty()) return false;

        floatingButton.setOnClickListener(FavoritesListViewFragment.this);
        // onClick recognizes the share button by comparing its tag with this exact string, so the
        // two must match.
        floatingButton.setTag(Integer.toString(R.id.share));
        floatingButton.setSize(CustomFloatingActionButton.SIZE_NORMAL);

        final Drawable shareDrawable = getActivity().getResources().getDrawable(R.drawable.action_share);
        shareDrawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        floatingButton.setIconDrawable(shareDrawable);
        floatingButton.setColorNormal(getResources().getColor(android.R.color.white));
        floatingButton.setColorPressed(getResources().getColor(android.R.color.darker_gray));
        handleFloatingButtonVisibility(View.VISIBLE);

        return true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

        if (action == null) {
            return;
        }

        // The adapter is used without a null check and is created in onCreate, so these events
        // must only arrive after onCreate. All three actions reload the list and stop the spinner.
        if(action == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED
                || action == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED
                || action == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {
                adapter.setFavoriteEntities(getFavoriteEntities());
                configureLastSyncView();
                stopRefreshing();

                if (action == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {
                    final Bundle bundle = broadcastEvent.getBundle();
                    if (bundle == null) {
                        return;
                    }

                    // The failure flags default to false for the second parameter and true for the
                    // first when absent. A failure event with no bundle shows no message.
                    final boolean requestContentInfo = bundle.getBoolean("BROADCAST_SECOND_PARAM", false);
                    final boolean areConnectivityAndContentInfoEnabled = bundle.getBoolean("BROADCAST_PARAM", true);

                    displayContentSyncErrorMessage(getActivity(), requestContentInfo, areConnectivityAndContentInfoEnabled);
            }
        }
    }

    /*
     *   Only enabled when the swipe layout exists and the base class enables it as well.
    */
    @Override
    public boolean isLastSyncLayoutEnabled() {
        if (swipeRefreshLayout == null) {
            return false;
        }
        return super.isLastSyncLayoutEnabled();
    }

    @Override
    public void onClick(View v) {
       super.onClick(v);

       if (Integer.toString(R.id.share).equals(v.getTag())) {
           LoggingUtils.logEvent(getActivity(), (getMegLink() != null) ? getMegLink().getLink() : null, "export", "export_favorites", "meglink://export_favorites_and_notes");
           new ExportFavoritesTask(getActivity(), null).execute();
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built before any view exists; onCreateView then attaches it to the list.
        adapter = new FavoritesListViewAdapter(getActivity(), getFavoriteEntities());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.favorites_list_view_fragment, container, false);

        setTitle(getTitle() == null ? MeglinkUtils.getTitleForEntity(favoriteListEntity, null) : getTitle());

        listView = (ListView) rootView.findViewById(R.id.list);
        final View listFooterView = getListFooterView();

        if (listFooterView != null) {
            // Passing false makes the footer non-selectable, so it does not trigger onItemClick.
            listView.addFooterView(listFooterView, null, false);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(FavoritesListViewFragment.this);
        listView.setItemsCanFocus(true);

        setListView(listView);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_a,
                                                   R.color.swip_refresh_b,
                                                   R.color.swip_refresh_c,
                                                   R.color.swip_refresh_d);
        swipeRefreshLayout.setOnRefreshListener(FavoritesListViewFragment.this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setAcceptEvents();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FavoriteEntity favoriteEntity = adapter.getItem(position);
        // Locale.ROOT lowercases the alias independently of the device language, so SESSION always
        // becomes "session" in the meglink.
        final Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(favoriteListEntity, favoriteEntity.getDatabaseEntityAlias().name().toLowerCase(Locale.ROOT)));

        final Bundle bundle = new Bundle();

        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        bundle.putString("TITLE_BUNDLE", getTitle());

        FragmentLauncher.handleMeglink(getActivity(), bundle);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The spinner is stopped and the button hidden on pause; onResume restores both through
        // configureFloatingButton and a fresh sync request.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }

        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // A user swipe forces both a sync and a content info request.
        requestSync(true, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume shows favorites or notes changed on other screens.
        adapter.setFavoriteEntities(getFavoriteEntities());

        if (swipeRefreshLayout != null) {
            // isLastSyncLayoutEnabled returns false when the swipe layout is missing and otherwise
            // defers to the base class, so pull-to-refresh follows it.
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        if (isLastSyncLayoutEnabled()) {
            configureLastSyncView();
        }

        configureFloatingButton();

        // Every resume requests a non-forced sync.
        requestSync(false, false);
    }

    //================ Helper functions ===================================//
    public final List<FavoriteEntity> getFavoriteEntities() {
        return FavoriteEntityUtils.getFavoriteEntities(getActivity(), favoriteListEntity);
    }

    /**
     * @return True if nothing else then empty favorite items are contained
     */
    public final boolean isFavoriteListEmpty() {
        // Null entries are skipped. The list counts as empty when the counts sum to 0, even if
        // groups are present, such as an attendees group shown with count 0.
        int count = 0;
        for (FavoriteEntity favoriteEntity : getFavoriteEntities()) {
            if (favoriteEntity == null) continue;
            count += favoriteEntity.getCount();
        }

        return (count == 0);
    }

    public final void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setFavoriteListEntity(DatabaseEntityHelper.DatabaseEntityAliases favoriteListEntity) {
        this.favoriteListEntity = favoriteListEntity;
    }

    //================ Sync Handling and core syncmanager functions ===================================//
    public final void requestSync(boolean forceSync, boolean forceContentInfoRequest) {
        //start the animation when user triggers the refresh
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing() && forceSync) {
            // The spinner is started only for forced syncs and only when it is not already
            // running.
            swipeRefreshLayout.setRefreshing(true);
        }

        // When SyncManager shows its content sync dialog, it returns true and neither the
        // last-sync view update nor startSync runs here.
        if (SyncManager.getInstance(getActivity()).showContentSyncDialog(getActivity(), forceSync, forceContentInfoRequest)) return;

        configureLastSyncView(true);
        SyncManager.getInstance(getActivity()).startSync(forceSync);
    }
}
