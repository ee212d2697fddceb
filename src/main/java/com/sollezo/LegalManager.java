package com.sollezo;

import android.content.Context;

import com.sollezo.eventsmanager.ConfigurationUtils;
import com.sollezo.eventsmanager.EventsManager;

import java.io.File;

/**
 * Legal texts (HTML) of the app content package: {@code legal/<key>_<language>.html}, or
 * {@code legal/<key>.html} when the language has none.
 */
public class LegalManager {

    /**
     * @return the HTML text, or null when the app content has no such text
     */
    public static String getLegal(Context context, String key) {
        File legalDirectory = new File(EventsManager.getInstance().getAppPackageDirectory(), "legal");
        File localized = new File(legalDirectory, key + "_" + LocalizationManager.getCurrentLanguage() + ".html");
        if (localized.exists()) {
            return ConfigurationUtils.readFile(localized);
        }
        return ConfigurationUtils.readFile(new File(legalDirectory, key + ".html"));
    }
}
