package com.sollezo.utils;

import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.io.File;

/**
 * Paths of the app's content storage: {@code <filesDir>/content} with the app content under
 * {@code app}, the user data under {@code user} and the event packages under
 * {@code events/<event identifier>/<subpackage>}.
 */
public class StorageUtils {

    public static StorageUtils instance;

    public static StorageUtils getInstance() {
        if (instance == null) {
            instance = new StorageUtils();
        }
        return instance;
    }

    public String getStoragePath() {
        return new File(MultiEventsApplication.getInstance().getFilesDir(), "content").getAbsolutePath();
    }

    public String getAppContentStoragePath() {
        return getStoragePath() + File.separator + "app";
    }

    public String getUserDataStoragePath() {
        return getStoragePath() + File.separator + "user";
    }

    /**
     * Root of all event packages; a downloaded event archive is extracted here into a folder named
     * after the event.
     */
    public String getEventContentStoragePath() {
        return getStoragePath() + File.separator + "events";
    }

    /**
     * Folder of the current event's downloaded files (map floors, documents); the events root
     * when no event is selected.
     */
    public String getEventAssetsStoragePath() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return getEventContentStoragePath();
        }
        return getEventContentStoragePath() + File.separator + event.getIdentifier() + File.separator + "assets";
    }
}
