package com.sollezo.favorites.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.sollezo.ApplicationManager;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.scan.ScansManager;
import com.sollezo.utils.BroadcastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the favorites, notes and scan categories/deletions of the current event with the
 * networking server: download of the merged state (NetworkingCall.syncFavoritesDownload, applied
 * by MergeFavoritesWorker), then upload of the local state. Also keeps the user's sync setting,
 * the time and device of the last sync, and shows the offline / logged-out reminders.
 */
public class SyncManager {

    // Sections of the sync JSON
    public static final String FAVORITES_KEY_PARAMETER = "favorites";
    public static final String NOTES_KEY_PARAMETER = "notes";
    public static final String CATEGORIES_KEY_PARAMETER = "categories";
    public static final String DELETION_KEY_PARAMETER = "deletions";
    public static final String LAST_SYNC_KEY_PARAMETER = "last_sync";
    public static final String DEVICE_KEY_PARAMETER = "device";

    // Keys of one synced item
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String VALUE_KEY = "value";
    public static final String TYPE_KEY = "type";
    public static final String DELETED_KEY = "deleted";

    public static final String SYNC_ENABLED_PREFERENCE = "PREFERENCE_SYNC";
    public static final String LAST_SYNC_TIMESTAMP_PREFERENCE = "LAST_SYNC_TIMESTAMP";
    public static final String SYNC_DEVICE_PREFERENCE = "SYNC_DEVICE";

    /**
     * A sync that has not reported back after this long no longer blocks a new one.
     */
    public static final long SYNC_TIMEOUT_MILLIS = 2 * 60 * 1000L;

    public static SyncManager instance;

    public final Context context;
    public boolean syncOfflineReminderDisplayed = false;
    public long syncStartedAt = 0L;

    public SyncManager(Context context) {
        this.context = context;
    }

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSyncEnabled() {
        return ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean(SYNC_ENABLED_PREFERENCE, true);
    }

    public void setSyncEnabled(boolean enabled) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean(SYNC_ENABLED_PREFERENCE, enabled).apply();

        if (enabled) {
            startSync(true);
        }
    }

    /**
     * Syncing needs networking, the user's consent, a logged attendee and an open event.
     */
    public boolean canSync() {
        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()
                && isSyncEnabled()
                && NetworkingManager.getInstance(context).isAttendeeLogged()
                && EventsManager.getInstance().getCurrentEvent() != null;
    }

    public synchronized boolean isSyncRunning() {
        return syncStartedAt > 0 && System.currentTimeMillis() - syncStartedAt < SYNC_TIMEOUT_MILLIS;
    }

    public void setSyncOfflineReminderDisplayed(boolean displayed) {
        syncOfflineReminderDisplayed = displayed;
    }

    public boolean isSyncOfflineReminderDisplayed() {
        return syncOfflineReminderDisplayed;
    }

    /**
     * Tells whether a sync can start now; when it cannot, the reason is shown where it helps:
     * the login reminder when the user asked for the sync, the offline reminder once per offline
     * period (or whenever the user asked).
     *
     * @return true when no sync should be started now
     */
    public boolean showContentSyncDialog(Activity activity, boolean forceSync, boolean forceContentInfoRequest) {
        if (isSyncRunning()) {
            return true;
        }

        if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() || !isSyncEnabled()) {
            stopRefreshingWhenForced(forceSync);
            return true;
        }

        if (!NetworkingManager.getInstance(context).isAttendeeLogged()) {
            if (forceContentInfoRequest) {
                MegDialogManager.showSyncLoginReminderDialog(activity);
            }
            stopRefreshingWhenForced(forceSync);
            return true;
        }

        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            if (forceContentInfoRequest || !syncOfflineReminderDisplayed) {
                MegDialogManager.showSyncOfflineReminderDialog(activity);
                syncOfflineReminderDisplayed = true;
            }
            stopRefreshingWhenForced(forceSync);
            return true;
        }

        return false;
    }

    /**
     * A refresh spinner started by the user stops through a failure broadcast without message.
     */
    public final void stopRefreshingWhenForced(boolean forceSync) {
        if (forceSync) {
            sendBroadcastSyncFailed(false, false);
        }
    }

    /**
     * Starts a sync unless one is running or syncing is not possible. The download's result is
     * merged by MergeFavoritesWorker; its success uploads the local state and ends with
     * SYNC_FINISHED, any failure with SYNC_FAILED.
     */
    public void startSync(boolean triggeredByUser) {
        synchronized (this) {
            if (!canSync() || isSyncRunning()) {
                return;
            }
            syncStartedAt = System.currentTimeMillis();
        }

        NetworkingCall.syncFavoritesDownload(context, triggeredByUser);
    }

    /**
     * The local state of the current event for the upload: favorites, notes, scan categories
     * and deletions, with the time of the last sync and this device.
     */
    public JSONObject getSyncJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(FAVORITES_KEY_PARAMETER, FavoritesManager.getInstance(context).getFavoritesSyncJSON());
            json.put(NOTES_KEY_PARAMETER, NotesManager.getInstance(context).getNotesSyncJSON());
            json.put(CATEGORIES_KEY_PARAMETER, ScansManager.getInstance(context).getCategoriesSyncJSON());
            json.put(DELETION_KEY_PARAMETER, ScansManager.getInstance(context).getDeletionsSyncJSON());
            json.put(LAST_SYNC_KEY_PARAMETER, getLastSyncTimestamp());
            json.put(DEVICE_KEY_PARAMETER, Build.BRAND + Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getLastSyncTimestamp() {
        return getPreferences().getLong(LAST_SYNC_TIMESTAMP_PREFERENCE, 0L);
    }

    public void setLastSyncTimestamp(long timestamp) {
        getPreferences().edit().putLong(LAST_SYNC_TIMESTAMP_PREFERENCE, timestamp).apply();
    }

    /**
     * Device of the last sync, this device until one is recorded.
     */
    public String getSyncDevice() {
        return getPreferences().getString(SYNC_DEVICE_PREFERENCE, Build.BRAND + Build.MODEL);
    }

    public void setSyncDevice(String device) {
        getPreferences().edit().putString(SYNC_DEVICE_PREFERENCE, device).apply();
    }

    public SharedPreferences getPreferences() {
        return EventsManager.getEventSharedPreferences(context);
    }

    public void sendBroadcastSyncFinished() {
        synchronized (this) {
            syncStartedAt = 0L;
        }
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED);
    }

    /**
     * @param showSync        sent as BROADCAST_PARAM: the failure concerns a real sync attempt
     * @param triggeredByUser sent as BROADCAST_SECOND_PARAM: the user asked, so a dialog is shown
     */
    public void sendBroadcastSyncFailed(boolean showSync, boolean triggeredByUser) {
        synchronized (this) {
            syncStartedAt = 0L;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("BROADCAST_PARAM", showSync);
        bundle.putBoolean("BROADCAST_SECOND_PARAM", triggeredByUser);

        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.SYNC_FAILED, bundle);
    }
}
