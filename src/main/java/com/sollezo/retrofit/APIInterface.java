package com.sollezo.retrofit;

import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Endpoints of the networking server (paths relative to "networking_base_url") and of the content
 * server ("content_base_url"). Every networking call sends the API key as X-Api-Key, the session
 * token (when there is one) as X-Session-Token and the device language as Accept-Language; JSON
 * bodies. A null header is not sent.
 */
public interface APIInterface {

    String API_KEY = "X-Api-Key";
    String SESSION_TOKEN = "X-Session-Token";
    String LANGUAGE = "Accept-Language";
    String AUTHORIZATION = "Authorization";
    String APP_KEY = "X-App-Key";
    String IF_NONE_MATCH = "If-None-Match";

    // ----- Networking server

    @GET("events/{event_uuid}/tags")
    Call<JsonElement> fetchTags(@Header(API_KEY) String apiKey, @Path("event_uuid") String eventUuid,
                                @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language);

    @PUT("me/password")
    Call<Void> changePassword(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                              @Header(LANGUAGE) String language, @Body Map<String, String> passwords);

    /**
     * endpoint: e.g. "auth/email/signup", see NetworkingCallUtils.getAuthenticationEndpoint.
     */
    @POST("{endpoint}")
    Call<JsonElement> signupAndLogin(@Header(API_KEY) String apiKey, @Path(value = "endpoint", encoded = true) String endpoint,
                                     @Header(LANGUAGE) String language, @Body RequestBody body);

    /**
     * Same as signupAndLogin, with the session token that the access code gave.
     */
    @POST("{endpoint}")
    Call<JsonElement> closedSignupAndLogin(@Header(API_KEY) String apiKey, @Path(value = "endpoint", encoded = true) String endpoint,
                                           @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                           @Body RequestBody body);

    @POST("me/access_code")
    Call<JsonElement> addAccessCodeAuthorization(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                                 @Header(LANGUAGE) String language, @Body Map<String, String> accessCode);

    @POST("auth/access_code")
    Call<JsonElement> loginAccessCodeAuthorization(@Header(API_KEY) String apiKey, @Body Map<String, String> accessCode);

    @PUT("push_messages")
    Call<Void> syncUploadPushMessages(@Header(AUTHORIZATION) String authorization, @Header(APP_KEY) String appApiKey,
                                      @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                      @Body RequestBody body);

    @GET("events/{event_uuid}/availability")
    Call<JsonElement> fetchMeetingsAvailability(@Header(API_KEY) String apiKey, @Path("event_uuid") String eventUuid,
                                                @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language);

    @PUT("events/{event_uuid}/availability")
    Call<Void> meetingsAvailabilityUpdate(@Header(API_KEY) String apiKey, @Path("event_uuid") String eventUuid,
                                          @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                          @Body RequestBody body);

    @PUT("events/{event_uuid}/favorites")
    Call<Void> syncFavoritesUpload(@Header(API_KEY) String apiKey, @Path("event_uuid") String eventUuid,
                                   @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                   @Body RequestBody body);

    @GET("events/{event_uuid}/favorites")
    Call<JsonElement> syncFavoritesDownload(@Header(API_KEY) String apiKey, @Path("event_uuid") String eventUuid,
                                            @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language);

    @POST("auth/logout")
    Call<JSONObject> logoutUser(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                @Header(LANGUAGE) String language, @Body Map<String, String> params);

    @DELETE("me")
    Call<JSONObject> deleteUserProfile(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                       @Header(LANGUAGE) String language);

    @GET("permissions")
    Call<JsonElement> fetchDefaultPermissions(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String publicToken,
                                              @Header(LANGUAGE) String language, @Header(IF_NONE_MATCH) String etag);

    @GET("me/permissions")
    Call<JsonElement> fetchMyPermissions(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                         @Header(LANGUAGE) String language, @Header(IF_NONE_MATCH) String etag);

    /**
     * action: "register_device" or "unregister_device"; body {"arn"} when push is set up.
     */
    @POST("me/{action}")
    Call<Void> registerUnregisterDevice(@Header(API_KEY) String apiKey, @Path("action") String action,
                                        @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                        @Body Map<String, String> device);

    @POST("auth/access_code/resend")
    Call<Void> requestAccessCode(@Header(API_KEY) String apiKey, @Body Map<String, String> email);

    @POST("auth/password/reset")
    Call<Void> requestPassword(@Header(API_KEY) String apiKey, @Body Map<String, String> email);

    /**
     * uuid: the message whose details are wanted.
     */
    @GET("push_messages/details")
    Call<JsonElement> syncDownloadPushMessageDetails(@Query("uuid") String uuid, @Header(AUTHORIZATION) String authorization,
                                                     @Header(APP_KEY) String appApiKey, @Header(SESSION_TOKEN) String sessionToken,
                                                     @Header(LANGUAGE) String language);

    @GET("events/{event_uuid}/push_messages")
    Call<JsonElement> syncDownloadPushMessagesWithEvent(@Header(AUTHORIZATION) String authorization, @Header(APP_KEY) String appApiKey,
                                                        @Path("event_uuid") String eventUuid, @Header(SESSION_TOKEN) String sessionToken,
                                                        @Header(LANGUAGE) String language, @Header(IF_NONE_MATCH) String etag);

    @GET("push_messages")
    Call<JsonElement> syncDownloadPushMessages(@Header(AUTHORIZATION) String authorization, @Header(APP_KEY) String appApiKey,
                                               @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                               @Header(IF_NONE_MATCH) String etag);

    @PUT("me/email_opt_out")
    Call<Void> emailOptOut(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                           @Header(LANGUAGE) String language, @Body Map<String, Boolean> optedOut);

    @PATCH("attendees/{uuid}")
    Call<Void> attendeeOptOutDetailsUpdate(@Header(API_KEY) String apiKey, @Path("uuid") String uuid,
                                           @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                           @Body Map<String, Boolean> optedOut);

    @PUT("attendees/{uuid}")
    Call<Void> attendeeDetailsUpdate(@Header(API_KEY) String apiKey, @Path("uuid") String uuid,
                                     @Header(SESSION_TOKEN) String sessionToken, @Header(LANGUAGE) String language,
                                     @Body RequestBody body);

    @GET("attendees")
    Call<JsonElement> fetchAttendees(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                     @Header(LANGUAGE) String language, @Header(IF_NONE_MATCH) String etag);

    @POST("me/data_export")
    Call<Void> requestAttendeeDataDownload(@Header(API_KEY) String apiKey, @Header(SESSION_TOKEN) String sessionToken,
                                           @Header(LANGUAGE) String language);

    // ----- Content server

    @POST("events/{event_uuid}/updates")
    Call<JsonElement> eventContentUpdate(@Path("event_uuid") String eventUuid, @Body RequestBody installedPackages);

    @GET("events/{event_uuid}/content")
    Call<JsonElement> downloadAndExtractEventContent(@Path("event_uuid") String eventUuid);

    @GET("apps/{identifier}/package")
    Call<JsonElement> downloadAndExtractAppPackages(@Header(API_KEY) String appApiKey, @Path("identifier") String identifier);
}
