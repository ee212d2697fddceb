package com.sollezo.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.MainUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;

/**
 * The side menu in the navigation drawer: the current event's menu sections and their items.
 * A tap opens the entry's meglink as a top-level screen and closes the drawer. It listens to
 * UPDATE_MENU itself, since the drawer fragment is never the one the activity forwards events to.
 */
public class MenuFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    public ExpandableListView menuListView;
    public MenuAdapter menuAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.background_color));

        menuAdapter = new MenuAdapter(getActivity(), MenuManager.getInstance(getActivity()).getMenuSections());

        menuListView = rootView.findViewById(R.id.menu_list);
        menuListView.setGroupIndicator(null);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnGroupClickListener(this);
        menuListView.setOnChildClickListener(this);
        expandFixedSections();
        return rootView;
    }

    /**
     * Sections that do not fold show their items always.
     */
    private void expandFixedSections() {
        for (int i = 0; i < menuAdapter.getGroupCount(); i++) {
            if (!((MenuSection) menuAdapter.getGroup(i)).isExpandable()) {
                menuListView.expandGroup(i);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        menuListView = null;
        menuAdapter = null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null) {
            return;
        }
        if (broadcastEvent.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.UPDATE_MENU) {
            updateFragment();
        }
    }

    /**
     * Reloads the sections from the configuration and redraws badges, locks and selection.
     */
    @Override
    public void updateFragment() {
        if (menuAdapter == null) {
            return;
        }
        menuAdapter.sections.clear();
        menuAdapter.sections.addAll(MenuManager.getInstance(getActivity()).getMenuSections());
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(menuAdapter));
        expandFixedSections();
    }

    /**
     * Expandable sections with items open and close; other groups are entries and open their
     * meglink.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        MenuSection section = (MenuSection) menuAdapter.getGroup(groupPosition);
        if (section.isExpandable() && section.getMenuItems().size() > 0) {
            return false;
        }
        if (section.getMeglink() == null) {
            return true;
        }
        openMenuItem(section);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        openMenuItem((MenuShortcutItem) menuAdapter.getChild(groupPosition, childPosition));
        return true;
    }

    /**
     * Same navigation as a shortcut tap: marks the entry selected, opens it as a top-level
     * screen (restriction included) and closes the drawer.
     */
    public final void openMenuItem(MenuShortcutItem menuItem) {
        Activity activity = getActivity();
        Meglink meglink = menuItem.getMeglink();
        if (activity == null || meglink == null) {
            return;
        }

        ShortcutsManager.getInstance(activity).setShortcutSelected(meglink);
        if (menuItem.getRestrictedItem() != null) {
            meglink.setRestrictedItem(menuItem.getRestrictedItem());
        }

        Bundle args = new Bundle();
        args.putString("TITLE_BUNDLE", LocalizationManager.getString(menuItem.getTitle()));
        args.putParcelable("MEGLINK_BUNDLE", meglink);
        args.putBoolean("CLEAN_SUB_BACKSTACK", true);
        FragmentLauncher.handleMeglink(activity, args);

        MainUtils.closeNavigationDrawer(activity);
        MainUtils.notifyAdapters(activity, Collections.singletonList(menuAdapter));
    }
}
