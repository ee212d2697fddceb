package com.sollezo.eventsmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the app content configuration and the events it lists, the current event, and the
 * app-wide user settings; extracts the bundled app content and bundled events on first launch.
 * <p>
 * The app content package {@code android_app} ({@code <storage>/app/android_app}) has
 * {@code config.json} with the app settings and {"events": [...]}, {@code localization.json}
 * and {@code legal/}. The APK bundles it as {@code assets/bundle/android_app.tar}, and the
 * bundled events as {@code assets/bundle/android_events_content.tar}
 * ({@code android_events_content/<event>.tar.gz}, each holding {@code <event>/<subpackage>.tar.gz});
 * both are plain tar, since aapt stores a ".gz" asset unpacked.
 */
public class EventsManager {

    public static final String APP_PACKAGE = "android_app";
    public static final String[] appPackageNames = {APP_PACKAGE};

    public static final String BUNDLE_ASSETS_FOLDER = "bundle";
    public static final String BUNDLED_EVENTS_ARCHIVE = "android_events_content.tar";

    public static EventsManager instance;

    public Context context;
    public final Map<String, Configuration> appConfigurations = new HashMap<>();
    public final ArrayList<Event> events = new ArrayList<>();
    public Event currentEvent;
    public ArrayList<Event> tempUpComingEvents = new ArrayList<>();
    public ArrayList<Event> tempPastEvents = new ArrayList<>();

    public static synchronized EventsManager getInstance() {
        if (instance == null) {
            instance = new EventsManager();
        }
        return instance;
    }

    /**
     * Preferences of the current event (favorites state, EULA, page positions, ...); shared
     * preferences of "no event" while none is selected.
     */
    public static SharedPreferences getEventSharedPreferences(Context context) {
        Event event = getInstance().getCurrentEvent();
        String name = event == null ? "eventPreferences" : "eventPreferences_" + event.getIdentifier();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context != null ? context : MultiEventsApplication.getInstance();
    }

    /**
     * Creates the storage folders and points the package manager at the event packages.
     */
    public void init() {
        PackageManager.getInstance().setContext(getContext());
        File eventsDirectory = new File(StorageUtils.getInstance().getEventContentStoragePath());
        eventsDirectory.mkdirs();
        new File(StorageUtils.getInstance().getAppContentStoragePath()).mkdirs();
        new File(StorageUtils.getInstance().getUserDataStoragePath()).mkdirs();
        PackageManager.getInstance().setPackagesRootDirectory(eventsDirectory);
    }

    // ----- app content

    /**
     * Reads the configuration of every app content package again.
     */
    public void loadAllAppConfigurations() {
        synchronized (this) {
            for (String packageName : appPackageNames) {
                getConfiguration(packageName).update();
            }
        }
        LocalizationManager.reset();
    }

    /**
     * The configuration of an app content package (read from the device on first use).
     */
    public synchronized Configuration getConfiguration(String appPackageName) {
        Configuration configuration = appConfigurations.get(appPackageName);
        if (configuration == null) {
            configuration = new Configuration(null, appPackageName);
            configuration.update();
            appConfigurations.put(appPackageName, configuration);
        }
        return configuration;
    }

    /**
     * The "config" values of the app content package; empty before it is extracted.
     */
    public JSONObject getAppConfigurationValues() {
        return getConfiguration(APP_PACKAGE).getValues();
    }

    public File getAppPackageDirectory() {
        return getConfiguration(APP_PACKAGE).getPackageDirectory();
    }

    /**
     * Loads the app configuration from the app content.
     *
     * @return false when the app content has no readable configuration
     */
    public boolean loadDynamicAppConfiguration() {
        loadAllAppConfigurations();
        return getConfiguration(APP_PACKAGE).configuration != null;
    }

    // ----- events

