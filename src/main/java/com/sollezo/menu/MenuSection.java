package com.sollezo.menu;

import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.RestrictedItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A group row of the side menu: either a section header (upper-case title, separators) or an
 * entry of its own with a meglink, optionally expandable to show its items.
 */
public class MenuSection extends MenuShortcutItem {

    private final boolean section;
    private final boolean expandable;
    private final ArrayList<MenuShortcutItem> menuItems;

    public MenuSection(String title, String icon, String style, Meglink meglink, RestrictedItem restrictedItem,
                       boolean section, boolean expandable, ArrayList<MenuShortcutItem> menuItems) {
        super(title, icon, null, style, meglink, restrictedItem);
        this.section = section;
        this.expandable = expandable;
        this.menuItems = menuItems != null ? menuItems : new ArrayList<>();
    }

    /**
     * From a configuration entry: the keys of MenuShortcutItem plus "section" and "expandable"
     * (booleans) and "items" (array of item entries).
     */
    public MenuSection(JSONObject json) {
        super(json);
        this.section = json.optBoolean("section", false);
        this.expandable = json.optBoolean("expandable", false);
        this.menuItems = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    menuItems.add(new MenuShortcutItem(item));
                }
            }
        }
    }

    public boolean isSection() {
        return section;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public ArrayList<MenuShortcutItem> getMenuItems() {
        return menuItems;
    }
}
