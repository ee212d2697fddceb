/*
 * Downloads the attendee list with a conditional request and writes it into the local attendees
 * table. sync() checks and sets a flag under the instance lock and sends the stored ETag; the
 * Retrofit callback either hands a 200 body to a new thread that stores rows, saves the new ETag
 * and notifies observers, or ends the sync at once for any other result. A 401 also broadcasts
 * that the session token is invalid. Each response and failure path ends in syncFinished, so a
 * later sync can start.
 */
package com.sollezo.nativenetworking.list;

import android.content.Context;

import com.google.gson.JsonElement;
import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.retrofit.APIInterface;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.ApiClientProvider;

/**
 * Keeps the attendees table in step with the networking server: GET attendees (with the ETag of
 * the last answer) gives {"attendees": [...]}; 304 means unchanged. Observers of "allAttendees"
 * are notified after an update.
 */
public class AttendeesSyncManager {

    /**
     * Holds the last ETag; read when a request is sent and written only after all rows are stored.
     */
    private static final String PREF_ATTENDEES_ETAG = "SHARED_PREFERENCE_ATTENDEES_ETAG";

    private static AttendeesSyncManager instance;

    /**
     * The application context, so the singleton does not keep the first caller's activity alive.
     */
    private final Context context;
    /**
     * Read and written only inside synchronized methods, so the check in sync() cannot interleave
     * with the reset from the callback or the storing thread.
     */
    private boolean syncInProgress;

    private AttendeesSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers cannot create two instances; the context of later callers
     * is ignored.
     */
    public static synchronized AttendeesSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new AttendeesSyncManager(context);
        }
        return instance;
    }

    /**
     * Starts a sync unless one runs or no attendee is logged in.
     */
    public synchronized void sync() {
        NetworkingManager networkingManager = NetworkingManager.getInstance(context);
        if (syncInProgress || !networkingManager.isAttendeeLogged()) {
            return;
        }
        // Set before the request is enqueued and kept until syncFinished, so calls in between are
        // dropped, not queued.
        syncInProgress = true;

        // Null when no earlier sync stored an ETag; passed to fetchAttendees as is.
        String etag = ApplicationManager.getInstance(context).getAppSharedPreferences().getString(PREF_ATTENDEES_ETAG, null);
        ApiClientProvider.getNetworkingClient().create(APIInterface.class).fetchAttendees(AppConfigurationProvider.getNetworkApiKey(),
                networkingManager.getSessionToken(), LocalizationManager.getDeviceLanguage(), etag).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {
                // Retrofit delivers this callback on Android's main thread, so the database writes
                // move to their own thread and the flag stays set until they end. 304 and every
                // other code fall through without touching the table.
                if (response.code() == 200 && response.body() != null) {
                    final String body = response.body().toString();
                    // Null when the server sends no ETag; SharedPreferences treats putString with
                    // null as removing the key.
                    final String newEtag = response.headers().get("ETag");
                    new Thread(() -> {
                        storeAttendees(body, newEtag);
                        syncFinished();
                    }).start();
                    return;
                }
                // The session-token event goes out before the flag is cleared; other error codes
                // end silently.
                if (response.code() == 401) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                }
                syncFinished();
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                syncFinished();
            }
        });
    }

    private synchronized void syncFinished() {
        syncInProgress = false;
    }

    private void storeAttendees(String body, String etag) {
        try {
            // A missing "attendees" key or a bad element throws into the catch below, skipping the
            // ETag and the notification; rows already written stay, e.g. if element 2 of 10 fails,
            // rows 0 and 1 are kept.
            JSONArray attendees = new JSONObject(body).getJSONArray("attendees");
            AttendeeQueries queries = AttendeeQueries.getInstance(context);
            for (int i = 0; i < attendees.length(); i++) {
                // Existing attendees are updated in place; attendees missing from the answer are
                // not removed here.
                queries.insertOrUpdateAttendee(Attendee.attendeeFromJSON(context, attendees.getJSONObject(i)));
            }
            // Saved only after every row is written, so an interrupted store sends the old ETag
            // next time and the server is not told the data is current.
            ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putString(PREF_ATTENDEES_ETAG, etag).apply();
            // The same key the attendees list loader is built with.
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allAttendees");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
