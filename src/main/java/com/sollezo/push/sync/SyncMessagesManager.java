package com.sollezo.push.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.retrofit.NetworkingCall;

/**
 * Syncs the push messages with the networking server. The ETag of the last list received is kept
 * per event (and one for the app level), so an unchanged list is answered with 304.
 */
public class SyncMessagesManager {

    private static SyncMessagesManager instance;

    private final Context context;

    private SyncMessagesManager(Context context) {
        this.context = context;
    }

    public static synchronized SyncMessagesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncMessagesManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Downloads the push messages of the current event; local read and delete marks are uploaded
     * when nothing new came.
     */
    public void syncPushMessages() {
        NetworkingCall.syncDownloadPushMessages(context);
    }

    /**
     * Downloads the details of one push message; the response is told when it is processed.
     */
    public void syncPushMessageDetails(String messageUuid, AsyncResponse asyncResponse) {
        NetworkingCall.syncDownloadPushMessageDetails(context, messageUuid, asyncResponse);
    }

    public String getPushMessagesEtag() {
        return getPreferences().getString(getEtagKey(), null);
    }

    public void setPushMessagesEtag(String eTag) {
        getPreferences().edit().putString(getEtagKey(), eTag).apply();
    }

    public boolean userIsLoggedIn() {
        return NetworkingManager.getInstance(context).isAttendeeLogged();
    }

    private SharedPreferences getPreferences() {
        return ApplicationManager.getInstance(context).getAppSharedPreferences();
    }

    private static String getEtagKey() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        return "SHARED_PREFS_PUSH_MESSAGES_ETAG" + (currentEvent != null ? "_" + currentEvent.getUuid() : "");
    }
}
