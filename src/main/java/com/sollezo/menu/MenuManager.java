package com.sollezo.menu;

import android.content.Context;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.meglinks.Meglink;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers questions about the current event's side menu: badges, the inbox entry and
 * restricted entries.
 */
public class MenuManager {

    public static MenuManager instance;

    private final Context context;

    public MenuManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MenuManager getInstance(Context context) {
        if (instance == null) {
            instance = new MenuManager(context);
        }
        return instance;
    }

    /**
     * The menu sections of the current event; empty without one.
     */
    public List<MenuSection> getMenuSections() {
        List<MenuSection> sections = CurrentEventConfigurationProvider.getMenuSectionsList(context);
        return sections != null ? sections : new ArrayList<>();
    }

    /**
     * Badge text of an entry: the unread count of the inbox it opens ("99+" above 99), null for
     * none. A style of "none" turns the badge off.
     */
    public String getBadgeTextForMeglink(Meglink meglink, String style) {
        if (meglink == null || "none".equalsIgnoreCase(style)) {
            return null;
        }
        if (!meglink.isInbox()) {
            return null;
        }
        return MessageManager.getInstance(context).getInboxBadgeText(MessageManager.parseMeglinkToInboxMessageType(meglink.getLink()));
    }

    public boolean hasInboxItem() {
        for (MenuShortcutItem item : getAllItems()) {
            if (item.getMeglink() != null && item.getMeglink().isInbox()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a restricted menu entry opens the same entity as the meglink.
     */
    public boolean isMeglinkRestricted(Meglink meglink) {
        if (meglink == null || meglink.getEntity() == null || meglink.getEntity() == DatabaseEntityHelper.DatabaseEntityAliases.NONE) {
            return false;
        }
        for (MenuShortcutItem item : getAllItems()) {
            if (item.isRestricted() && item.getMeglink() != null && item.getMeglink().getEntity() == meglink.getEntity()) {
                return true;
            }
        }
        return false;
    }

    private List<MenuShortcutItem> getAllItems() {
        List<MenuShortcutItem> items = new ArrayList<>();
        for (MenuSection section : getMenuSections()) {
            items.add(section);
            items.addAll(section.getMenuItems());
        }
        return items;
    }
}
