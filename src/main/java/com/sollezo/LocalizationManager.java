package com.sollezo;

import android.content.Context;
import android.text.TextUtils;

import com.sollezo.eventsmanager.ConfigurationUtils;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Localised texts. The strings live in {@code localization.json} ({"<language>": {key: text}}) of
 * the app content package, and the current event's {@code android_general} package may override
 * them. The language is the device language when the app content has it, else the app's default
 * language.
 */
public class LocalizationManager {

    public static final String LOCALIZATION_FILE = "localization.json";
    public static final String DEFAULT_LANGUAGE = "en";

    public static Map<String, String> strings;
    public static String loadedFor;
    public static JSONObject appLocalization;

    public static synchronized String getString(String key) {
        if (key == null) {
            return null;
        }
        if (EventsManager.getInstance().isLocalizationKeysEnabled()) {
            return key;
        }
        String text = getStrings().get(key);
        return text == null ? key : text;
    }

    /**
     * Drops the loaded strings, so the next call reads them again (after a package update).
     */
    public static synchronized void reset() {
        strings = null;
        loadedFor = null;
        appLocalization = null;
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The language of the content texts: the device language when the app content offers it.
     */
    public static synchronized String getCurrentLanguage() {
        JSONObject appStrings = getAppLocalization();
        String deviceLanguage = getDeviceLanguage();
        if (appStrings != null && appStrings.has(deviceLanguage)) {
            return deviceLanguage;
        }
        String defaultLanguage = EventsManager.getInstance().getAppConfigurationValues().optString("default_language", DEFAULT_LANGUAGE);
        return TextUtils.isEmpty(defaultLanguage) ? DEFAULT_LANGUAGE : defaultLanguage;
    }

    /**
     * Locale for formatting content (dates) in the content language.
     */
    public static Locale getLocale(Context context) {
        String language = getCurrentLanguage();
        if (language.equals(getDeviceLanguage())) {
            return getCurrentLocale(context);
        }
        return new Locale(language);
    }

    /**
     * The locale the context's resources run with.
     */
    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    private static JSONObject getAppLocalization() {
        if (appLocalization == null) {
            appLocalization = ConfigurationUtils.readJson(new File(EventsManager.getInstance().getAppPackageDirectory(), LOCALIZATION_FILE));
        }
        return appLocalization;
    }

    private static Map<String, String> getStrings() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        String language = getCurrentLanguage();
        String key = (event == null ? "" : event.getIdentifier()) + "/" + language;
        if (strings == null || !key.equals(loadedFor)) {
            Map<String, String> loaded = new HashMap<>();
            putStrings(loaded, getAppLocalization(), language);
            if (event != null) {
                putStrings(loaded, ConfigurationUtils.readJson(new File(event.getSubpackageDirectory("android_general"), LOCALIZATION_FILE)), language);
            }
            strings = loaded;
            loadedFor = key;
        }
        return strings;
    }

    /**
     * Adds the texts of the language, falling back to the default language for missing keys.
     */
    private static void putStrings(Map<String, String> target, JSONObject localization, String language) {
        if (localization == null) {
            return;
        }
        for (String lang : new String[]{DEFAULT_LANGUAGE, language}) {
            JSONObject texts = localization.optJSONObject(lang);
            if (texts == null) {
                continue;
            }
            Iterator<String> keys = texts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.put(key, texts.optString(key));
            }
        }
    }
}
