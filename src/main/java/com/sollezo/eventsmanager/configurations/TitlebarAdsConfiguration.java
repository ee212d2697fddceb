/*
 * Reads an event's title bar ad settings from its configuration values into plain fields and a
 * list of ad items. populateConfigurationValues fills the enabled flag, background color and
 * display order first, then builds one TitlebarAdItem per "ads" entry. Each item keeps only a File
 * handle, and the image is decoded when getAdFile is called.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.ConfigurationUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title bar ads of an event (subpackage {@code android_titlebar_ads}):
 * {"enabled", "background_color", "display_order": "id1,id2", "ads": [{"id", "file", "link",
 * "duration" (seconds), "blocked"}]}, where "file" is an image of the package.
 */
public class TitlebarAdsConfiguration extends Configuration {

    public static final String PACKAGE_NAME = "android_titlebar_ads";

    public boolean enabled;
    /**
     * White is the value until populateConfigurationValues runs, and the same color is passed
     * there as the parse fallback.
     */
    public int backgroundColor = Color.WHITE;
    /**
     * Starts empty rather than null, so callers can iterate before any configuration has been
     * read.
     */
    public String[] displayOrder = new String[0];
    public ArrayList<TitlebarAdItem> titlebarAdItems = new ArrayList<>();

    /**
     * One ad: an image shown for its duration, opening its link when tapped.
     */
    public static class TitlebarAdItem {
        public final String id;
        public final String link;
        public final int duration;
        public final boolean blocked;
        public final File adFile;

        public TitlebarAdItem(String id, String link, int duration, boolean blocked, File adFile) {
            this.id = id;
            this.link = link;
            this.duration = duration;
            this.blocked = blocked;
            this.adFile = adFile;
        }

        public String getId() {
            return id;
        }

        public String getLink() {
            return link;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isBlocked() {
            return blocked;
        }

        /**
         * The decoded image, or null when the package has no such file.
         */
        public Bitmap getAdFile() {
            // Decodes the file again on every call; BitmapFactory.decodeFile also returns null
            // when the file exists but can't be decoded.
            return adFile == null ? null : BitmapFactory.decodeFile(adFile.getAbsolutePath());
        }
    }

    public TitlebarAdsConfiguration(String eventIdentifier) {
        super(eventIdentifier, PACKAGE_NAME);
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        // The base step runs first, and every field below is then read from getValues().
        super.populateConfigurationValues();
        JSONObject config = getValues();
        enabled = config.optBoolean("enabled", false);
        // Color.WHITE is the fallback handed to parseColor, matching the field's initial value.
        backgroundColor = ConfigurationUtils.parseColor(config.optString("background_color"), Color.WHITE);
        displayOrder = toSegmentsArray(config.optString("display_order"), true);

        // A fresh list on each call means a repeated populate replaces the ads instead of
        // appending duplicates.
        titlebarAdItems = new ArrayList<>();
        JSONArray ads = config.optJSONArray("ads");
        // Without an "ads" array the list stays empty, but the enabled flag, color and order set
        // above are kept.
        if (ads == null) {
            return;
        }
        for (int i = 0; i < ads.length(); i++) {
            // getJSONObject and getString("id") throw JSONException for a non-object entry or a
            // missing id, which ends the parse and keeps the items added before it.
            JSONObject ad = ads.getJSONObject(i);
            // Missing keys default to a null link, a 5-second duration and not blocked; a missing
            // "file" reaches getFile as "".
            titlebarAdItems.add(new TitlebarAdItem(ad.getString("id"), ad.optString("link", null),
                    ad.optInt("duration", 5), ad.optBoolean("blocked", false), getFile(ad.optString("file"))));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String[] getDisplayOrder() {
        return displayOrder;
    }

    public ArrayList<TitlebarAdItem> getTitlebarAdItems() {
        return titlebarAdItems;
    }
}
