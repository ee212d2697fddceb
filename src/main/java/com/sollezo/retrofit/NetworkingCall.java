/*
 * Sends the app's asynchronous Retrofit requests to the networking and content servers and turns
 * each HTTP outcome into app-wide BroadcastEvent actions or changes to shared local state. A
 * method typically reads the session token from NetworkingManager, an API key from
 * AppConfigurationProvider or ApplicationManager and the device language, builds a call through
 * ApiClientProvider and APIInterface, and enqueues it; callers get no return value and must listen
 * for the matching broadcast instead. Request bodies come from NetworkingCallUtils, and results
 * are written into singletons such as NetworkingManager, PermissionsManager, SyncMessagesManager,
 * FavoritesManager and EventsManager. Content and package downloads continue in AsyncJob
 * background tasks after the first response, and merging downloaded favorites is handed to a
 * WorkManager job.
 */
package com.sollezo.retrofit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.arasthel.asyncjob.AsyncJob;
import com.bumptech.glide.load.model.GlideUrl;
import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.favorites.workers.MergeFavoritesWorker;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.interfaces.SettingsPreferenceListener;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.availability.AvailableTime;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.scan.ScansManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.CustomHttpUrlFetcher;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.UrlUtils;
import com.google.gson.JsonElement;
import com.sollezo.push.amazon.AWSConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiClientProvider;

/**
 * Holds only static methods and no fields, so nothing is shared between calls inside the class;
 * all state the requests depend on or change lives in the singletons they read and write.
 */
public class NetworkingCall {

    /**
     * Requests the tag set of the current event with the stored session token. On a 200 that
     * carries a tags object, that object is broadcast as a JSON string on TAGS_FETCHED_FROM_SERVER
     * for listeners to parse; 401 and 403 get their own session and activation actions, and every
     * other outcome ends in TAGS_FETCHED_FROM_SERVER_FAILURE.
     */
    public static void fetchTags(final Context context) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        // Without a current event there is no event UUID to send, so the method returns before any
        // request and no broadcast of any kind follows.
        if (currentEvent == null) {
            return;
        }

        String eventId = currentEvent.getUuid();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        Call<JsonElement> call;

