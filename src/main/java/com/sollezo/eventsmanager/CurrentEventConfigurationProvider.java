/*
 * Serves the current event's settings by reading the "config" objects of its subpackage
 * configurations, which Event caches per package name. No state lives in this class: every
 * accessor asks EventsManager for the current event again, so switching events takes effect on the
 * next call. When there is no event or no configuration, an empty JSON object stands in, so each
 * opt call returns its stated default. Values that name files are resolved inside the owning
 * package's directory and decoded on each call. Title bar ads and list cells go through their
 * typed configuration subclasses instead of raw values.
 */
package com.sollezo.eventsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sollezo.ApplicationManager;
import com.sollezo.R;
import com.sollezo.adapters.listbottomlabel.BottomLabel;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.configurations.ListCellsConfiguration;
import com.sollezo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings of the current event, read from its subpackage configurations:
 * {@code android_general} (general settings, start screens, menu), {@code android_home_screen}
 * (home screen and shortcuts), {@code android_titlebar_ads} and {@code android_list_cells}.
 * Without a current event every setting has its default.
 */
public class CurrentEventConfigurationProvider {

    /**
     * Names of subpackages read here, matching entries of Event.packageNames; the title bar ads
     * package name comes from TitlebarAdsConfiguration.PACKAGE_NAME instead.
     */
    public static final String GENERAL_PACKAGE = "android_general";
    public static final String HOME_SCREEN_PACKAGE = "android_home_screen";
    public static final String LIST_CELLS_PACKAGE = "android_list_cells";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, used when the general configuration has no
     * "package_size_warning_limit".
     */
    public static final int DEFAULT_PACKAGE_SIZE_WARNING_LIMIT = 10 * 1024 * 1024;

