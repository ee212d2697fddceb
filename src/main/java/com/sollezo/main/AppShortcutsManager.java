/*
 * Replaces the launcher's dynamic shortcuts with up to four entries built from the current event's
 * shortcuts bar, or, when no event is open, only prunes the existing ones. configureAppShortcuts
 * turns each item's meglink into one carrying the event identifier and uses that string both as
 * the shortcut id and as the intent data. removeInaccessibleShortcuts relies on that id to find
 * each shortcut's event again.
 */
package com.sollezo.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.shortcuts.ShortcutsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher app shortcuts (long press on the app icon): the open event's shortcuts-bar entries.
 * Each one starts EventsListActivity with a VIEW intent on the entry's meglink, which carries
 * the event identifier, so it keeps working from outside the event. Shortcuts of events that
 * are gone or no longer accessible are removed.
 */
public class AppShortcutsManager {

    /**
     * A null activity or a missing ShortcutManager leaves the shortcuts unchanged.
     */
    public static void configureAppShortcuts(Activity activity) {
        if (activity == null) {
            return;
        }
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        // With no event open nothing is rebuilt; existing shortcuts are only checked and pruned.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            removeInaccessibleShortcuts(activity, shortcutManager);
            return;
        }

        // Example: a launcher allowing 5 per activity gives 4; one allowing 3 gives 3.
        int maxCount = Math.min(4, shortcutManager.getMaxShortcutCountPerActivity());
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (MenuShortcutItem item : ShortcutsManager.getInstance(activity).getShortcuts()) {
            // Only accepted items count, so skipped ones do not use up a slot.
            if (shortcuts.size() >= maxCount) {
                break;
            }
            // Items without a meglink, with an empty link or marked restricted get no shortcut.
            if (item.getMeglink() == null || TextUtils.isEmpty(item.getMeglink().getLink()) || item.isRestricted()) {
                continue;
            }

            // This string becomes the shortcut id, which later identifies the shortcut's event.
            String link = MeglinkUtils.constructMeglinkWithEventIdentifier(item.getMeglink().getLink());
            String label = LocalizationManager.getString(item.getTitle());
            // An empty localized title falls back to the event identifier as the label.
            if (TextUtils.isEmpty(label)) {
                label = currentEvent.getIdentifier();
            }

            Intent intent = new Intent(activity, EventsListActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // The activity starts in a fresh task, and any existing task of the app is cleared
            // first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            shortcuts.add(new ShortcutInfo.Builder(activity, link)
                    .setShortLabel(label)
                    .setIcon(Icon.createWithResource(activity, R.mipmap.icon))
                    .setIntent(intent)
                    .build());
        }

        try {
            // setDynamicShortcuts replaces the whole set, so an empty list removes every dynamic
            // shortcut.
            shortcutManager.setDynamicShortcuts(shortcuts);
        } catch (Exception e) {
            // rate limited or refused by the launcher; the previous shortcuts stay
            e.printStackTrace();
        }
    }

    private static void removeInaccessibleShortcuts(Activity activity, ShortcutManager shortcutManager) {
        List<String> removedIds = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
            // The id is the meglink string built in configureAppShortcuts, parsed back to find its
            // event.
            Event event = new Meglink(shortcut.getId()).getEvent();
            if (event == null || !PermissionsManager.getInstance(activity).isEventAccessible(event)) {
                removedIds.add(shortcut.getId());
            }
        }
        // The launcher is only called when at least one shortcut must go.
        if (!removedIds.isEmpty()) {
            shortcutManager.removeDynamicShortcuts(removedIds);
        }
    }
}