    /**
     * Builds the events list from the app configuration ("events"), keeping the state of the
     * events already known.
     *
     * @return false when the app configuration has no events list
     */
    public synchronized boolean prepareEvents() {
        JSONArray list = getAppConfigurationValues().optJSONArray("events");
        if (list == null) {
            return false;
        }
        ArrayList<Event> prepared = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            if (json == null || json.optString("identifier").isEmpty()) {
                continue;
            }
            Event known = getEventFromIdentifier(json.optString("identifier"));
            prepared.add(known != null ? known : new Event(json));
        }
        events.clear();
        events.addAll(prepared);
        if (currentEvent != null && !events.contains(currentEvent)) {
            currentEvent = null;
        }
        return true;
    }

    /**
     * Sets the content status of every event that is not being downloaded or extracted from what
     * is on the device.
     */
    public synchronized void updateEventsContentStatusFlag() {
        for (Event event : events) {
            if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting) {
                continue;
            }
            event.setContentStatus(event.isContentOnDevice() ? Event.EventContentStatus.ContentOnDevice : Event.EventContentStatus.ContentNotOnDevice);
        }
    }

    public synchronized boolean eventContentIsBeingDownloadedOrExtracted() {
        for (Event event : events) {
            if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting) {
                return true;
            }
        }
        return false;
    }

    public synchronized ArrayList<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized ArrayList<Event> getUpComingEvents() {
        ArrayList<Event> upcoming = new ArrayList<>();
        for (Event event : events) {
            if (event.isUpcoming()) {
                upcoming.add(event);
            }
        }
        return upcoming;
    }

    public synchronized ArrayList<Event> getPastEvents() {
        ArrayList<Event> past = new ArrayList<>();
        for (Event event : events) {
            if (!event.isUpcoming()) {
                past.add(event);
            }
        }
        return past;
    }

    /**
     * Upcoming events first, then past ones.
     */
    public ArrayList<Event> getUpcomingAndPastEvents() {
        ArrayList<Event> all = getUpComingEvents();
        all.addAll(getPastEvents());
        return all;
    }

    public ArrayList<Event> getNonHiddenEvents(List<Event> eventList) {
        ArrayList<Event> visible = new ArrayList<>();
        for (Event event : eventList) {
            if (event != null && !event.isHidden()) {
                visible.add(event);
            }
        }
        return visible;
    }

    public void setTempUpComingEvents(ArrayList<Event> tempUpComingEvents) {
        this.tempUpComingEvents = tempUpComingEvents;
    }

    public void setTempPastEvents(ArrayList<Event> tempPastEvents) {
        this.tempPastEvents = tempPastEvents;
    }

    public synchronized Event getEventFromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (Event event : events) {
            if (identifier.equalsIgnoreCase(event.getIdentifier())) {
                return event;
            }
        }
        return null;
    }

    public synchronized Event getEventWithUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        for (Event event : events) {
            if (uuid.equalsIgnoreCase(event.getUuid())) {
                return event;
            }
        }
        return null;
    }

    /**
     * The event named by "default_event" in the app configuration, else the first upcoming
     * visible event, else the first event.
     */
    public synchronized Event getDefaultEvent() {
        Event event = getEventFromIdentifier(getAppConfigurationValues().optString("default_event", null));
        if (event != null) {
            return event;
        }
        ArrayList<Event> upcoming = getNonHiddenEvents(getUpComingEvents());
        if (!upcoming.isEmpty()) {
            return upcoming.get(0);
        }
        return events.isEmpty() ? null : events.get(0);
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Makes the event current and loads its configurations; null leaves the event.
     */
    public void setCurrentEvent(Event event) {
        currentEvent = event;
        if (event != null) {
            event.loadConfigurations();
        }
        LocalizationManager.reset();
    }

    public boolean isEventAccessible(Event event) {
        return PermissionsManager.getInstance(getContext()).isEventAccessible(event);
    }

    // ----- user settings

    private SharedPreferences getAppPreferences() {
        return getContext().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    public boolean isEmailNotificationsEnabled() {
        return getAppPreferences().getBoolean("EMAIL_NOTIFICATIONS_ENABLED", true);
    }

    public void setEmailNotificationsEnabled(boolean enabled) {
        getAppPreferences().edit().putBoolean("EMAIL_NOTIFICATIONS_ENABLED", enabled).apply();
    }

    public boolean isAnalyticsEnabled() {
        return getAppPreferences().getBoolean("ANALYTICS_ENABLED", false);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        getAppPreferences().edit().putBoolean("ANALYTICS_ENABLED", enabled).apply();
    }

    public boolean isDeveloperOptionsEnabled() {
        return getAppPreferences().getBoolean("DEVELOPER_OPTIONS_ENABLED", false);
    }

    public void setDeveloperOptionsEnabled(boolean enabled) {
        getAppPreferences().edit().putBoolean("DEVELOPER_OPTIONS_ENABLED", enabled).apply();
    }

    /**
     * When on, LocalizationManager shows the keys instead of the texts.
     */
    public boolean isLocalizationKeysEnabled() {
        return getContext() != null && getAppPreferences().getBoolean("LOCALIZATION_KEYS_ENABLED", false);
    }

    public void setLocalizationKeysEnabled(boolean enabled) {
        getAppPreferences().edit().putBoolean("LOCALIZATION_KEYS_ENABLED", enabled).apply();
    }

    // ----- bundled content

    /**
     * Extracts the app content packages bundled in the APK into the app content storage.
     */
    public boolean extractBundledAppContent() {
        init();
        File appContentDirectory = new File(StorageUtils.getInstance().getAppContentStoragePath());
        for (String packageName : appPackageNames) {
            File archive = new File(appContentDirectory, packageName + ".tar");
            if (!copyAsset(BUNDLE_ASSETS_FOLDER + "/" + archive.getName(), archive)
                    || !PackageManager.extractArchive(archive, appContentDirectory)
                    || !new File(appContentDirectory, packageName + File.separator + Configuration.CONFIG_FILE).isFile()) {
                return false;
            }
        }
        loadAllAppConfigurations();
        return true;
    }

    /**
     * Extracts the events bundled in the APK into the event storage and announces
     * EXTRACT_BUNDLED_EVENTS_FINISHED, EXTRACT_BUNDLED_EVENTS_FAILED, or
     * COPY_BUNDLED_EVENTS_BUNDLE_FAILED when the bundle cannot be copied out of the APK.
     */
    public boolean extractBundledEventsContent() {
        init();
        loadAllAppConfigurations();
        prepareEvents();

        File eventsDirectory = new File(StorageUtils.getInstance().getEventContentStoragePath());
        File bundle = new File(eventsDirectory, BUNDLED_EVENTS_ARCHIVE);
        if (!copyAsset(BUNDLE_ASSETS_FOLDER + "/" + BUNDLED_EVENTS_ARCHIVE, bundle)) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.COPY_BUNDLED_EVENTS_BUNDLE_FAILED);
            return false;
        }

        boolean success = PackageManager.getInstance().extractPackagesBundleToDirectory(bundle, eventsDirectory);
        updateEventsContentStatusFlag();
        BroadcastUtils.sendBroadcastEvent(success ? BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FINISHED
                : BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLED_EVENTS_FAILED);
        return success;
    }

    private boolean copyAsset(String assetPath, File target) {
        try (InputStream in = getContext().getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