    /**
     * Looked up on each call rather than stored, so the answer follows whichever event is current;
     * Event.getConfiguration creates and reads a configuration the first time a package is asked
     * for and caches it afterwards.
     */
    private static Configuration getConfiguration(String packageName) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event == null ? null : event.getConfiguration(packageName);
    }

    /**
     * A fresh empty object without an event, so callers never test for null and every optBoolean,
     * optInt or optJSONArray falls back to its default.
     */
    private static JSONObject getValues(String packageName) {
        Configuration configuration = getConfiguration(packageName);
        return configuration == null ? new JSONObject() : configuration.getValues();
    }

    private static JSONObject getGeneralValues() {
        return getValues(GENERAL_PACKAGE);
    }

    /**
     * A nested object of the general values such as "loading_screen"; empty when the key is absent
     * or not an object, so callers chain opt calls directly.
     */
    private static JSONObject getGeneralObject(String key) {
        JSONObject object = getGeneralValues().optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    /**
     * Folds absent keys, JSON nulls and empty strings into null, e.g. {"sns_topic": ""} gives
     * null, so callers need only one test.
     */
    private static String getString(JSONObject values, String key) {
        // optString gives "null" for a JSON null.
        String value = values.isNull(key) ? null : values.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * A file of a package of the current event named by a configuration value, or null.
     */
    private static File getPackageFile(String packageName, String relativePath) {
        // Null without an event; Configuration.getFile also returns null for a null or empty path
        // or a missing file, so a getString result can be passed straight in.
        Configuration configuration = getConfiguration(packageName);
        return configuration == null ? null : configuration.getFile(relativePath);
    }

    private static Bitmap decodeFile(File file) {
        // BitmapFactory.decodeFile gives null for a file it cannot decode, so an unreadable image
        // leads to the same fallback as a missing one.
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    // ----- general

    public static String getEventDisplayName() {
        // The configured display name wins over the events list title.
        String name = getString(getGeneralValues(), "event_display_name");
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Without an event the name is also null, since the general values are empty, so the
        // method returns null.
        return name != null || event == null ? name : event.getEventTitle();
    }

    public static String getSnsTopic() {
        return getString(getGeneralValues(), "sns_topic");
    }

    /**
     * Size in bytes from which a package update asks before downloading off Wi-Fi.
     */
    public static int getPackageSizeWarningLimit() {
        // Falls back to the default above when the key is missing or not a number.
        return getGeneralValues().optInt("package_size_warning_limit", DEFAULT_PACKAGE_SIZE_WARNING_LIMIT);
    }

    /**
     * Seconds an in-app notification stays on screen.
     */
    public static int getNotificationDuration() {
        // Falls back to the app-wide duration, so an event only needs this key to override it.
        return getGeneralValues().optInt("notification_duration", AppConfigurationProvider.getNotificationDuration());
    }

    public static int getFavoriteHighlightColor() {
        // The built-in colour is used both when the key is missing and when parseColor rejects the
        // string.
        return ConfigurationUtils.parseColor(getString(getGeneralValues(), "favorite_highlight_color"), Color.rgb(0xF5, 0xA6, 0x23));
    }

    /**
     * Absolute path of the EULA page of the event, or null when it has none.
     */
    public static String getEulaFilePath() {
        // Resolved inside the general package's directory; a name pointing at a file that is not
        // on the device gives null, not a dangling path.
        File file = getPackageFile(GENERAL_PACKAGE, getString(getGeneralValues(), "eula_file"));
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Absolute path of the welcome video of the event, or null when it has none.
     */
    public static String getWelcomeVideoFilePath() {
        File file = getPackageFile(GENERAL_PACKAGE, getString(getGeneralValues(), "welcome_video_file"));
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Password protecting the event; null when it is open.
     */
    public static String getEventPasswordValue() {
        return getString(getGeneralValues(), "event_password");
    }

    public static boolean isEventPasswordCaseSensitiveEnabled() {
        return getGeneralValues().optBoolean("event_password_case_sensitive", false);
    }

    /**
     * Password protecting the event's documents; null when they are open.
     */
    public static String getDocumentsPasswordValue() {
        return getString(getGeneralValues(), "documents_password");
    }

    public static boolean isDocumentsPasswordCaseSensitiveEnabled() {
        return getGeneralValues().optBoolean("documents_password_case_sensitive", false);
    }

    /**
     * Address of the event's news feed (RSS), or null.
     */
    public static String getNewsFeedUrl() {
        return getString(getGeneralValues(), "news_rss_url");
    }

    /**
     * Entity types the event does not show ("hidden_entity_types", alias names).
     */
    public static ArrayList<DatabaseEntityAliases> getHiddenEntityTypesList() {
        ArrayList<DatabaseEntityAliases> hidden = new ArrayList<>();
        // Without the key the list is empty, so nothing is hidden.
        JSONArray names = getGeneralValues().optJSONArray("hidden_entity_types");
        if (names == null) {
            return hidden;
        }
        for (int i = 0; i < names.length(); i++) {
            try {
                // Upper-cased with Locale.ROOT so the lookup does not depend on the device
                // language, e.g. "session" becomes "SESSION" before valueOf.
                hidden.add(DatabaseEntityAliases.valueOf(names.optString(i).toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return hidden;
    }

    /**
     * Names of the imprint header and footer ("imprint_content").
     */
    public static ArrayList<String> getContentList() {
        ArrayList<String> contentList = new ArrayList<>();
        JSONArray names = getGeneralValues().optJSONArray("imprint_content");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                // Entries are kept in array order; optString turns a missing element into ""
                // rather than skipping it.
                contentList.add(names.optString(i));
            }
        }
        return contentList;
    }

    public static boolean isShowFooterEnabled() {
        return getGeneralValues().optBoolean("show_footer_enabled", false);
    }

    public static boolean isSearchInDescriptionsEnabled() {
        return getGeneralValues().optBoolean("search_in_descriptions_enabled", false);
    }

    public static boolean isSeparateSessionsAndSubsessionsEnabled() {
        return getGeneralValues().optBoolean("separate_sessions_and_subsessions_enabled", false);
    }

    public static boolean isSessionOrderByTitleEnabled() {
        return getGeneralValues().optBoolean("session_order_by_title_enabled", false);
    }

    public static boolean isShowStarInListEnabled() {
        // Defaults to true, like the share button below, unlike the other switches in this
        // section.
        return getGeneralValues().optBoolean("show_star_in_list_enabled", true);
    }

    public static boolean isShowSubsessionsInLocationEnabled() {
        return getGeneralValues().optBoolean("show_subsessions_in_location_enabled", false);
    }

    public static boolean isShowShareButtonEnabled() {
        return getGeneralValues().optBoolean("show_share_button_enabled", true);
    }

    public static boolean isRoundImagesForPeopleEnabled() {
        return getGeneralValues().optBoolean("round_images_for_people_enabled", false);
    }

    public static boolean isNewsListIconsEnabled() {
        return getGeneralValues().optBoolean("news_list_icons_enabled", false);
    }

    /**
     * When on, a news item opens its full content instead of its detail view.
     */
    public static boolean isNewsFullContentOnlyEnabled() {
        return getGeneralValues().optBoolean("news_full_content_only_enabled", false);
    }

    public static boolean isNetworkingMessagesEnabled() {
        return getGeneralValues().optBoolean("networking_messages_enabled", false);
    }

    public static boolean isNetworkingMeetingsEnabled() {
        return getGeneralValues().optBoolean("networking_meetings_enabled", false);
    }

    public static boolean isMapExhibitorInfoEnabled() {
        return getGeneralValues().optBoolean("map_exhibitor_info_enabled", false);
    }

    public static boolean isMapExhibitorLogosEnabled() {
        return getGeneralValues().optBoolean("map_exhibitor_logos_enabled", false);
    }

    // ----- loading and splash screens ("loading_screen" and "splash_screen" objects)

    public static boolean isLoadingScreenEnabled() {
        return getGeneralObject("loading_screen").optBoolean("enabled", false);
    }

    /**
     * Seconds.
     */
    public static int getLoadingScreenDuration() {
        // Duration defaults to 3 seconds, as for the splash screen.
        return getGeneralObject("loading_screen").optInt("duration", 3);
    }

    public static int getLoadingScreenBackgroundColor(Context context) {
        // Falls back to the app's own start screen colour rather than a resource colour, so the
        // loading screen matches the app start when the event sets nothing.
        return ConfigurationUtils.parseColor(getString(getGeneralObject("loading_screen"), "background_color"),
                ApplicationManager.getInstance(context).getStartScreenBackgroundColor());
    }

    /**
     * The event's loading image ("image", "image_landscape"), else the app's start screen image.
     */
    public static Drawable getLoadingScreenImage(Context context, boolean landscape) {
        // Tries the event's image first and only then the app's start screen image, so the result
        // is null only if both are missing.
        Drawable image = getScreenImage(context, getGeneralObject("loading_screen"), landscape);
        return image != null ? image : ApplicationManager.getInstance(context).getStartScreenImage(landscape);
    }

    public static boolean isSplashScreenEnabled() {
        return getGeneralObject("splash_screen").optBoolean("enabled", false);
    }

    /**
     * When blocked, the splash screen cannot be skipped.
     */
    public static boolean isSplashScreenBlocked() {
        return getGeneralObject("splash_screen").optBoolean("blocked", false);
    }

    /**
     * Seconds.
     */
    public static int getSplashScreenDuration() {
        return getGeneralObject("splash_screen").optInt("duration", 3);
    }

    public static int getSplashScreenBackgroundColor(Context context) {
        // Unlike the loading screen, the fallback here is the R.color.background_color resource.
        return ConfigurationUtils.parseColor(getString(getGeneralObject("splash_screen"), "background_color"),
                context.getResources().getColor(R.color.background_color));
    }

    public static Drawable getSplashScreenImage(Context context, boolean landscape) {
        return getScreenImage(context, getGeneralObject("splash_screen"), landscape);
    }

    /**
     * Meglink opened when the splash screen is tapped, or null.
     */
    public static String getSplashScreenLink() {
        return getString(getGeneralObject("splash_screen"), "link");
    }

    /**
     * Shared by the loading and splash screens; both keys are file names inside the general
     * package.
     */
    private static Drawable getScreenImage(Context context, JSONObject screen, boolean landscape) {
        Bitmap bitmap = null;
        if (landscape) {
            // Only in landscape is the landscape image tried first; e.g. landscape with only
            // "image" set decodes nothing here and falls through to "image".
            bitmap = decodeFile(getPackageFile(GENERAL_PACKAGE, getString(screen, "image_landscape")));
        }
        if (bitmap == null) {
            bitmap = decodeFile(getPackageFile(GENERAL_PACKAGE, getString(screen, "image")));
        }
        // Null when neither file decodes, letting callers choose their own fallback.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    // ----- menu

    /**
     * The side menu ("menu": sections with their items).
     */
    public static ArrayList<MenuSection> getMenuSectionsList(Context context) {
        ArrayList<MenuSection> sections = new ArrayList<>();
        JSONArray menu = getGeneralValues().optJSONArray("menu");
        if (menu == null) {
            return sections;
        }
        for (int i = 0; i < menu.length(); i++) {
            // Entries that are not objects are skipped, so the result may hold fewer sections than
            // the array.
            JSONObject section = menu.optJSONObject(i);
            if (section != null) {
                sections.add(new MenuSection(section));
            }
        }
        return sections;
    }

    /**
     * A menu or shortcut icon: {@code icons/<name>.png} of the event's general package, else the
     * app's drawable of that name; null when neither exists. The name may end in ".png".
     */
    public static Drawable getMenuItemIcon(Context context, String iconName) {
        if (iconName == null || iconName.isEmpty()) {
            return null;
        }
        // The anchored pattern strips only a trailing ".png", so "star.png" and "star" both lead
        // to icons/star.png.
        iconName = iconName.replaceFirst("\\.png$", "");
        Bitmap bitmap = decodeFile(getPackageFile(GENERAL_PACKAGE, "icons/" + iconName + ".png"));
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        // getIdentifier returns 0 when the app has no drawable of that name, which gives null
        // instead of a resources exception.
        int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        return identifier == 0 ? null : context.getResources().getDrawable(identifier);
    }

    // ----- home screen

    /**
     * The shortcuts of the home screen ("shortcuts").
     */
    public static ArrayList<MenuShortcutItem> getHomeJson(Context context) {
        ArrayList<MenuShortcutItem> shortcuts = new ArrayList<>();
        // Read from the home screen package, not the general one; non-object entries are skipped
        // as in the menu.
        JSONArray items = getValues(HOME_SCREEN_PACKAGE).optJSONArray("shortcuts");
        if (items == null) {
            return shortcuts;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                shortcuts.add(new MenuShortcutItem(item));
            }
        }
        return shortcuts;
    }

    public static boolean isShortcutsMaterialDesignEnabled() {
        return getValues(HOME_SCREEN_PACKAGE).optBoolean("shortcuts_material_design_enabled", false);
    }

    public static int getHomeScreenBackgroundColor(Context context) {
        return ConfigurationUtils.parseColor(getString(getValues(HOME_SCREEN_PACKAGE), "background_color"),
                context.getResources().getColor(R.color.background_color));
    }

    /**
     * The event image of the home screen ("event_image", "event_image_landscape"), or null.
     */
    public static Bitmap getHomeScreenEventImage(boolean landscape) {
        JSONObject values = getValues(HOME_SCREEN_PACKAGE);
        // Same landscape-then-default order as getScreenImage, but returning the raw Bitmap and
        // reading the home screen package.
        Bitmap bitmap = landscape ? decodeFile(getPackageFile(HOME_SCREEN_PACKAGE, getString(values, "event_image_landscape"))) : null;
        return bitmap != null ? bitmap : decodeFile(getPackageFile(HOME_SCREEN_PACKAGE, getString(values, "event_image")));
    }

    /**
     * Meglink of the content shown below the home screen image, or null.
     */
    public static String getHomeScreenContentMeglink() {
        return getString(getValues(HOME_SCREEN_PACKAGE), "content_meglink");
    }

    // ----- title bar ads

    private static TitlebarAdsConfiguration getTitlebarAdsConfiguration() {
        Configuration configuration = getConfiguration(TitlebarAdsConfiguration.PACKAGE_NAME);
        // Event.getConfiguration builds a TitlebarAdsConfiguration for this package name; any
        // other type, or no event, becomes null so callers use their defaults.
        return configuration instanceof TitlebarAdsConfiguration ? (TitlebarAdsConfiguration) configuration : null;
    }

    public static boolean isTitleBarAdsEnabled() {
        TitlebarAdsConfiguration configuration = getTitlebarAdsConfiguration();
        return configuration != null && configuration.isEnabled();
    }

    public static int getTitleBarAdsBackgroundColor(Context context) {
        TitlebarAdsConfiguration configuration = getTitlebarAdsConfiguration();
        // Without ads configuration the bar keeps the general background resource colour.
        return configuration == null ? context.getResources().getColor(R.color.background_color) : configuration.getBackgroundColor();
    }

    /**
     * Ad identifiers in display order; empty without ads.
     */
    public static String[] getTitleBarAdsDisplayOrder() {
        TitlebarAdsConfiguration configuration = getTitlebarAdsConfiguration();
        // An empty array rather than null, so callers can loop without checking.
        return configuration == null ? new String[0] : configuration.getDisplayOrder();
    }

    public static ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> getTitleBarAdsList() {
        TitlebarAdsConfiguration configuration = getTitlebarAdsConfiguration();
        return configuration == null ? new ArrayList<>() : configuration.getTitlebarAdItems();
    }

    // ----- list cells

    private static ListCellsConfiguration getListCellsConfiguration() {
        Configuration configuration = getConfiguration(LIST_CELLS_PACKAGE);
        // Event.getConfiguration builds a ListCellsConfiguration only for "android_list_cells"; if
        // that name and LIST_CELLS_PACKAGE drifted apart, this check would fail and every list
        // cell setting would quietly take its default.
        return configuration instanceof ListCellsConfiguration ? (ListCellsConfiguration) configuration : null;
    }

    /**
     * The bottom labels of a list cell of the entity; empty without an event.
     */
    public static ArrayList<BottomLabel> getCellBottomLabelListForEntity(DatabaseEntityAliases entity) {
        ListCellsConfiguration configuration = getListCellsConfiguration();
        // A new empty list without an event, so callers may add to it.
        return configuration == null ? new ArrayList<>() : configuration.getBottomLabelListForEntity(entity);
    }

    public static boolean isPeopleBottomLabelSeparated() {
        ListCellsConfiguration configuration = getListCellsConfiguration();
        // False without an event or list cells configuration.
        return configuration != null && configuration.isPeopleBottomLabelSeparated();
    }
}
