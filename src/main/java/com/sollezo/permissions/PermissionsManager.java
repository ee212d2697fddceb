package com.sollezo.permissions;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.BroadcastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access rights to events, per event uuid, as the networking server grants them:
 * {"<event uuid>": {"restricted": bool, "accessible": bool, "networking": bool}}. The default
 * permissions (for everyone) say which events need a login ("restricted"); the logged attendee's
 * own permissions say which events and which networking they may use. Both are kept in the app
 * preferences with the ETag they came with.
 */
public class PermissionsManager {

    private static final String PREF_DEFAULT_PERMISSIONS = "SHARED_PREFERENCE_DEFAULT_PERMISSIONS";
    private static final String PREF_PERMISSIONS = "SHARED_PREFERENCE_PERMISSIONS";
    private static final String PREF_DEFAULT_PERMISSIONS_ETAG = "SHARED_PREFERENCE_DEFAULT_PERMISSIONS_ETAG";
    private static final String PREF_PERMISSIONS_ETAG = "SHARED_PREFERENCE_PERMISSIONS_ETAG";

    private static PermissionsManager instance;

    private final Context context;
    private JSONObject defaultPermissions = new JSONObject();
    private JSONObject permissions = new JSONObject();

    private PermissionsManager(Context context) {
        this.context = context.getApplicationContext();
        installPermissions(false);
    }

    public static synchronized PermissionsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionsManager(context);
        }
        return instance;
    }

    /**
     * The per-event permissions of a server answer ({"events": {...}}); empty when it has none.
     */
    public static JSONObject getEventsPermissionsFromJsonObject(JSONObject response) {
        JSONObject events = response != null ? response.optJSONObject("events") : null;
        return events != null ? events : new JSONObject();
    }

    private SharedPreferences getPreferences() {
        return ApplicationManager.getInstance(context).getAppSharedPreferences();
    }

    /**
     * Loads the stored permissions. With reset, the stored ETags are dropped so the next check
     * fetches the permissions again in full.
     */
    public void installPermissions(boolean reset) {
        defaultPermissions = readJson(PREF_DEFAULT_PERMISSIONS);
        permissions = readJson(PREF_PERMISSIONS);
        if (reset) {
            getPreferences().edit().remove(PREF_DEFAULT_PERMISSIONS_ETAG).remove(PREF_PERMISSIONS_ETAG).apply();
        }
    }

    private JSONObject readJson(String key) {
        try {
            return new JSONObject(getPreferences().getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores new default or personal permissions. When the current event's permissions changed,
     * UPDATE_CONTENT_PERMISSIONS_FINISHED is announced.
     */
    public void parsePermissions(JSONObject eventsPermissions, boolean isDefault) {
        if (eventsPermissions == null) {
            return;
        }
        JSONObject before = getEffectivePermissions(EventsManager.getInstance().getCurrentEvent());
        if (isDefault) {
            defaultPermissions = eventsPermissions;
            getPreferences().edit().putString(PREF_DEFAULT_PERMISSIONS, eventsPermissions.toString()).apply();
        } else {
            permissions = eventsPermissions;
            getPreferences().edit().putString(PREF_PERMISSIONS, eventsPermissions.toString()).apply();
        }
        JSONObject after = getEffectivePermissions(EventsManager.getInstance().getCurrentEvent());
        if (!String.valueOf(before).equals(String.valueOf(after))) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT_PERMISSIONS_FINISHED);
        }
    }

    /**
     * Forgets the logged attendee's permissions (on logout).
     */
    public void clearPersonalPermissions() {
        permissions = new JSONObject();
        getPreferences().edit().remove(PREF_PERMISSIONS).remove(PREF_PERMISSIONS_ETAG).apply();
    }

    /**
     * Fetches the logged attendee's permissions, or the default ones when nobody is logged in.
     */
    public void checkForPermissionsUpdates(Context context) {
        NetworkingCall.fetchPermissions(context);
    }

    private JSONObject getEntry(JSONObject source, Event event) {
        return event == null ? null : source.optJSONObject(event.getUuid());
    }

    private JSONObject getEffectivePermissions(Event event) {
        JSONObject personal = getEntry(permissions, event);
        if (personal != null && NetworkingManager.getInstance(context).getSessionToken() != null) {
            return personal;
        }
        return getEntry(defaultPermissions, event);
    }

    /**
     * True when the event needs a login that the logged attendee's permissions (if any) do not
     * give: nobody logged in, or logged in without access.
     */
    public boolean isEventRestricted(Event event) {
        return isRestrictedByDefault(event) && !isEventAccessible(event);
    }

    private boolean isRestrictedByDefault(Event event) {
        JSONObject entry = getEntry(defaultPermissions, event);
        return entry != null && entry.optBoolean("restricted", false);
    }

    /**
     * True when the event may be opened: by the logged attendee's permissions, else when it is
     * not restricted.
     */
    public boolean isEventAccessible(Event event) {
        if (event == null) {
            return false;
        }
        JSONObject personal = getEntry(permissions, event);
        if (personal != null && NetworkingManager.getInstance(context).getSessionToken() != null) {
            return personal.optBoolean("accessible", true);
        }
        return !isRestrictedByDefault(event);
    }

    public boolean isNetworkingAccessibleForEvent(Event event) {
        JSONObject entry = getEffectivePermissions(event);
        return entry == null || entry.optBoolean("networking", true);
    }

    /**
     * Applies the permissions to the open event: menu and shortcuts are rebuilt, and when the
     * event or its networking is no longer allowed, UPDATE_PERMISSIONS_FINISHED lets the
     * activity close the event or log the attendee out of networking.
     */
    public void applyContentPermissionsToCurrentEvent() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
        if (currentEvent != null && (!isEventAccessible(currentEvent) || !isNetworkingAccessibleForEvent(currentEvent))) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED);
        }
    }

    /**
     * Reacts to changed permissions of the open event.
     */
    public void handleContentPermissionsUpdate() {
        applyContentPermissionsToCurrentEvent();
    }

    public String getPermissionsEtag() {
        return getPreferences().getString(PREF_PERMISSIONS_ETAG, null);
    }

    public void setPermissionsEtag(String etag) {
        getPreferences().edit().putString(PREF_PERMISSIONS_ETAG, etag).apply();
    }

    public String getDefaultPermissionsEtag() {
        return getPreferences().getString(PREF_DEFAULT_PERMISSIONS_ETAG, null);
    }

    public void setDefaultPermissionsEtag(String etag) {
        getPreferences().edit().putString(PREF_DEFAULT_PERMISSIONS_ETAG, etag).apply();
    }
}
