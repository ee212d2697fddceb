/*
 * Builds the request bodies and parameter maps that NetworkingCall sends through APIInterface, and
 * handles what comes back. It derives the sign-up or login endpoint and the broadcast action from
 * the authentication service and type. It also exchanges an OAuth code for the tokens that the
 * sign-up body then carries. Downloaded push messages and message details are written through
 * MessageQueries and MessageManager. After a favorites merge, it decides whether an upload is
 * still needed. All shared state lives in the app singletons (NetworkingManager, SyncManager and
 * the managers), which each method looks up from the given Context.
 */
package com.sollezo.retrofit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.AvailableTime;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.scan.ScansManager;
import com.sollezo.user_database.UserDatabaseHelper;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Request bodies, endpoints and answer handling for NetworkingCall.
 */
public class NetworkingCallUtils {

    /**
     * Content packages of an event whose installed versions are sent with an update check.
     */
    private static final String[] EVENT_PACKAGES = {"android_data", "android_general", "android_home_screen",
            "android_list_cells", "android_titlebar_ads"};

    /**
     * Trades the OAuth authorization code for tokens at the provider; runs on a background
     * thread. The sollezo access token is also kept. Empty when the exchange fails.
     */
    public static Bundle getSignupAndLoginAccessAndRefreshToken(NetworkingManager.NetworkingAuthenticationService authenticationService,
                                                                OAuth20Service service, String code) {
        // Keys are added only after a successful exchange, so a failing getAccessToken leaves the
        // bundle empty, and later getString calls on it return null.
        Bundle bundle = new Bundle();
        try {
            OAuth2AccessToken token = service.getAccessToken(code);
            bundle.putString("access_token", token.getAccessToken());
            bundle.putString("refresh_token", token.getRefreshToken());
            // Only the SOLLEZO service keeps its own access token in NetworkingManager; other
            // providers' tokens are only passed on in the bundle.
            if (authenticationService == NetworkingManager.NetworkingAuthenticationService.SOLLEZO) {
                NetworkingManager.getInstance(MultiEventsApplication.getInstance()).setSollezoAccessToken(token.getAccessToken());
            }
        } catch (Exception e) {
            // The failure is swallowed here; callers notice it only through the missing keys.
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Body of a sign-up or login: e-mail, password and names for EMAIL, the provider's tokens
     * otherwise; always this device's session id. The service is remembered as the logged
     * attendee's authentication service.
     */
    public static JSONObject buildSignupAndLoginJson(Context context, NetworkingManager.NetworkingAuthenticationService service,
                                                     NetworkingManager.NetworkingAuthenticationType type, Bundle parameters) {
        NetworkingManager networkingManager = NetworkingManager.getInstance(context);
        // Stored before the body is built and before any request is sent, so the service is saved
        // whatever the outcome of the sign-up or login.
        networkingManager.saveAuthenticationService(service);

        JSONObject json = new JSONObject();
        try {
            // EMAIL reads the bundle key "EMAIL_OR_USERNAME" for the e-mail. If a bundle entry is
            // missing, getString gives null, and org.json's put with a null value drops the key
            // from the body.
            if (service == NetworkingManager.NetworkingAuthenticationService.EMAIL) {
                json.put("email", parameters.getString("EMAIL_OR_USERNAME"));
                json.put("password", parameters.getString("password"));
                json.put("first_name", parameters.getString("first_name"));
                json.put("last_name", parameters.getString("last_name"));
            } else {
                // These keys match the ones written by getSignupAndLoginAccessAndRefreshToken, so
                // its bundle can be passed straight in.
                json.put("access_token", parameters.getString("access_token"));
                json.put("refresh_token", parameters.getString("refresh_token"));
            }
            // Added for every service, EMAIL or not, and after the service-specific fields.
            json.put("session_id", networkingManager.getSessionId());
        } catch (JSONException e) {
            // org.json only throws here for invalid numbers, so a failure is turned into an
            // unchecked exception rather than a checked one the callers must handle.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Shared by getAuthenticationEndpoint and getAuthenticationBroadcastAction, so the endpoint
     * and the broadcast always agree on sign-up versus login.
     */
    private static boolean isSignUpType(NetworkingManager.NetworkingAuthenticationType type) {
        return type == NetworkingManager.NetworkingAuthenticationType.OPEN_SIGNUP
                || type == NetworkingManager.NetworkingAuthenticationType.CLOSED_SIGNUP
                || type == NetworkingManager.NetworkingAuthenticationType.DYNAMIC_SIGN_UP;
    }

    /**
     * "auth/{service}/signup" for the sign-up types, "auth/{service}/login" otherwise, e.g.
     * "auth/linkedin/login".
     */
    public static String getAuthenticationEndpoint(NetworkingManager.NetworkingAuthenticationService service,
                                                   NetworkingManager.NetworkingAuthenticationType type) {
        // Locale.ROOT keeps the lowercasing independent of the device language; for example, EMAIL
        // with OPEN_SIGNUP gives "auth/email/signup".
        return "auth/" + service.name().toLowerCase(Locale.ROOT) + "/" + (isSignUpType(type) ? "signup" : "login");
    }

    /**
     * The action announcing the outcome of a sign-up or login; null for the service NONE.
     */
    public static BroadcastEvent.BroadcastEventAction getAuthenticationBroadcastAction(NetworkingManager.NetworkingAuthenticationService service,
                                                                                       NetworkingManager.NetworkingAuthenticationType type) {
        // Callers must handle null: a missing service or NONE has no broadcast.
        if (service == null || service == NetworkingManager.NetworkingAuthenticationService.NONE) {
            return null;
        }
        // For any login type the service does not matter; only sign-ups tell EMAIL apart from
        // account providers.
        if (!isSignUpType(type)) {
            return BroadcastEvent.BroadcastEventAction.LOGIN_FINISHED;
        }
        return service == NetworkingManager.NetworkingAuthenticationService.EMAIL
                ? BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_EMAIL_FINISHED
                : BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_ACCOUNT_FINISHED;
    }

    /**
     * {"messages": [{"uuid", "read", "deleted"}]} for the stored push messages.
     */
    public static JSONObject buildPushMessagesSyncJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // The array comes whole from MessageQueries; nothing is filtered here.
            json.put("messages", MessageQueries.getInstance(context).getPushMessagesSyncState());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Favorites, notes, scan categories and deletions of the current event, in the format that
     * the download brings back (MergeFavoritesWorker).
     */
    public static JSONObject buildFavoritesSyncJson(Context context) {
        return SyncManager.getInstance(context).getSyncJSON();
    }

    /**
     * {"available_times": [{"start_time", "end_time"}]} (epoch seconds) of the selected slots.
     */
    public static JSONObject buildAvailabilityJson(ArrayList<AvailableTime> availableTimes) {
        JSONObject json = new JSONObject();
        try {
            JSONArray times = new JSONArray();
            // Slots that are not marked available are left out. An empty or all-unavailable list
            // still sends "available_times": [], which clears the slots on the server.
            for (AvailableTime availableTime : availableTimes) {
                if (availableTime.isAvailable()) {
                    times.put(availableTime.toJson());
                }
            }
            json.put("available_times", times);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * {"packages": [{"key", "version"}]}: the installed versions of the event's packages (none
     * without an event).
     */
    public static JSONObject buildEventContentUpdateJson(Event event) {
        JSONObject json = new JSONObject();
        try {
            JSONArray packages = new JSONArray();
            // With an event, every one of the five EVENT_PACKAGES is listed, whether installed or
            // not.
            if (event != null) {
                for (String packageName : EVENT_PACKAGES) {
                    Configuration configuration = event.getConfiguration(packageName);
                    JSONObject packageJson = new JSONObject();
                    packageJson.put("key", packageName);
                    // A package with no configuration is reported as version 0.
                    packageJson.put("version", configuration != null ? configuration.getPackageVersion() : 0);
                    packages.put(packageJson);
                }
            }
            json.put("packages", packages);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * The editable profile fields; a new profile image goes along Base64-encoded as "image".
     */
    public static JSONObject buildAttendeeDetailsJson(Attendee attendee, boolean scanner, File fileToUpload) {
        JSONObject json = new JSONObject();
        try {
            json.put("first_name", attendee.getFirstName());
            json.put("last_name", attendee.getLastName());
            json.put("title", attendee.getTitle());
            json.put("company", attendee.getCompany());
            json.put("position", attendee.getPosition());
            json.put("about_me", attendee.getAboutMe());
            json.put("about_my_company", attendee.getAboutMyCompany());
            json.put("header_background", attendee.getHeaderBackground());
            // The opt-out flag travels with the profile, so a PUT of these details also overwrites
            // opted_out.
            json.put("opted_out", attendee.isOptedOut());
            json.put("scanner", scanner);
            if (fileToUpload != null) {
                // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string; a read
                // error becomes an IllegalStateException like a JSON error.
                json.put("image", Base64.encodeToString(FileUtils.readFileToByteArray(fileToUpload), Base64.NO_WRAP));
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * {"session_id", "arn"?}: which device session ends.
     */
    public static Map<String, String> buildLogoutParams(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("session_id", NetworkingManager.getInstance(activity).getSessionId());
        // The endpoint ARN is read from the app shared preferences; when push was never registered
        // it is null and the "arn" key is left out.
        String arn = ApplicationManager.getInstance(activity).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
        if (arn != null) {
            params.put("arn", arn);
        }
        return params;
    }

    /**
     * After the downloaded favorites are merged: local changes still unsent are uploaded (which
     * ends the sync), otherwise the sync is finished.
     */
    public static void handleSuccessSyncFavorites(Context context, boolean triggeredByUser) {
        // Any single pending change among favorites, notes, scan categories or scan deletions is
        // enough to start an upload.
        boolean modified = FavoritesManager.getInstance(context).isFavoritesModified()
                || NotesManager.getInstance(context).isNotesModified()
                || ScansManager.getInstance(context).isScansCategoryModified()
                || ScansManager.getInstance(context).isScansDeletionModified();
        if (modified) {
            // The upload carries triggeredByUser on and finishes the sync itself, so no finished
            // broadcast is sent on this path.
            NetworkingCall.syncFavoritesUpload(context, triggeredByUser);
        } else {
            SyncManager.getInstance(context).sendBroadcastSyncFinished();
        }
    }

    /**
     * Stores the details of a push message: {"uuid", "long_text", "detail_image", "table_image",
     * "url"}.
     */
    public static void handlePushMessageDetails(Context context, JSONObject details) {
        // Without a uuid there is no row to update, so the details are dropped.
        String uuid = details.optString("uuid", null);
        if (uuid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        putIfPresent(values, MessageQueries.LONG_TEXT, details, "long_text");
        putIfPresent(values, MessageQueries.DETAIL_IMAGE, details, "detail_image");
        putIfPresent(values, MessageQueries.TABLE_IMAGE, details, "table_image");
        putIfPresent(values, MessageQueries.URL, details, "url");
        // Skips both the database write and the observer notification when the answer held none of
        // the four fields.
        if (values.size() > 0) {
            MessageQueries.getInstance(context).updateMessage(uuid, values);
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allConversations");
        }
    }

    private static void putIfPresent(ContentValues values, String column, JSONObject json, String key) {
        // Missing and JSON-null fields are both skipped, so the stored column keeps its old value
        // rather than being blanked.
        if (json.has(key) && !json.isNull(key)) {
            values.put(column, json.optString(key));
        }
    }

    /**
     * Stores the push messages of {"messages": [{"uuid", "title", "text", "url", "date" (epoch
     * seconds), "read", "event_uuid"}]}; the menu and shortcuts are refreshed once at the end.
     */
    public static void handlePushMessages(Context context, JSONObject response) {
        // An answer without a "messages" array changes nothing.
        JSONArray messages = response.optJSONArray("messages");
        if (messages == null) {
            return;
        }
        MessageManager messageManager = MessageManager.getInstance(context);
        // Finds the last item that will actually be stored, so that only its storeOrUpdateMessage
        // call gets true. For example, with three items where the third lacks a uuid, lastIndex
        // becomes 1. If no item is valid, it ends at -1 and the loop stores nothing.
        int lastIndex = messages.length() - 1;
        while (lastIndex >= 0 && (messages.optJSONObject(lastIndex) == null
                || messages.optJSONObject(lastIndex).isNull("uuid"))) {
            lastIndex--;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null || item.isNull("uuid")) {
                continue;
            }
            // The isNull check turns a JSON null event_uuid into a Java null rather than text.
            String eventUuid = item.isNull("event_uuid") ? null : item.optString("event_uuid", null);
            Event event = eventUuid != null ? EventsManager.getInstance().getEventWithUuid(eventUuid) : null;
            // "date" arrives in seconds and Message takes milliseconds: 1000 becomes 1000000. A
            // missing date gives 0.
            Message message = new Message(item.optString("uuid"), 3, item.optLong("date") * 1000,
                    item.optString("title", null), item.optString("text", null), item.optString("url", null),
                    item.optBoolean("read", false), event);
            // Set from the uuid in the answer, even when no local event matched it and event is
            // null.
            message.setEventUuidAvailable(eventUuid != null);
            messageManager.storeOrUpdateMessage(message, i == lastIndex);
        }
    }
}