        call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).fetchTags(apiToken, eventId, sessionToken, LocalizationManager.getDeviceLanguage());

        // enqueue returns at once and delivers exactly one of onResponse or onFailure later, so
        // the method has finished long before any tags arrive.
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                // error gathers every path that should end in the generic failure broadcast, an
                // unexpected status or a parse exception, so that broadcast is sent exactly once
                // after the switch.
                boolean error = false;

                switch (response.code()) {

                    case 200:

                        try {

                            // The body is a Gson JsonElement; its toString() yields JSON text that
                            // org.json parses again. A null body or a body that is not a JSON
                            // object throws here and is turned into error by the catch.
                            JSONObject responseObject = new JSONObject(response.body().toString());

                            // An empty object such as {} counts as failure; the return skips the
                            // check after the switch, so the failure action is still sent only
                            // once.
                            if (responseObject.length() == 0) {
                                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.TAGS_FETCHED_FROM_SERVER_FAILURE);
                                return;
                            }

                            if (responseObject.has("tags")) {
                                JSONObject tagsResponse = responseObject.getJSONObject("tags");

                                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.TAGS_FETCHED_FROM_SERVER,
                                        tagsResponse.toString());
                            }
                        } catch (Exception ignored) {
                            error = true;
                        }
                        break;

                    // 401 and 403 are reported with their own actions and not as a tags failure,
                    // so the failure listener stays silent for them.
                    case 401:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;

                    case 403:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ATTENDEE_NOT_ACTIVATED);
                        break;

                    default:
                        error = true;
                        break;
                }

                if (error) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.TAGS_FETCHED_FROM_SERVER_FAILURE);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.TAGS_FETCHED_FROM_SERVER_FAILURE);
                // Cancelling a call whose transport already failed has no further effect; every
                // onFailure in this class ends the same way after its broadcast.
                call.cancel();
            }
        });
    }


    /**
     * Posts the old and new password with the session token and reports the outcome on
     * CHANGE_PASSWORD_FINISHED as a NetworkResult: Succeeded for 200, RequestFailed for every
     * other status and for transport errors.
     */
    public static void changePassword(final Context context, String oldPassword, String newPassword) {

        // A null context returns before any request, so a screen waiting for
        // CHANGE_PASSWORD_FINISHED receives nothing in that case.
        if (context == null) {
            return;
        }

        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        Map<String, String> sendMap = new HashMap<>();
        sendMap.put("old_password", oldPassword);
        sendMap.put("new_password", newPassword);

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).changePassword(apiToken, sessionToken, LocalizationManager.getDeviceLanguage(), sendMap)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                        // Only 200 counts as success here; a 401 is folded into RequestFailed and,
                        // unlike most calls in this class, sends no SESSION_TOKEN_INVALID.
                        switch (response.code()) {
                            case 200:
                                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.CHANGE_PASSWORD_FINISHED, NetworkingConstants.NetworkResult.Succeeded);
                                break;
                            default:
                                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.CHANGE_PASSWORD_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.CHANGE_PASSWORD_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                        call.cancel();
                    }
                });
    }

    /**
     * Signs up or logs in with the values in parameters, sent as one JSON object built for the
     * given service and type. On success it stores the returned session token and permissions,
     * sets the attendee flags that fit the authentication type and clears cached news; then it
     * broadcasts a NetworkResult, an optional second message and an optional meglink on the action
     * NetworkingCallUtils maps from service and type.
     */
    public static void signupAndLogin(final Context context, Bundle parameters, NetworkingManager.NetworkingAuthenticationService authenticationService, NetworkingManager.NetworkingAuthenticationType authenticationType) {

        if (context == null) {
            return;
        }

        // A null bundle returns silently before any request; unlike a failed request it produces
        // no broadcast.
        if (parameters == null) {
            return;
        }

        retrofit2.Call<JsonElement> call;
        JSONObject object = NetworkingCallUtils.buildSignupAndLoginJson(context, authenticationService, authenticationType, parameters);

        // The JSON goes out as a raw UTF-8 request body, so the server receives the object as
        // NetworkingCallUtils built it rather than as form fields.
        RequestBody signupAndLoginRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        APIInterface apiService = ApiClientProvider.getNetworkingClient().create(APIInterface.class);

        // Closed sign-up is the only branch that also sends the existing session token, through
        // closedSignupAndLogin; every other type calls signupAndLogin with the API key, endpoint
        // value, language and body.
        if (!NetworkingManager.isClosedSignUpAuthenticationType(authenticationType)) {
            call = apiService.signupAndLogin(AppConfigurationProvider.getNetworkApiKey(),
                    NetworkingCallUtils.getAuthenticationEndpoint(authenticationService, authenticationType),
                    LocalizationManager.getDeviceLanguage(),
                    signupAndLoginRequestBody
            );
        } else {
            String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
            call = apiService.closedSignupAndLogin(AppConfigurationProvider.getNetworkApiKey(),
                    NetworkingCallUtils.getAuthenticationEndpoint(authenticationService, authenticationType),
                    sessionToken,
                    LocalizationManager.getDeviceLanguage(),
                    signupAndLoginRequestBody
            );
        }

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                // networkResult, secondMessage and meglink are filled by the switch and travel
                // together in a single BroadcastEvent at the end; meglink stays null unless a new
                // user should be sent to profile editing.
                NetworkingConstants.NetworkResult networkResult = null;
                String secondMessage = null;
                Meglink meglink = null;

                switch (response.code()) {

                    case 200:

                        try {

                            JSONObject responseObject = new JSONObject(response.body().toString());

                            networkResult = NetworkingConstants.NetworkResult.Succeeded;

                            // A 200 without a non-empty session token becomes RequestFailed, and
                            // then no token, permission or flag is stored.
                            String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseObject);

                            if (!TextUtils.isEmpty(sessionToken)) {

                                // The new token replaces the stored one before anything else;
                                // later requests in this class read it back through
                                // getSessionToken.
                                NetworkingManager.getInstance(context).setSessionToken(sessionToken);

                                JSONObject eventPermissionsObject = PermissionsManager.getEventsPermissionsFromJsonObject(responseObject);
                                // false marks this as the user's own permission set;
                                // fetchPermissions passes true only when it loads the default set
                                // without a session.
                                PermissionsManager.getInstance(context).parsePermissions(eventPermissionsObject, false);

                                // A new user gets an edit-profile meglink unless the service is
                                // LINKEDIN, FACEBOOK or SOLLEZO. Example: EMAIL sign-up with
                                // new_user true yields the link; FACEBOOK with new_user true
                                // leaves meglink null; a response without new_user never yields
                                // it.
                                if (responseObject.has("new_user") &&
                                        responseObject.getBoolean("new_user") &&
                                        // No profile redirect for these authentication services
                                        (!authenticationService.equals(NetworkingManager.NetworkingAuthenticationService.LINKEDIN) &&
                                                !authenticationService.equals(NetworkingManager.NetworkingAuthenticationService.FACEBOOK) && !authenticationService.equals(NetworkingManager.NetworkingAuthenticationService.SOLLEZO))) {
                                    meglink = new Meglink("meglink://networking/edit_profile");
                                }

                                // Dynamic types set all three flags; open or closed sign-up sets
                                // signed up and logged in; login types set logged in and email
                                // authenticated. The branches are tested in this order, so a type
                                // matching more than one takes the first.
                                if (NetworkingManager.isDynamicAuthenticationType(authenticationType)) {
                                    NetworkingManager.getInstance(context).setAttendeeSignedUpSuccessfully(true);
                                    NetworkingManager.getInstance(context).setAttendeeLoggedInSuccessfully(true);
                                    NetworkingManager.getInstance(context).setAttendeeEmailAuthenticatedSuccessfully(true);
                                } else if (NetworkingManager.isOpenSignUpAuthenticationType(authenticationType) || NetworkingManager.isClosedSignUpAuthenticationType(authenticationType)) {
                                    NetworkingManager.getInstance(context).setAttendeeSignedUpSuccessfully(true);
                                    NetworkingManager.getInstance(context).setAttendeeLoggedInSuccessfully(true);
                                    // For EMAIL sign-up the email-authenticated flag is left
                                    // unchanged; every other service sets it together with the
                                    // sign-up flags.
                                    if (!authenticationService.equals(NetworkingManager.NetworkingAuthenticationService.EMAIL)) {
                                        NetworkingManager.getInstance(context).setAttendeeEmailAuthenticatedSuccessfully(true);
                                    }
                                } else if (NetworkingManager.getInstance(context).isLoginNetworkingAuthenticationType(authenticationType)) {
                                    NetworkingManager.getInstance(context).setAttendeeLoggedInSuccessfully(true);
                                    NetworkingManager.getInstance(context).setAttendeeEmailAuthenticatedSuccessfully(true);
                                }

                                // Clear the cached news after the user changed
                                DatabaseUtils.deleteEventNewsTableContents(context);
                            } else {
                                networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                            }
                        } catch (Exception e) {
                            // Any parse error, such as a missing body or a new_user value that is
                            // not a boolean, turns the result into RequestFailed.
                            networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                        }
                        break;
                    case 401:
                        // 401 is reported as Invalid, a result distinct from RequestFailed, and
                        // carries no second message.
                        networkResult = NetworkingConstants.NetworkResult.Invalid;
                        break;
                    default:
                        networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                        // 422 keeps RequestFailed but adds the localized identity-already-taken
                        // text as secondMessage; the error-body check below can still change the
                        // result to EmailTaken while that text stays.
                        if (response.code() == 422) {
                            secondMessage = LocalizationManager.getString("signup_failure_identity_already_taken");
                        }

                        // For open or closed sign-up the error body is read for a code field, and
                        // only the exact value signup_failure_email_already_taken turns the result
                        // into EmailTaken. string() consumes the error body, and a missing or
                        // non-JSON body is caught, leaving RequestFailed.
                        if (NetworkingManager.isClosedSignUpAuthenticationType(authenticationType) ||
                                NetworkingManager.isOpenSignUpAuthenticationType(authenticationType)) {
                            try {
                                JSONObject responseObject = new JSONObject(response.errorBody().string());
                                String responseMessageCode = null;
                                try {
                                    responseMessageCode = responseObject.getString("code");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (responseMessageCode != null && responseMessageCode.equals("signup_failure_email_already_taken")) {
                                    networkResult = NetworkingConstants.NetworkResult.EmailTaken;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                }

                // A null action means nobody is notified, yet any token, permissions and flags
                // written above remain stored.
                BroadcastEvent.BroadcastEventAction broadcastAction = NetworkingCallUtils.getAuthenticationBroadcastAction(authenticationService, authenticationType);

                if (broadcastAction == null) {
                    return;
                }

                BroadcastEvent broadcastEvent = new BroadcastEvent();
                broadcastEvent.setBroadcastEventAction(broadcastAction);
                // The NetworkResult is carried as the event message and is one of Succeeded,
                // Invalid, RequestFailed or EmailTaken, since each branch of the switch assigns
                // it.
                broadcastEvent.setMessage(networkResult);
                broadcastEvent.setMeglink(meglink);
                if (secondMessage != null) {
                    broadcastEvent.setSecondMessage(secondMessage);
                }

                BroadcastUtils.sendBroadcastEvent(broadcastEvent);
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {

                // Transport failures always report RequestFailed with a localized generic error
                // text as second message, while response failures get a second message only for
                // 422.
                BroadcastEvent.BroadcastEventAction broadcastAction = NetworkingCallUtils.getAuthenticationBroadcastAction(authenticationService, authenticationType);
                if (broadcastAction == null) {
                    return;
                }

                BroadcastEvent broadcastEvent = new BroadcastEvent();
                broadcastEvent.setBroadcastEventAction(broadcastAction);
                broadcastEvent.setMessage(NetworkingConstants.NetworkResult.RequestFailed);
                broadcastEvent.setSecondMessage(LocalizationManager.getString("error_message_request_failed"));

                BroadcastUtils.sendBroadcastEvent(broadcastEvent);
                call.cancel();

            }
        });

    }

    /**
     * Verifies an access code. With closedNetworking it is added to the current session through
     * addAccessCodeAuthorization, which also sends the session token and language; otherwise
     * loginAccessCodeAuthorization sends only the API key and the code. The same flag chooses
     * which of two actions carries the NetworkResult.
     */
    public static void accessCodeAuthorization(final Context context, String accessCode, boolean closedNetworking) {

        if (context == null) {
            return;
        }

        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        String deviceLanguage = LocalizationManager.getDeviceLanguage();

        Map<String, String> sendMap = new HashMap<>();
        sendMap.put("access_code", accessCode);

        Call<JsonElement> call;

        if (closedNetworking) {
            call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).addAccessCodeAuthorization(apiToken, sessionToken, deviceLanguage, sendMap);
        } else {
            call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).loginAccessCodeAuthorization(apiToken, sendMap);
        }

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                NetworkingConstants.NetworkResult networkResult = null;

                switch (response.code()) {

                    case 200:

                        try {

                            JSONObject responseObject = new JSONObject(response.body().toString());

                            String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseObject);

                            // On a 200 with a token the session and permissions are replaced and
                            // access-code authentication is marked done; without a token the
                            // result is RequestFailed and nothing is stored.
                            if (!TextUtils.isEmpty(sessionToken)) {

                                NetworkingManager.getInstance(context).setSessionToken(sessionToken);

                                JSONObject eventPermissionsObject = PermissionsManager.getEventsPermissionsFromJsonObject(responseObject);
                                PermissionsManager.getInstance(context).parsePermissions(eventPermissionsObject, false);

                                NetworkingManager.getInstance(context).setAccessCodeAuthenticationSuccessful(true);

                                networkResult = NetworkingConstants.NetworkResult.Succeeded;

                            } else {
                                networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                            }
                        } catch (Exception e) {
                            networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                        }

                        break;

                    case 401:
                        // 401 maps to Failed here, not to Invalid as in the login and profile
                        // calls, so listeners of these two actions must test for Failed.
                        networkResult = NetworkingConstants.NetworkResult.Failed;
                        break;

                    case 403:
                        // 403 is taken as an already activated code: the access-code and signed-up
                        // flags are both set although no new token arrives, and the result is
                        // AlreadyActivated.
                        NetworkingManager.getInstance(context).setAccessCodeAuthenticationSuccessful(true);
                        NetworkingManager.getInstance(context).setAttendeeSignedUpSuccessfully(true);
                        networkResult = NetworkingConstants.NetworkResult.AlreadyActivated;
                        break;

                    default:
                        networkResult = NetworkingConstants.NetworkResult.RequestFailed;
                }

                // The flag that chose the endpoint also chooses the action, so each caller listens
                // on the action that matches the call it made.
                BroadcastEvent.BroadcastEventAction broadcastAction = closedNetworking ?
                        BroadcastEvent.BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED :
                        BroadcastEvent.BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED;

                BroadcastUtils.sendBroadcastWithResult(broadcastAction, networkResult);
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(closedNetworking ?
                        BroadcastEvent.BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED :
                        BroadcastEvent.BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                call.cancel();
            }
        });

    }

    /**
     * Uploads the local inbox state as JSON from buildPushMessagesSyncJson. A 200 or 304 clears
     * the messages-modified flag; any other status, 401 included, leaves it set so a later sync
     * tries the upload again. SYNC_MESSAGES_FINISHED follows every response and every transport
     * failure.
     */
    public static void uploadPushMessages(Context context) {

        if (context == null) {
            return;
        }

        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        // This call uses the app API key from ApplicationManager rather than the networking key
        // from AppConfigurationProvider used by most other requests.
        String eventApiKey = ApplicationManager.getInstance(context).getApiKey();

        RequestBody userUpdateRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), NetworkingCallUtils.buildPushMessagesSyncJson(context).toString());

        // The session token fills both the first and the fourth argument of
        // syncUploadPushMessages, the same pattern the push-message download calls use.
        Call<Void> call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).syncUploadPushMessages(
                sessionToken, eventApiKey, sessionToken, LocalizationManager.getDeviceLanguage(), userUpdateRequestBody);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                switch (response.code()) {
                    case 200:
                    case 304:
                        MessageManager.getInstance(context).setMessagesModified(false);
                        break;
                    case 401:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;
                    default:
                        break;
                }

                // Sent after every status, so the sync screen ends its waiting state even when the
                // upload was rejected.
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_MESSAGES_FINISHED);
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_MESSAGES_FINISHED);
                call.cancel();
            }
        });
    }

    /**
     * Delegates unchanged to uploadPushMessages; syncDownloadPushMessages calls it when the
     * download brought nothing new and local message changes are pending.
     */
    public static void retryPushMessagesUpload(final Context context) {
        uploadPushMessages(context);
    }

    /**
     * Fetches availability times for the current event with the session token and rebroadcasts the
     * response object as a JSON string on LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER,
     * leaving parsing to the listeners. 401 and 403 get the session and activation actions; every
     * other problem ends in the not-fetched failure action.
     */
    public static void fetchMeetingsAvailability(final Context context) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent == null) {
            return;
        }

        String eventId = currentEvent.getUuid();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).fetchMeetingsAvailability(apiToken, eventId, sessionToken, LocalizationManager.getDeviceLanguage()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                boolean error = false;

                // The body may be null
                if (response.code() == 200 && response.body() == null) {
                    // A 200 with no body is answered with the failure action before the switch, so
                    // the parse below never meets a null body on a success code.
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
                    return;
                }

                switch (response.code()) {

                    case 200:

                        try {

                            JSONObject responseObject = new JSONObject(response.body().toString());

                            // Parsing and serializing again confirms the body is a JSON object; an
                            // array or other value throws and ends in the failure action.
                            String jsonString = responseObject.toString();

                            BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER, jsonString);

                        } catch (Exception e) {
                            error = true;
                        }

                        break;

                    case 401:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;

                    case 403:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ATTENDEE_NOT_ACTIVATED);
                        break;

                    default:
                        error = true;
                        break;
                }

                if (error) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
                call.cancel();
            }
        });
    }

    /**
     * Sends newAvailableTimeArrayList as JSON from buildAvailabilityJson for the current event and
     * reports Succeeded, Invalid for 401 or RequestFailed on
     * ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED. With no current event nothing is sent and nothing
     * is broadcast.
     */
    public static void meetingsAvailabilityUpdate(Context context, ArrayList<AvailableTime> newAvailableTimeArrayList) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent == null) {
            return;
        }

        String eventId = currentEvent.getUuid();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        JSONObject availabilityJSONObject = NetworkingCallUtils.buildAvailabilityJson(newAvailableTimeArrayList);

        RequestBody availabilityUpdateRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), availabilityJSONObject.toString());

        Call<Void> call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).meetingsAvailabilityUpdate(apiToken, eventId, sessionToken, LocalizationManager.getDeviceLanguage(), availabilityUpdateRequestBody);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                NetworkingConstants.NetworkResult result;

                switch (response.code()) {

                    case 200:
                        result = NetworkingConstants.NetworkResult.Succeeded;
                        break;

                    case 401:
                        // Unlike the availability fetch, a 401 here sends no
                        // SESSION_TOKEN_INVALID; it only reports Invalid in the result.
                        result = NetworkingConstants.NetworkResult.Invalid;
                        break;

                    default:
                        result = NetworkingConstants.NetworkResult.RequestFailed;
                        break;
                }

                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED, result);
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                call.cancel();
            }
        });
    }

    /**
     * Uploads the JSON from buildFavoritesSyncJson for the current event. A 200 clears the
     * favorites, notes, scans-category and scans-deletion modified flags and tells SyncManager the
     * sync finished; every other status and every transport failure reports a failed sync through
     * SyncManager, passing triggeredByUser on.
     */
    public static void syncFavoritesUpload(Context context, boolean triggeredByUser) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent == null) {
            return;
        }

        RequestBody userUpdateRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), NetworkingCallUtils.buildFavoritesSyncJson(context).toString());

        String eventIdentifier = currentEvent.getUuid();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        Call<Void> call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).syncFavoritesUpload(
                apiToken, eventIdentifier, sessionToken, LocalizationManager.getDeviceLanguage(), userUpdateRequestBody);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                switch (response.code()) {
                    case 200:
                        // Each flag is tested before clearing, so a setter runs only when the
                        // value actually changes; none of the four is cleared unless the status is
                        // 200.
                        if (FavoritesManager.getInstance(context).isFavoritesModified()) {
                            FavoritesManager.getInstance(context).setFavoritesModified(false);
                        }

                        if (NotesManager.getInstance(context).isNotesModified()) {
                            NotesManager.getInstance(context).setNotesModified(false);
                        }

                        if (ScansManager.getInstance(context).isScansCategoryModified()) {
                            ScansManager.getInstance(context).setScansCategoryModified(false);
                        }

                        if (ScansManager.getInstance(context).isScansDeletionModified()) {
                            ScansManager.getInstance(context).setScansDeletionModified(false);
                        }

                        SyncManager.getInstance(context).sendBroadcastSyncFinished();
                        break;

                    case 401:
                        // 401 sends SESSION_TOKEN_INVALID and then falls into the default branch,
                        // so a failed-sync broadcast follows it.
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        // falls through

                    default:
                        // Every status other than 200 ends here with the same two arguments that
                        // onFailure uses.
                        SyncManager.getInstance(context).sendBroadcastSyncFailed(true, triggeredByUser);
                        break;
                }
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                SyncManager.getInstance(context).sendBroadcastSyncFailed(true, triggeredByUser);
                call.cancel();
            }
        });
    }

    /**
     * Downloads the server favorites data for the current event. An empty object means nothing to
     * merge and completes the sync at once. Otherwise the JSON is written to to_sync.json in the
     * user data directory, stored again in event shared preferences under FAVORITES_SYNC_JSON, and
     * MergeFavoritesWorker is enqueued with triggered_by_user to merge it later.
     */
    public static void syncFavoritesDownload(final Context context, boolean triggeredByUser) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent == null) {
            return;
        }

        String eventIdentifier = currentEvent.getUuid();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String apiToken = AppConfigurationProvider.getNetworkApiKey();

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).syncFavoritesDownload(apiToken, eventIdentifier, sessionToken, LocalizationManager.getDeviceLanguage()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                // These two flags decide the single failure broadcast after the switch: it is
                // skipped on success and on 401, which has already told listeners about the token.
                boolean succeed = false;
                boolean sentExpiredSessionTokenBroadcast = false;

                switch (response.code()) {

                    case 200:

                        try {

                            JSONObject responseObject = new JSONObject(response.body().toString());

                            // No data on the server, nothing to merge
                            if (responseObject.length() == 0) {
                                // With an empty server object no worker is queued, and
                                // NetworkingCallUtils.handleSuccessSyncFavorites completes the
                                // sync from this callback.
                                NetworkingCallUtils.handleSuccessSyncFavorites(context, triggeredByUser);
                            } else {
                                // Store in storage
                                boolean createdDir;
                                // The directory is created when missing; a failed mkdirs is only
                                // logged on screen, and the file steps below still run.
                                String userDataStoragePath = StorageUtils.getInstance().getUserDataStoragePath();

                                File storagePath = new File(userDataStoragePath);
                                if (!storagePath.exists()) {
                                    createdDir = storagePath.mkdirs();
                                } else {
                                    createdDir = true;
                                }

                                if (!createdDir) {
                                    OnScreenLogging.logOnScreen("Error creating user data storage path");
                                }

                                File myFile = new File(userDataStoragePath, "to_sync.json");

                                // An older to_sync.json is deleted first so the file holds only
                                // this response.
                                if (myFile.exists()) {
                                    FileUtils.deleteFile(myFile);
                                }

                                try {
                                    // createNewFile returns false when the file already exists; a
                                    // false result is logged with the same message as a directory
                                    // failure.
                                    boolean createdFile = myFile.createNewFile();

                                    if (!createdFile) {
                                        OnScreenLogging.logOnScreen("Error creating user data storage path");
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                                FileWriter writer = null;

                                try {
                                    // The writer is closed inside the try and again in finally; a
                                    // second close has no effect, and the finally close covers the
                                    // path where write throws.
                                    writer = new FileWriter(myFile);
                                    writer.write(responseObject.toString());

                                    OnScreenLogging.logOnScreen("Successfully created to sync file with json data");

                                    writer.flush();
                                    writer.close();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (writer != null) {
                                        try {
                                            writer.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }

                                // Save this json to shared preferences also
                                SharedPreferences eventSharedPreferences = EventsManager.getEventSharedPreferences(context);
                                // The same JSON is also kept under FAVORITES_SYNC_JSON; apply()
                                // updates the in-memory preferences at once and writes to disk in
                                // the background without reporting errors.
                                eventSharedPreferences.edit().putString("FAVORITES_SYNC_JSON", responseObject.toString()).apply();


                                Map<String, Object> inputMap = new HashMap<>();

                                // Work input Data accepts only its supported value types;
                                // triggeredByUser goes in as a Boolean under triggered_by_user for
                                // MergeFavoritesWorker.
                                inputMap.put("triggered_by_user", triggeredByUser);
                                Data input = new Data.Builder().putAll(inputMap).build();

                                // No constraints are set on the request, and the merge runs after
                                // this callback returns, so succeed becomes true before the merge
                                // outcome is known.
                                OneTimeWorkRequest mergeFavoritesWorkRequest =
                                        new OneTimeWorkRequest.Builder(MergeFavoritesWorker.class)
                                                .setInputData(input)
                                                .build();

                                // Enqueue work
                                WorkManager.getInstance(context).enqueue(mergeFavoritesWorkRequest);
                            }

                            // Reached after either branch; an exception reaching the outer catch,
                            // such as a parse error or a failing WorkManager call, skips it and
                            // leads to the failed-sync broadcast.
                            succeed = true;

                        } catch (Exception ignored) {

                        }
                        break;

                    // Only 200 and 401 are handled; any other status leaves both flags false and
                    // gets the failed-sync broadcast.
                    case 401:
                        sentExpiredSessionTokenBroadcast = true;
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;
                }

                if (!succeed && !sentExpiredSessionTokenBroadcast) {
                    SyncManager.getInstance(context).sendBroadcastSyncFailed(true, triggeredByUser);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                SyncManager.getInstance(context).sendBroadcastSyncFailed(true, triggeredByUser);
                call.cancel();
            }
        });
    }

    /**
     * When isGlobitApp() is false the whole logout is handed to NetworkingLogoutUtils. Otherwise a
     * cancelable progress dialog is shown while the server logout runs, and the result arrives as
     * LOGOUT_SUCCESSFUL, SESSION_TOKEN_INVALID or LOGOUT_FAILED; this path itself clears no local
     * login state.
     */
    public static void logoutUser(final Activity activity) {

        if (!AppConfigurationProvider.isGlobitApp()) {
            NetworkingLogoutUtils.logoutUser(activity);
            return;
        }

        // A dialog must be shown on the UI thread, so this method has to be called from it; the
        // activity also supplies the theme.
        ProgressDialog progressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(activity));
        progressDialog.setMessage(LocalizationManager.getString("logout"));
        // Being cancelable, the dialog can be dismissed by the user while the request keeps
        // running, and the callback still sends its broadcast.
        progressDialog.setCancelable(true);
        progressDialog.show();

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).logoutUser(
                AppConfigurationProvider.getNetworkApiKey(),
                NetworkingManager.getInstance(activity).getSessionToken(),
                LocalizationManager.getDeviceLanguage(),
                NetworkingCallUtils.buildLogoutParams(activity)
        ).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(@NotNull Call<JSONObject> call,
                                   @NotNull Response<JSONObject> response) {
                // The dialog is dismissed first on every path, including the early return.
                dismissProgressDialog();
                if (response == null) {
                    return;
                }
                // isSuccessful covers every 2xx status, not only the 200 most other callbacks in
                // this class test for.
                if (response.isSuccessful()) {
                    BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.LOGOUT_SUCCESSFUL, null);
                } else if (response.code() == 401) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                } else {
                    BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.LOGOUT_FAILED, null);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JSONObject> call, @NotNull Throwable t) {
                dismissProgressDialog();
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.LOGOUT_FAILED, null);
                call.cancel();
            }

            // isShowing guards against dismissing a dialog the user has already cancelled.
            private void dismissProgressDialog() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Follows the server path of logoutUser with the delete label, the deleteUserProfile endpoint
     * and DELETE_SUCCESSFUL or DELETE_FAILED; it runs for every app, with no isGlobitApp check.
     */
    public static void deleteUserProfile(final Activity activity) {

        ProgressDialog progressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(activity));
        progressDialog.setMessage(LocalizationManager.getString("delete"));
        progressDialog.setCancelable(true);
        progressDialog.show();

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).deleteUserProfile(
                AppConfigurationProvider.getNetworkApiKey(),
                NetworkingManager.getInstance(activity).getSessionToken(),
                LocalizationManager.getDeviceLanguage()
        ).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(@NotNull Call<JSONObject> call,
                                   @NotNull Response<JSONObject> response) {
                dismissProgressDialog();
                if (response == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.DELETE_SUCCESSFUL, null);
                } else if (response.code() == 401) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                } else {
                    BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.DELETE_FAILED, null);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JSONObject> call, @NotNull Throwable t) {
                dismissProgressDialog();
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.DELETE_FAILED, null);
                call.cancel();
            }

            private void dismissProgressDialog() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Refreshes permissions with the stored ETag. Without a session token the public networking
     * token is used instead and the default permission set with its own ETag is requested; with a
     * token, the user's own set. Permissions are parsed again only when the response ETag differs
     * from the stored one, and UPDATE_PERMISSIONS_FINISHED is sent for any non-empty 200.
     */
    public static void fetchPermissions(final Context context) {

        if (context == null) {
            return;
        }

        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();

        // Without a session token the default permissions are fetched with the public token
        boolean default_permissions = TextUtils.isEmpty(sessionToken);

        if (default_permissions) {
            sessionToken = AppConfigurationProvider.getPublicNetworkingApiToken();
        }

        String apiKey = AppConfigurationProvider.getNetworkApiKey();
        String deviceLanguage = LocalizationManager.getDeviceLanguage();
        Call<JsonElement> call;

        // The stored ETag of the matching set is passed to the request, so default and user
        // permissions keep separate ETags.
        if (default_permissions) {
            call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).fetchDefaultPermissions(apiKey, sessionToken, deviceLanguage, PermissionsManager.getInstance(context).getDefaultPermissionsEtag());
        } else {
            call = ApiClientProvider.getNetworkingClient().create(APIInterface.class).fetchMyPermissions(apiKey, sessionToken, deviceLanguage, PermissionsManager.getInstance(context).getPermissionsEtag());
        }


        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                boolean succeed = false;
                boolean sentExpiredSessionTokenBroadcast = false;

                // Statuses other than 200 and 401, such as 304, leave both flags false and send no
                // broadcast.
                switch (response.code()) {

                    case 200:

                        try {

                            JSONObject responseObject = new JSONObject(response.body().toString());

                            // An empty object counts as no update; succeed stays false and nothing
                            // is broadcast.
                            if (responseObject.length() == 0) {
                                succeed = false;
                            } else {
                                succeed = true;
                                // Update permissions Etag
                                if (responseObject.length() != 0) {
                                    // Header lookup in OkHttp is case-insensitive, so etag also
                                    // matches; a missing header yields null.
                                    String eTag = response.headers().get("ETag");

                                    // Example: stored ETag a and response ETag b stores b and
                                    // parses the permissions; stored a and response a skips
                                    // parsing but still reports UPDATE_PERMISSIONS_FINISHED. An
                                    // empty stored ETag always leads to parsing.
                                    String etagToUse;
                                    if (default_permissions) {
                                        etagToUse = PermissionsManager.getInstance(context).getDefaultPermissionsEtag();
                                    } else {
                                        etagToUse = PermissionsManager.getInstance(context).getPermissionsEtag();
                                    }

                                    // Save eTag if it changed from the one we have stored
                                    if (TextUtils.isEmpty(etagToUse) || !etagToUse.equals(eTag)) {
                                        // Update eTag
                                        if (default_permissions) {
                                            PermissionsManager.getInstance(context).setDefaultPermissionsEtag(eTag);
                                        } else {
                                            PermissionsManager.getInstance(context).setPermissionsEtag(eTag);
                                        }

                                        JSONObject eventPermissionsObject = PermissionsManager.getEventsPermissionsFromJsonObject(responseObject);
                                        // The flag is true only for the default set; the login and
                                        // access-code calls pass false.
                                        PermissionsManager.getInstance(context).parsePermissions(eventPermissionsObject, default_permissions);
                                    }
                                }
                            }

                        } catch (Exception ignored) {
                            succeed = false;
                        }
                        break;

                    case 401:
                        // 401 leads to SESSION_TOKEN_INVALID after the switch; it is the only
                        // non-success outcome that sends anything.
                        sentExpiredSessionTokenBroadcast = true;
                        succeed = false;
                        break;
                }

                if (succeed) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED);
                } else if (sentExpiredSessionTokenBroadcast) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                // A transport failure sends no broadcast, so listeners of
                // UPDATE_PERMISSIONS_FINISHED get no signal in that case.
                call.cancel();
            }
        });
    }

    /**
     * Registers or unregisters the device for push notifications, sending the stored endpoint ARN
     * when one exists. The app preference SHARED_PREFS_DEVICE_TOKEN_REGISTERED becomes true only
     * after a 200 for REGISTER; every other outcome writes false.
     */
    public static void registerUnregisterDevice(Context context, NetworkingManager.NETWORK_DEVICE_ACTION action) {

        if (context == null) {
            return;
        }

        // Push Notifications
        String endPointArnToUse = ApplicationManager.getInstance(context).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);

        Map<String, String> sendMap = new HashMap<>();

        // With no stored ARN the map is sent empty rather than with a null value.
        if (endPointArnToUse != null) {
            sendMap.put("arn", endPointArnToUse);
        }

        String deviceStatus;

        // Any action other than REGISTER, null included, selects unregister_device.
        if (action == NetworkingManager.NETWORK_DEVICE_ACTION.REGISTER) {
            deviceStatus = "register_device";
        } else {
            deviceStatus = "unregister_device";
        }


        ApiClientProvider.getNetworkingClient().create(APIInterface.class).registerUnregisterDevice(AppConfigurationProvider.getNetworkApiKey(), deviceStatus, NetworkingManager.getInstance(context).getSessionToken(), LocalizationManager.getDeviceLanguage(), sendMap).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                // Example: UNREGISTER answered with 200 writes false, and REGISTER answered with
                // 500 also writes false.
                if (response.code() == 200 && action == NetworkingManager.NETWORK_DEVICE_ACTION.REGISTER) {
                    ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN_REGISTERED, true).apply();

                } else {
                    ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN_REGISTERED, false).apply();
                }
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN_REGISTERED, false).apply();
                call.cancel();
            }
        });

    }

    /**
     * Asks the server to send an access code to email, using only the networking API key and no
     * session token. The outcome goes to ACCESS_CODE_RESEND_FINISHED as Succeeded for 200,
     * EmailNotFound for 404 or RequestFailed otherwise; a null email returns with no broadcast.
     */
    public static void requestAccessCode(String email) {

        if (email == null) {
            return;
        }

        Map<String, String> sendMap = new HashMap<>();
        sendMap.put("email", email);

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).requestAccessCode(AppConfigurationProvider.getNetworkApiKey(), sendMap).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                NetworkingConstants.NetworkResult result;

                switch (response.code()) {

                    case 200:
                        result = NetworkingConstants.NetworkResult.Succeeded;
                        break;

                    case 404:
                        result = NetworkingConstants.NetworkResult.EmailNotFound;
                        break;

                    default:
                        result = NetworkingConstants.NetworkResult.RequestFailed;
                        break;
                }

                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED, result);
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                call.cancel();
            }
        });
    }

    /**
     * Same flow as requestAccessCode with the requestPassword endpoint and
     * PASSWORD_RESEND_FINISHED: 200 gives Succeeded, 404 EmailNotFound, anything else or a
     * transport error RequestFailed; a null email returns with no broadcast.
     */
    public static void requestPassword(String email) {

        if (email == null) {
            return;
        }

        Map<String, String> sendMap = new HashMap<>();
        sendMap.put("email", email);

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).requestPassword(AppConfigurationProvider.getNetworkApiKey(), sendMap).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                NetworkingConstants.NetworkResult result;

                switch (response.code()) {

                    case 200:
                        result = NetworkingConstants.NetworkResult.Succeeded;
                        break;

                    case 404:
                        result = NetworkingConstants.NetworkResult.EmailNotFound;
                        break;

                    default:
                        result = NetworkingConstants.NetworkResult.RequestFailed;
                        break;
                }

                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.PASSWORD_RESEND_FINISHED, result);
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.PASSWORD_RESEND_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                call.cancel();
            }
        });

    }

    /**
     * Downloads push-message details with the caller's apiToken and hands a non-empty object to
     * NetworkingCallUtils.handlePushMessageDetails in this callback. asyncResponse, when given, is
     * notified once after every response or transport failure, parse errors and 401 included, so
     * callers can chain later work on it.
     */
    public static void syncDownloadPushMessageDetails(final Context context, String apiToken, final AsyncResponse asyncResponse) {

        if (context == null) {
            return;
        }

        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String eventApiKey = ApplicationManager.getInstance(context).getApiKey();

        ApiClientProvider.getNetworkingClient().create(APIInterface.class).syncDownloadPushMessageDetails(apiToken, sessionToken, eventApiKey, NetworkingManager.getInstance(context).getSessionToken(), LocalizationManager.getDeviceLanguage()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                // Only 200 and 401 act; any other status goes straight to the completion notice
                // with no broadcast.
                switch (response.code()) {

                    case 200:

                        try {

                            // A parse error is only printed; the completion notice below still
                            // runs.
                            JSONObject responseObject = new JSONObject(response.body().toString());

                            // An empty object is ignored without any broadcast.
                            if (responseObject.length() != 0) {
                                NetworkingCallUtils.handlePushMessageDetails(context, responseObject);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    case 401:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;
                }

                // Tell the app that this response has been processed
                if (asyncResponse != null) {
                    asyncResponse.onAsyncResponseProcessFinish();
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                // Tell the app that this response has been processed
                if (asyncResponse != null) {
                    asyncResponse.onAsyncResponseProcessFinish();
                }
                call.cancel();
            }
        });
    }

    /**
     * Get push messages from server
     */
    public static void syncDownloadPushMessages(final Context context) {

        // Without a session token the public networking token is sent instead, so the request is
        // made before login too. The stored ETag is passed so the server can answer 304 when
        // nothing changed.
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();

        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = AppConfigurationProvider.getPublicNetworkingApiToken();
        }

        final String eTag = SyncMessagesManager.getInstance(context).getPushMessagesEtag();
        String apiKey = ApplicationManager.getInstance(context).getApiKey();

        Call<JsonElement> call;
        APIInterface apiService = ApiClientProvider.getNetworkingClient().create(APIInterface.class);

        // With a current event its UUID goes through syncDownloadPushMessagesWithEvent; without
        // one the event-less endpoint gets otherwise the same arguments.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String eventId = currentEvent.getUuid();
            call = apiService.syncDownloadPushMessagesWithEvent(sessionToken,
                    apiKey,
                    eventId,
                    sessionToken,
                    LocalizationManager.getDeviceLanguage(),
                    eTag);
        } else {
            call = apiService.syncDownloadPushMessages(
                    sessionToken,
                    apiKey,
                    sessionToken,
                    LocalizationManager.getDeviceLanguage(),
                    eTag);

        }


        // userLoggedIn is read before the request is sent, so a login or logout while it is in
        // flight does not change the upload decision below.
        final boolean userLoggedIn = SyncMessagesManager.getInstance(context).userIsLoggedIn();

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                // Stays true when the server sent no new messages
                boolean noUpdates = true;

                switch (response.code()) {

                    case 200:

                        try {
                            // final so the background lambda below can capture it.
                            final JSONObject responseObject = new JSONObject(response.body().toString());

                            if (responseObject.length() != 0) {
                                // New resource received, update ETag
                                if (responseObject.length() != 0) {
                                    String eTag = response.headers().get("ETag");
                                    // The ETag is stored in this callback while handlePushMessages
                                    // runs later in an AsyncJob background task, so
                                    // SYNC_MESSAGES_FINISHED below can be sent before the messages
                                    // are fully processed.
                                    SyncMessagesManager.getInstance(context).setPushMessagesEtag(eTag);

                                    new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(() -> {
                                        NetworkingCallUtils.handlePushMessages(context, responseObject);
                                        return Boolean.TRUE;
                                    }).create().start();
                                }
                                noUpdates = false;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            noUpdates = false;
                        }
                        break;

                    case 304:
                        // 304 leaves noUpdates true, the same as a 200 with an empty object.
                        break;

                    case 401:
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        noUpdates = false;
                        break;

                    default:
                        noUpdates = false;
                        break;
                }

                // Nothing new from the server: upload the local changes, if any
                if (noUpdates && userLoggedIn && MessageManager.getInstance(context).isMessagesModified()) {
                    // Example: a 304 while logged in with modified messages calls
                    // retryPushMessagesUpload, whose own callback then sends
                    // SYNC_MESSAGES_FINISHED; every other case sends it directly in the else
                    // branch.
                    NetworkingCall.retryPushMessagesUpload(context);
                } else {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_MESSAGES_FINISHED);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_MESSAGES_FINISHED);
                call.cancel();
            }
        });
    }

    /**
     * Posts the JSON from buildEventContentUpdateJson to the content server and expects a JSON
     * array of updates. An empty array with showNoUpdates sends UPDATE_CONTENT with the no-updates
     * marker; otherwise the array and the flag are sent, and a parse failure sends the
     * update-error marker. A transport failure sends nothing.
     */
    public static void eventContentUpdate(Event event, boolean showNoUpdates) {

        RequestBody eventUpdateRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), NetworkingCallUtils.buildEventContentUpdateJson(event).toString());

        // eventToUse stays empty when event is null, and that empty value is what
        // eventContentUpdate receives.
        String eventToUse = "";

        if (event != null) {
            eventToUse = event.getUuid();
        }

        // This method and the two download methods after it use the content client; every other
        // request in this class goes through the networking client.
        Call<JsonElement> call = ApiClientProvider.getContentClient().create(APIInterface.class).eventContentUpdate(eventToUse, eventUpdateRequestBody);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                try {

                    // No status code is checked: an error response has a null body, which throws
                    // here and ends in the update-error marker.
                    JSONArray responseArray = new JSONArray(response.body().toString());

                    // An empty array with showNoUpdates false takes the else branch and carries
                    // the empty array and false.
                    if (responseArray.length() == 0 && showNoUpdates) {
                        BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT,
                                "BROADCAST_PARAM_EVENT_NO_UPDATES"));
                    } else {
                        BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT, responseArray, showNoUpdates));
                    }

                } catch (Exception e) {
                    BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT, "BROADCAST_PARAM_EVENT_UPDATE_ERROR"));
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                // A transport failure sends no UPDATE_CONTENT broadcast.
                call.cancel();
            }
        });
    }

    /**
     * Gets a download URL for the event content, then in an AsyncJob background task downloads the
     * file into the event content directory, tracking progress on the Event, and extracts it in
     * place. The finish step sets the content status and broadcasts either the finished action
     * with meglink or the failed action.
     */
    public static void downloadAndExtractEventContent(final Context context, final Event event, final Meglink meglink) {

        if (context == null) {
            return;
        }

        APIInterface apiService = ApiClientProvider.getContentClient().create(APIInterface.class);

        // event must not be null; only context is checked above.
        Call<JsonElement> call = apiService.downloadAndExtractEventContent(event.getUuid());

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                try {

                    // The response must be a JSON object with a url string; a null body from an
                    // error status or a missing url lands in the catch, which broadcasts the
                    // failure and shows a toast.
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    String downloadUrl = jsonObject.getString("url");

                    // downloadContent runs in doInBackground and its Boolean is passed to
                    // updateContentStatus through doWhenFinished, so status and broadcast are set
                    // after all file work ends.
                    new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(() -> downloadContent(event, downloadUrl)).doWhenFinished(result -> updateContentStatus(event, meglink, result)).create().start();

                } catch (Exception e) {
                    e.printStackTrace();
                    BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED, null);
                    DialogUtils.showToast(context, LocalizationManager.getString("event_content_download_error"), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED, null);
                DialogUtils.showToast(context, LocalizationManager.getString("event_content_download_error"), Toast.LENGTH_SHORT);
                call.cancel();
            }

            // Runs inside doInBackground and returns the result of downloadAndSaveContent
            // unchanged.
            private Boolean downloadContent(Event event, String downloadUrl) {
                return downloadAndSaveContent(event, downloadUrl);
            }

            private void updateContentStatus(Event event, Meglink meglink, Boolean success) {
                BroadcastEvent.BroadcastEventAction broadcastEventAction;
                Bundle extras = new Bundle();
                extras.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());

                // false marks the content as not on device and leaves meglink out; true marks it
                // as on device and passes meglink under BROADCAST_PARAM. Progress is reset to 0 in
                // both cases.
                if (!success) {
                    broadcastEventAction = BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED;
                    event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
                } else {
                    broadcastEventAction = BroadcastEvent.BroadcastEventAction.DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED;
                    event.setContentStatus(Event.EventContentStatus.ContentOnDevice);
                    extras.putParcelable("BROADCAST_PARAM", meglink);
                }

                BroadcastUtils.sendBroadcastWithBundle(broadcastEventAction, extras);
                event.setDownloadProgress(0);
            }

            // Runs in the background job. Sets Downloading, broadcasts
            // DOWNLOAD_EVENT_CONTENT_STARTED, streams the URL into a file named after the last URL
            // segment, broadcasts DOWNLOAD_EVENT_CONTENT_FINISHED and then extracts; an exception
            // during download closes what was opened and returns false.
            private boolean downloadAndSaveContent(Event event, String downloadUrl) {

                event.setContentStatus(Event.EventContentStatus.Downloading);
                // Progress is reset before the started broadcast, so listeners do not see a value
                // left from an earlier download.
                event.setDownloadProgress(0);

                Bundle extras = new Bundle();
                extras.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
                BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED, extras);

                // FilenameUtils.getName keeps only what follows the last slash; a URL ending in
                // /files/event.zip gives event.zip.
                String fileName = FilenameUtils.getName(downloadUrl);

                File workingDir = new File(StorageUtils.getInstance().getEventContentStoragePath());
                if (!workingDir.exists()) {
                    // mkdir creates only the last directory level, so the parent of the content
                    // path must already exist.
                    workingDir.mkdir();
                }
                File myFile = new File(workingDir, fileName);

                // Spaces are escaped after the file name was taken, so a file requested as
                // my%20event.zip is saved as my event.zip.
                downloadUrl = downloadUrl.replaceAll(" ", "%20");

                CustomHttpUrlFetcher fetcher = null;
                InputStream inputStream = null;
                OutputStream output = null;

                try {

                    // UrlUtils.getUrlWithHeaders wraps the URL in a GlideUrl, which
                    // CustomHttpUrlFetcher opens; loadData returns the wrapper that supplies both
                    // the stream and the content length.
                    GlideUrl firstRequestPassUrl = UrlUtils.getUrlWithHeaders(context, downloadUrl);

                    fetcher = new CustomHttpUrlFetcher(firstRequestPassUrl);

                    CustomHttpUrlFetcher.HttpUrlFetcher urlFetcher = fetcher.loadData();

                    inputStream = urlFetcher.getInputStream();

                    int lengthOfFile = urlFetcher.getContentLength();

                    output = new FileOutputStream(myFile);

                    // Copies 1024 bytes per read and updates progress after each one. Example: for
                    // a 4096-byte file, after two full reads total is 2048 and progress is 0.5.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    while ((count = inputStream.read(data)) != -1) {
                        total += count;

                        // The float cast gives a fractional result; with long and int alone the
                        // division would stay 0 until the last byte.
                        event.setDownloadProgress(((total) / (float) lengthOfFile));

                        output.write(data, 0, count);
                    }

                    // Both streams are closed before the finished broadcast, so the file is
                    // complete on disk when DOWNLOAD_EVENT_CONTENT_FINISHED is sent and extraction
                    // starts.
                    output.flush();

                    // closing streams
                    output.close();
                    inputStream.close();

                    Bundle bundleDownloadFinished = new Bundle();
                    bundleDownloadFinished.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
                    BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FINISHED, bundleDownloadFinished);

                } catch (Exception e) {
                    // Both streams are closed with their own errors ignored, the fetcher is
                    // cleaned up and a toast is shown before returning false.
                    e.printStackTrace();

                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ignored) {
                    }

                    if (fetcher != null) {
                        fetcher.cleanup();
                    }

                    DialogUtils.showToast(context, LocalizationManager.getString("event_content_download_error"), Toast.LENGTH_SHORT);
                    return false;
                }
                // Extraction runs only after a complete download, still in the same background
                // task.
                return extractContent(myFile);
            }

            // extractPackageToDirectory unpacks into the file's own directory; a false return
            // becomes an IOException so both outcomes share the catch. The toast is posted to the
            // main looper with a 500 ms delay, since this runs inside the background job.
            private boolean extractContent(File myFile) {
                try {
                    if (!PackageManager.getInstance().extractPackageToDirectory(myFile, myFile.getParentFile(), true)) {
                        throw new IOException("The event archive did not extract");
                    }
                    return true;
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> DialogUtils.showToast(context, LocalizationManager.getString("event_content_download_error"), Toast.LENGTH_SHORT), 500);
                    // Status is set to ContentNotOnDevice here, and updateContentStatus sets it
                    // again when it receives false.
                    event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Checks the content server for a newer app package for identifier. If the returned version is
     * above the configured package version, the package is downloaded and then extracted in two
     * chained AsyncJob tasks ending in CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED or _FAILED;
     * otherwise, and on every earlier error, only the no-update action is sent.
     */
    public static void downloadAndExtractAppPackages(final Context context, final String identifier, boolean triggeredByUser, boolean triggeredByExtractionFail) {

        if (context == null) {
            return;
        }

        // The app API key from ApplicationManager is used here, as in the push-message calls.
        String apiKey = ApplicationManager.getInstance(context).getApiKey();

        APIInterface apiService = ApiClientProvider.getContentClient().create(APIInterface.class);

        Call<JsonElement> call = apiService.downloadAndExtractAppPackages(apiKey, identifier);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(@NotNull Call<JsonElement> call, @NotNull Response<JsonElement> response) {

                try {

                    JSONObject jsonObject = new JSONObject(response.body().toString());

                    int versionCode = jsonObject.getInt("version");
                    // Example: server version 12 against stored 11 starts a download; 11 or lower
                    // sends the no-update action. If getConfiguration returns null for identifier,
                    // the call throws and also ends in no-update.
                    boolean hasNewVersion = versionCode > EventsManager.getInstance().getConfiguration(identifier).getPackageVersion();

                    if (hasNewVersion) {
                        String downloadUrl = jsonObject.getString("url");
                        // Download and extraction are separate background jobs; the second starts
                        // from the first's finish callback only when the download returned true.
                        new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(() -> downloadAppPackageFile(context, downloadUrl)).doWhenFinished(result -> handleDownloadedAppPackage(identifier, triggeredByExtractionFail, triggeredByUser, result)).create().start();
                    } else {
                        // An equal or older version is reported on the same action as the errors,
                        // so the action alone does not tell the two apart.
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonElement> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED);
                call.cancel();
            }

            private Boolean downloadAppPackageFile(Context context, String downloadUrl) {
                // Runs in the first background job; its Boolean is taken as download success.
                return FileUtils.downloadAppPackage(context, downloadUrl);
            }

            private void handleDownloadedAppPackage(String identifier, boolean triggeredByExtractionFail, boolean triggeredByUser, Boolean result) {
                // A failed download is reported as no update rather than as failure, and the two
                // trigger flags are not passed on then.
                if (!result) {
                    BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED);
                } else {
                    new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(() -> extractAppPackage(identifier)).doWhenFinished(extracted -> showAppUpdateBroadcast(triggeredByExtractionFail, triggeredByUser, extracted)).create().start();
                }
            }

            private Boolean extractAppPackage(String identifier) {
                // Runs in the second background job; its Boolean chooses between the finished and
                // failed actions.
                return PackageManager.getInstance().extractAppPackage(identifier);
            }

            private void showAppUpdateBroadcast(boolean triggeredByExtractionFail, boolean triggeredByUser, Boolean success) {
                BroadcastEvent.BroadcastEventAction broadcastEventAction;
                Bundle bundle = new Bundle();
                // Success carries only the extraction-fail flag; failure carries both flags,
                // letting the listener tell a user-started check from a background one.
                if (success) {
                    broadcastEventAction = BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED;
                    bundle.putBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", triggeredByExtractionFail);
                } else {
                    broadcastEventAction = BroadcastEvent.BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED;
                    bundle.putBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", triggeredByUser);
                    bundle.putBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", triggeredByExtractionFail);
                }
                BroadcastUtils.sendBroadcastWithBundle(broadcastEventAction, bundle);
            }
        });

    }

    /**
     * Sends opted_out equal to pause and mirrors the outcome in EventsManager: on 200 or 304 email
     * notifications are set to the opposite of pause; on any other status or transport error they
     * are set to pause and listener receives a localized error. Example: pause true with 200 sets
     * enabled to false; pause true with 500 sets enabled to true and calls onEmailOptOutFailed.
     */
    public static void emailOptOut(final Context context, boolean pause, final SettingsPreferenceListener listener) {
        final boolean val = pause;

        Map<String, Boolean> sendObject = new HashMap<>();
        sendObject.put("opted_out", val);

        APIInterface apiService = ApiClientProvider.getNetworkingClient().create(APIInterface.class);

        Call<Void> call = apiService.emailOptOut(AppConfigurationProvider.getNetworkApiKey(), NetworkingManager.getInstance(context).getSessionToken(), LocalizationManager.getDeviceLanguage(), sendObject);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                NetworkingConstants.NetworkResult result;

                switch (response.code()) {
                    case 200:
                        result = NetworkingConstants.NetworkResult.Succeeded;
                        break;
                    case 304:
                        result = NetworkingConstants.NetworkResult.Unchanged;
                        break;
                    case 401:
                        result = NetworkingConstants.NetworkResult.Invalid;
                        break;
                    default:
                        result = NetworkingConstants.NetworkResult.RequestFailed;
                        break;
                }

                if (result == NetworkingConstants.NetworkResult.Succeeded || result == NetworkingConstants.NetworkResult.Unchanged) {
                    EventsManager.getInstance().setEmailNotificationsEnabled(!val);
                } else {
                    EventsManager.getInstance().setEmailNotificationsEnabled(val);
                    // listener is called only on failure and must not be null then; for response
                    // failures the HTTP reason phrase is appended after a colon.
                    listener.onEmailOptOutFailed(LocalizationManager.getString("error_message_request_failed") + ":" + response.message());
                }
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                EventsManager.getInstance().setEmailNotificationsEnabled(val);
                listener.onEmailOptOutFailed(LocalizationManager.getString("error_message_request_failed"));
                call.cancel();
            }
        });
    }

    /**
     * Updates the server record of the logged attendee with data from attendeeToUpdate. With
     * optOutOnly only its opted_out value goes through attendeeOptOutDetailsUpdate; otherwise a
     * JSON body from buildAttendeeDetailsJson, using scanner and fileToUpload, goes through
     * attendeeDetailsUpdate. The UUID sent is always the logged attendee's, never that of
     * attendeeToUpdate.
     */
    public static void attendeeDetailsUpdate(final Context context, Attendee attendeeToUpdate, File fileToUpload, boolean scanner, boolean optOutOnly) {

        Attendee attendee = NetworkingManager.getInstance(context).getLoggedAttendee();

        // Without a logged attendee there is no UUID to address, so the method returns with no
        // broadcast.
        if (attendee == null) {
            return;
        }

        APIInterface apiService = ApiClientProvider.getNetworkingClient().create(APIInterface.class);

        Call<Void> call;

        if (optOutOnly) {
            final Map<String, Boolean> params = new HashMap<>();
            // The value comes from attendeeToUpdate, while the request targets the logged
            // attendee's UUID.
            params.put("opted_out", attendeeToUpdate.isOptedOut());

            call = apiService.attendeeOptOutDetailsUpdate(AppConfigurationProvider.getNetworkApiKey(),
                    attendee.getUuid(),
                    NetworkingManager.getInstance(context).getSessionToken(),
                    LocalizationManager.getDeviceLanguage(),
                    params);
        } else {
            // This local named response holds the outgoing request JSON, not a server reply.
            JSONObject response = NetworkingCallUtils.buildAttendeeDetailsJson(attendeeToUpdate, scanner, fileToUpload);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), response.toString());

            call = apiService.attendeeDetailsUpdate(AppConfigurationProvider.getNetworkApiKey(),
                    attendee.getUuid(),
                    NetworkingManager.getInstance(context).getSessionToken(),
                    LocalizationManager.getDeviceLanguage(),
                    body);
        }

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {

                switch (response.code()) {
                    case 200:
                        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, NetworkingConstants.NetworkResult.Succeeded);
                        break;
                    case 401:
                        // 401 sends the Invalid result first and then SESSION_TOKEN_INVALID.
                        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, NetworkingConstants.NetworkResult.Invalid);
                        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
                        break;
                    default:
                        // Other statuses give RequestFailed for a full update but Unchanged for an
                        // opt-out-only update; a transport failure gives RequestFailed in both
                        // modes.
                        if (!optOutOnly) {
                            BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                        } else {
                            BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, NetworkingConstants.NetworkResult.Unchanged);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, NetworkingConstants.NetworkResult.RequestFailed);
                call.cancel();
            }
        });
    }

}
