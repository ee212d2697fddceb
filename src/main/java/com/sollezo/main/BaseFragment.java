package com.sollezo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.shortcuts.ShortcutsReadModeView;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Base of every screen shown in the activities' containers (main container, side pane, drawer or
 * a nested container). It keeps the screen's meglink, title and entity, the side-pane and drawer
 * flags, and drives the shared action bar search, floating buttons, keyboard, list scrolling and
 * last-sync footer. Activities forward broadcast events to the fragment on top through
 * handleBroadcastEvent.
 */
public class BaseFragment extends android.app.DialogFragment implements View.OnClickListener, View.OnKeyListener,
        MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    public MenuItem searchMenuItem;
    public SearchView searchView;
    public boolean showSubFragment = false;

    private String title;
    private Meglink meglink;
    private Meglink redirectMeglink;
    private ArrayList<MeglinkParameter> megLinkParameters;
    private DatabaseEntityHelper.DatabaseEntityAliases entity;
    private String emptyListText;
    private boolean clearSubContainer = false;
    private boolean drawerIndicatorVisible = true;
    private boolean nestedFragment = false;
    private boolean showToolbarSearch = true;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private View listFooterView;
    private AbsListView.OnScrollListener listViewScrollListener;
    private final ListViewScrollDetectorImpl listViewScrollDetector = new ListViewScrollDetectorImpl();

    // ----- Lifecycle

    @Override
    public void onResume() {
        super.onResume();

        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && getActivity() != null) {
            getActivity().setRequestedOrientation(orientation);
        }

        if (!nestedFragment && !TextUtils.isEmpty(title)) {
            updateTitle();
        }
        // Each screen of an event shows or hides the title-bar ads as FragmentUtils.isTitlebarHiddenForFragment
        // decides for it, as preference screens hide them on their resume.
        if (!nestedFragment && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).configureTitleBar();
        }
    }

    // ----- Broadcasts

    /**
     * Called by the host activity for the fragment on top. Subclasses call super first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        if (broadcastEvent == null) {
            return;
        }

        if (broadcastEvent.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED) {
            handledNetworkStateChange();
        }
    }

    /**
     * Reacts to a change of connectivity: the last-sync footer shows the new state.
     */
    public void handledNetworkStateChange() {
        if (isLastSyncLayoutEnabled()) {
            configureLastSyncView();
        }
    }

    /**
     * Refreshes the screen after its content changed: floating buttons and options menu.
     */
    public void updateFragment() {
        if (!isAdded()) {
            return;
        }

        configureFloatingButton();
        configureFloatingMenu();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * In the event screen the activity picks the title of the side pane or main screen; other
     * activities show this screen's title.
     */
    public void updateTitle() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).configureActionBar();
        } else if (activity != null && !TextUtils.isEmpty(title)) {
            activity.setTitle(title);
        }
    }

    // ----- Clicks, keys and drawer

    @Override
    public void onClick(View view) {
        if (view != null && view.getId() == R.id.search_close_btn && searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Back first collapses an expanded toolbar search. Returns true when the key was consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
            return true;
        }
        return false;
    }

    public boolean shouldDisplayActionBar() {
        return true;
    }

    public void onDrawerOpened(View drawerView) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        collapseFloatingActionsMenu();
    }

    public void onDrawerClosed(View drawerView) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void configureDrawerIndicatorVisibility(boolean visible) {
        if (getActivity() == null) {
            return;
        }
        StylesAndThemesUtils.configureDrawerIndicatorVisibility(getActivity(), visible);
    }

    // ----- Keyboard

    public void hideKeyBoard(IBinder windowToken) {
        if (getActivity() == null || windowToken == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    public void showKeyBoard(View view) {
        if (getActivity() == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // ----- Action bar and search

    public ActionBar getActionBar(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) {
            return null;
        }
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * A toolbar search view in the app's foreground colour, with the given hint.
     */
    public SearchView getCustomizedSearchView(String hint) {
        if (getActivity() == null) {
            return null;
        }

        ActionBar actionBar = getActionBar(getActivity());
        Context context = actionBar != null ? actionBar.getThemedContext() : getActivity();
        SearchView customizedSearchView = new SearchView(context);
        customizedSearchView.setQueryHint(hint);
        customizedSearchView.setMaxWidth(Integer.MAX_VALUE);

        int foregroundColor = ColorUtils.getPrimaryForegroundColor();
        EditText searchText = customizedSearchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(foregroundColor);
            searchText.setHintTextColor(ColorUtils.getColorWithAlpha(foregroundColor, 0.5f));
        }
        ImageView closeButton = customizedSearchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setColorFilter(foregroundColor);
        }
        return customizedSearchView;
    }

    /**
     * Adds the collapsible search item to the toolbar menu and keeps it in searchMenuItem and
     * searchView, with this fragment as its query and expand listener.
     */
    public void addSearchView(Menu menu) {
        if (menu == null || !showToolbarSearch || nestedFragment) {
            return;
        }

        searchView = getCustomizedSearchView(LocalizationManager.getString("search"));
        if (searchView == null) {
            return;
        }
        searchView.setOnQueryTextListener(this);
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (menu.findItem(R.id.search_icon) != null) {
            menu.removeItem(R.id.search_icon);
        }
        searchMenuItem = menu.add(Menu.NONE, R.id.search_icon, Menu.NONE, LocalizationManager.getString("search"));
        searchMenuItem.setIcon(ImageUtils.getVectorDrawableWithColor(getResources(), R.drawable.action_search, ColorUtils.getPrimaryForegroundColor()));
        searchMenuItem.setActionView(searchView);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setOnActionExpandListener(this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        return false;
    }

    // ----- Floating buttons and navigation UI

    /**
     * True when this screen may set up the host's floating button: it is attached to a
     * BaseActivity and is not nested in another screen. Subclasses configure the button after
     * calling this.
     */
    public boolean configureFloatingButton() {
        return isAdded() && !nestedFragment && getActivity() instanceof BaseActivity;
    }

    /**
     * Same rule as configureFloatingButton, for the floating actions menu.
     */
    public boolean configureFloatingMenu() {
        return isAdded() && !nestedFragment && getActivity() instanceof BaseActivity;
    }

    public void handleFloatingButtonVisibility(int visibility) {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        CustomFloatingActionButton floatingActionButton = ((BaseActivity) getActivity()).getFloatingActionButton();
        if (floatingActionButton != null) {
            floatingActionButton.setVisibility(visibility);
        }
    }

    public void handleFloatingActionsMenuVisibility(int visibility) {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return;
        }
        if (visibility != View.VISIBLE) {
            floatingActionsMenu.collapse();
        }
        floatingActionsMenu.setVisibility(visibility);
    }

    public void collapseFloatingActionsMenu() {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu != null) {
            floatingActionsMenu.collapse();
        }
    }

    /**
     * Hides the shortcuts bar and the floating buttons, e.g. while an action mode is shown.
     */
    public void hideNavigationUI() {
        if (getActivity() == null) {
            return;
        }
        ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
        handleFloatingButtonVisibility(View.GONE);
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    /**
     * Shows the shortcuts bar again and, if asked, sets up this screen's floating buttons again.
     */
    public void showNavigationUI(boolean showFloatingButtons) {
        if (getActivity() == null) {
            return;
        }
        ShortcutsManager.getInstance(getActivity()).showShortcutsBar();
        if (showFloatingButtons) {
            configureFloatingButton();
            configureFloatingMenu();
        }
    }

    /**
     * With margins, the main container keeps clear of the shortcuts bar at the bottom; without,
     * the screen uses the full height.
     */
    public void setMarginsToFragmentContainer(boolean withMargins) {
        if (getActivity() == null) {
            return;
        }
        View fragmentContainer = getActivity().findViewById(R.id.fragment_container);
        if (fragmentContainer == null || !(fragmentContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        View shortcutsBar = getActivity().findViewById(R.id.shortcutsBar);
        int bottomMargin = withMargins && shortcutsBar != null && shortcutsBar.getVisibility() == View.VISIBLE ? shortcutsBar.getHeight() : 0;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        fragmentContainer.setLayoutParams(layoutParams);
    }

    public void showSubFragmentContainer(Context context) {
        FragmentUtils.showSubFragmentContainer(context, this, showSubFragment ? View.VISIBLE : View.GONE);
    }

    // ----- Lists, scrolling and the last-sync footer

    public ListViewScrollDetectorImpl getListViewScrollDetector() {
        return listViewScrollDetector;
    }

    public void setListViewScrollListener(AbsListView.OnScrollListener listViewScrollListener) {
        this.listViewScrollListener = listViewScrollListener;
    }

    public void setListView(ListView listView) {
        attachScrollListeners(listView);
    }

    public void setGridView(GridView gridView) {
        attachScrollListeners(gridView);
    }

    /**
     * Scrolling feeds the scroll detector (which slides the shortcuts bar and floating buttons)
     * and the listener set with setListViewScrollListener.
     */
    private void attachScrollListeners(AbsListView absListView) {
        if (absListView == null) {
            return;
        }
        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listViewScrollDetector.onScrollStateChanged(view, scrollState);
                if (listViewScrollListener != null) {
                    listViewScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listViewScrollDetector.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (listViewScrollListener != null) {
                    listViewScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        if (getActivity() != null && FragmentUtils.supportsReadMode(this)) {
            View shortcutsBar = getActivity().findViewById(R.id.shortcutsBar);
            if (shortcutsBar instanceof ShortcutsReadModeView) {
                ((ShortcutsReadModeView) shortcutsBar).attachToListView(listViewScrollDetector);
            }
        }
    }

    /**
     * The footer of this screen's list, showing the last favourites sync. Created on first use.
     */
    public View getListFooterView() {
        if (listFooterView == null && getActivity() != null) {
            listFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_last_sync, null, false);
            configureLastSyncView();
        }
        return listFooterView;
    }

    /**
     * The last-sync footer is shown while favourites sync is enabled.
     */
    public boolean isLastSyncLayoutEnabled() {
        return getActivity() != null && SyncManager.getInstance(getActivity()).isSyncEnabled();
    }

    public void configureLastSyncView() {
        configureLastSyncView(false);
    }

    /**
     * Writes the sync state into the footer: "syncing" while a sync runs, else the time of the
     * last sync; hidden when the last-sync layout is disabled.
     */
    public void configureLastSyncView(boolean syncInProgress) {
        if (listFooterView == null || getActivity() == null) {
            return;
        }

        TextView lastSyncText = listFooterView.findViewById(R.id.last_sync_text);
        if (!isLastSyncLayoutEnabled()) {
            lastSyncText.setVisibility(View.GONE);
            return;
        }

        lastSyncText.setVisibility(View.VISIBLE);
        if (syncInProgress) {
            lastSyncText.setText(LocalizationManager.getString("sync_in_progress"));
            return;
        }

        long lastSyncTime = SyncManager.getInstance(getActivity()).getLastSyncTimestamp();
        if (lastSyncTime <= 0) {
            lastSyncText.setText(LocalizationManager.getString("last_sync_never"));
        } else {
            lastSyncText.setText(LocalizationManager.getString("last_sync") + " "
                    + DateUtils.formatDateTime(getActivity(), lastSyncTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
    }

    /**
     * Tells the user, in a dialog, that a sync they asked for failed: for lack of a connection,
     * or on the server side.
     */
    public void displayContentSyncErrorMessage(Activity activity, boolean requestContentInfo, boolean areConnectivityAndContentInfoEnabled) {
        if (activity == null || !requestContentInfo) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        String key = areConnectivityAndContentInfoEnabled ? "sync_failed_message" : "sync_failed_no_connection_message";
        new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(activity))
                .setTitle(LocalizationManager.getString("sync_failed_title"))
                .setMessage(LocalizationManager.getString(key))
                .setPositiveButton(LocalizationManager.getString("ok"), null)
                .show();
    }

    // ----- Getters and setters

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Meglink getMegLink() {
        return meglink;
    }

    /**
     * Also takes over the meglink's parameters.
     */
    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
        if (meglink != null) {
            this.megLinkParameters = meglink.getParameters();
        }
    }

    public Meglink getRedirectMeglink() {
        return redirectMeglink;
    }

    public void setRedirectMeglink(Meglink redirectMeglink) {
        this.redirectMeglink = redirectMeglink;
    }

    public ArrayList<MeglinkParameter> getMegLinkParameters() {
        return megLinkParameters;
    }

    public void setMegLinkParameters(ArrayList<MeglinkParameter> megLinkParameters) {
        this.megLinkParameters = megLinkParameters;
    }

    /**
     * Values handed over by the screen's creator (e.g. map floor and focus). Kept in the
     * fragment's arguments, so they survive re-creation.
     */
    public Bundle getParameters() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
        return entity;
    }

    public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        this.entity = entity;
    }

    public String getEmptyListText() {
        return emptyListText;
    }

    public void setEmptyListText(String emptyListText) {
        this.emptyListText = emptyListText;
    }

    public boolean isShowSubFragment() {
        return showSubFragment;
    }

    public void setShowSubFragment(boolean showSubFragment) {
        this.showSubFragment = showSubFragment;
    }

    public boolean isClearSubContainer() {
        return clearSubContainer;
    }

    public void setClearSubContainer(boolean clearSubContainer) {
        this.clearSubContainer = clearSubContainer;
    }

    public boolean isDrawerIndicatorVisible() {
        return drawerIndicatorVisible;
    }

    public void setDrawerIndicatorVisible(boolean drawerIndicatorVisible) {
        this.drawerIndicatorVisible = drawerIndicatorVisible;
    }

    public boolean isNestedFragment() {
        return nestedFragment;
    }

    public void setNestedFragment(boolean nestedFragment) {
        this.nestedFragment = nestedFragment;
    }

    public void setShowToolbarSearch(boolean showToolbarSearch) {
        this.showToolbarSearch = showToolbarSearch;
    }

    /**
     * Screen orientation (ActivityInfo.SCREEN_ORIENTATION_*) applied to the activity on resume.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
