package com.sollezo.eventsmanager;

import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of one package: its {@code config.json} ({"version": n, "config": {...}}).
 * An event subpackage lives in {@code events/<event>/<package>}; without an event identifier the
 * package is an app content package in {@code app/<package>}.
 */
public class Configuration {

    public static final String CONFIG_FILE = "config.json";

    public JSONObject configuration;
    public JSONObject values = new JSONObject();
    public String packageName;
    public String eventIdentifier;
    public int packageVersion;

    public Configuration() {
    }

    public Configuration(String eventIdentifier, String packageName) {
        setEventIdentifier(eventIdentifier);
        this.packageName = packageName;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getPackageName() {
        return packageName;
    }

    public File getPackageDirectory() {
        if (eventIdentifier == null) {
            return new File(StorageUtils.getInstance().getAppContentStoragePath(), packageName);
        }
        return PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName);
    }

    /**
     * A file of the package, or null when the path is empty or the file does not exist.
     */
    public File getFile(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }
        File file = new File(getPackageDirectory(), relativePath);
        return file.exists() ? file : null;
    }

    public int getPackageVersion() {
        return packageVersion;
    }

    /**
     * Sets the installed version and writes it into the package's config.json.
     */
    public void setPackageVersion(int packageVersion) {
        this.packageVersion = packageVersion;
        try {
            if (configuration == null) {
                configuration = new JSONObject();
            }
            configuration.put("version", packageVersion);
            ConfigurationUtils.writeJson(new File(getPackageDirectory(), CONFIG_FILE), configuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "config" object of the package; empty when the package has none.
     */
    public JSONObject getValues() {
        return values;
    }

    /**
     * Reads the package's config.json again and rebuilds the values from it.
     *
     * @return whether the package has a readable configuration
     */
    public boolean update() {
        configuration = ConfigurationUtils.readJson(new File(getPackageDirectory(), CONFIG_FILE));
        packageVersion = configuration == null ? 0 : configuration.optInt("version", 0);
        try {
            populateConfigurationValues();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return configuration != null;
    }

    public void populateConfigurationValues() throws JSONException {
        JSONObject config = configuration == null ? null : configuration.optJSONObject("config");
        values = config == null ? new JSONObject() : config;
    }

    /**
     * Splits a comma-separated value, e.g. "PEOPLE, LOCATION" gives {"PEOPLE", "LOCATION"} when
     * trimmed. Empty segments are dropped.
     */
    public String[] toSegmentsArray(String value, boolean trim) {
        ArrayList<String> segments = new ArrayList<>();
        if (value != null) {
            for (String segment : value.split(",")) {
                String part = trim ? segment.trim() : segment;
                if (!part.isEmpty()) {
                    segments.add(part);
                }
            }
        }
        return segments.toArray(new String[0]);
    }
}
