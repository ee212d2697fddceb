package com.sollezo.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.RestrictedItem;

import org.json.JSONObject;

/**
 * One entry of the side menu or of the shortcuts bar, as configured for the current event:
 * title (a localization key), icon names, badge style, meglink, and the restriction when the
 * user may not open it.
 */
public class MenuShortcutItem {

    private final String title;
    private final String icon;
    private final String highlightedIcon;
    private final String style;
    private final Meglink meglink;
    private final RestrictedItem restrictedItem;

    public MenuShortcutItem(String title, String icon, String highlightedIcon, String style, Meglink meglink, RestrictedItem restrictedItem) {
        this.title = title;
        this.icon = icon;
        this.highlightedIcon = highlightedIcon;
        this.style = style;
        this.meglink = meglink;
        this.restrictedItem = restrictedItem;
    }

    /**
     * From a configuration entry: {"title", "icon", "icon_highlighted", "style", "meglink",
     * "restricted": {"message", "location"}}; every key is optional.
     */
    public MenuShortcutItem(JSONObject json) {
        this(json.optString("title", null),
                json.optString("icon", null),
                json.optString("icon_highlighted", null),
                json.optString("style", null),
                TextUtils.isEmpty(json.optString("meglink", null)) ? null : new Meglink(json.optString("meglink")),
                json.optJSONObject("restricted") != null ? new RestrictedItem(json.optJSONObject("restricted")) : null);
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getStyle() {
        return style;
    }

    public Meglink getMeglink() {
        return meglink;
    }

    public RestrictedItem getRestrictedItem() {
        return restrictedItem;
    }

    public boolean isRestricted() {
        return restrictedItem != null;
    }

    public Drawable getShortcutNormalDrawable(Context context) {
        return TextUtils.isEmpty(icon) ? null : CurrentEventConfigurationProvider.getMenuItemIcon(context, icon);
    }

    /**
     * The icon for the selected state; null when none is configured.
     */
    public Drawable getShortcutHighlightedDrawable(Context context) {
        return TextUtils.isEmpty(highlightedIcon) ? null : CurrentEventConfigurationProvider.getMenuItemIcon(context, highlightedIcon);
    }
}
