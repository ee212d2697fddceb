/*
 * Keeps the networking login state for the app: flags, tokens and the session id live in the app's
 * shared preferences, while the logged attendee and the OAuth services in use live in memory on
 * one shared instance. A social login starts in loginToSocialNetwork, which builds a callback URL
 * and calls a provider-specific start method. That method builds an OAuth20Service, stores it in a
 * field, and has launchAuthorizationUrl open or broadcast the provider's authorization page. When
 * the provider redirects back, signUpOrLoginWithSocial reads the code and exchanges it in the
 * background, using the service stored earlier on the same instance. It then passes the resulting
 * tokens to NetworkingCall.signupAndLogin, so the start and finish calls must go through the same
 * instance and in that order.
 */
package com.sollezo.nativenetworking;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.communication.DownloadAttendeeDataTask;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.login.SollezoLoginApi20;
import com.sollezo.nativenetworking.login.SollezoRegisterApi20;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.retrofit.NetworkingCallUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.Utils;
import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most preference reads and writes go through contextRef. Methods that check for a cleared
 * reference return null or false; the others pass whatever get() returns straight to
 * ApplicationManager.
 */
public class NetworkingManager {

    /**
     * The field is volatile so that getInstance's double-checked locking never hands out a partly
     * built instance.
     */
    public static volatile NetworkingManager sharedInstance;
    /**
     * Static, so only one attendee download can be pending or running at a time, across every
     * instance.
     */
    public static DownloadAttendeeDataTask attendeeDataTask;
    /**
     * getInstance passes the application context here, so the weak reference does not hold an
     * Activity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Each OAuth service field is set by a start method and read back later by
     * signUpOrLoginWithSocial. If the field is still null then, getAccessTokenBundle returns an
     * empty bundle.
     */
    public OAuth20Service facebookService;
    public OAuth20Service linkedinService;
    public OAuth20Service sollezoLoginService;
    public OAuth20Service sollezoRegisterService;
    /**
     * Kept in memory only. loadLoggedAttendeeFromDisk fills it once when the instance is created,
     * and updateLoggedAttendee keeps it in step with the stored JSON.
     */
    public Attendee loggedAttendee;

    public NetworkingManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Returns an empty Bundle when no service was built on this instance. The caller then gets a
     * bundle with no tokens instead of a null.
     */
    public static Bundle getAccessTokenBundle(OAuth20Service service, NetworkingAuthenticationService autenticationService, String authorizationCode) {
        Bundle bundle = new Bundle();
        if (service != null) {
            bundle = NetworkingCallUtils.getSignupAndLoginAccessAndRefreshToken(autenticationService, service, authorizationCode);
        }
        return bundle;
    }

    /**
     * Double-checked locking. The unsynchronized null test avoids locking on every call, and the
     * second test inside the lock stops two threads from both creating an instance.
     */
    public static NetworkingManager getInstance(Context applicationContext) {

        if (sharedInstance == null) {

            synchronized (NetworkingManager.class) {

                if (sharedInstance == null) {
                    sharedInstance = new NetworkingManager(applicationContext.getApplicationContext());
                    // The stored attendee is read exactly once, at creation. Later changes to the
                    // preference are not picked up unless loadLoggedAttendeeFromDisk is called
                    // again.
                    sharedInstance.loadLoggedAttendeeFromDisk();
                }
            }

        }

        return sharedInstance;
    }

    /**
     * The lookup by uuid comes first. Only when that fails and the call does not come from the
     * networking tab is eventIdentifier treated as a link and parsed for an event identifier. Null
     * is returned when neither lookup finds an event.
     */
    public static Event getMessageOrMeetingEvent(String eventUuid, String eventIdentifier, boolean fromEasynetworkingTab) {
        Event event = EventsManager.getInstance().getEventWithUuid(eventUuid);

        if (event != null) {
            return event;
        } else if (!fromEasynetworkingTab) {
            // eventIdentifier is parsed as a Meglink string here, not used directly as an
            // identifier.
            String identifier = new Meglink(eventIdentifier).getEventIdentifier();
            if (!TextUtils.isEmpty(identifier)) {
                event = EventsManager.getInstance().getEventFromIdentifier(identifier);
                return event;
            }
        }
        return null;
    }

    /**
     * Copies only non-empty tokens into a fresh bundle. If the exchange produced nothing,
     * signupAndLogin is still called, with an empty bundle.
     */
    public static void handleSocialLoginBundle(Context context, NetworkingAuthenticationService authenticationService, NetworkingAuthenticationType authenticationType, Bundle bundle) {
        String accessToken = bundle.getString("access_token");
        String refreshToken = bundle.getString("refresh_token");
        Bundle accessBundle = new Bundle();
        if (!TextUtils.isEmpty(accessToken)) {
            accessBundle.putString("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            accessBundle.putString("refresh_token", refreshToken);
        }
        NetworkingCall.signupAndLogin(context, accessBundle, authenticationService, authenticationType);
    }

    /**
     * Unlike the instance checks further down, these static checks call equals on the argument, so
     * a null type throws NullPointerException.
     */
    public static boolean isClosedSignUpAuthenticationType(NetworkingAuthenticationType type) {
        NetworkingAuthenticationType currentThemeAuthenticationType = type;

        return currentThemeAuthenticationType.equals(NetworkingAuthenticationType.CLOSED_SIGNUP);
    }

    public static boolean isDynamicAuthenticationType(NetworkingAuthenticationType type) {
        NetworkingAuthenticationType currentThemeAuthenticationType = type;

        return currentThemeAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_SIGN_UP) || currentThemeAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_LOGIN);
    }

    public static boolean isGlobitLoginAuthenticationType(NetworkingAuthenticationType type) {
        NetworkingAuthenticationType currentThemeAuthenticationType = type;

        return (currentThemeAuthenticationType.equals(NetworkingAuthenticationType.GLOBIT_LOGIN));
    }

    public static boolean isLoginAuthenticationType(NetworkingAuthenticationType type) {
        NetworkingAuthenticationType currentThemeAuthenticationType = type;

        return currentThemeAuthenticationType.equals(NetworkingAuthenticationType.LOGIN);
    }

    public static boolean isOpenSignUpAuthenticationType(NetworkingAuthenticationType type) {
        NetworkingAuthenticationType currentThemeAuthenticationType = type;

        return currentThemeAuthenticationType.equals(NetworkingAuthenticationType.OPEN_SIGNUP);
    }

    public void clearLoggedAttendee() {
        loggedAttendee = null;
    }

    /**
     * Opt-out is offered only when attendee management is on, the attendee counts as logged in by
     * isAttendeeLogged, and the opt-out flag is not already set.
     */
    public boolean canLoggedAttendeeEmailOptOut() {
        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && isAttendeeLogged() && !isLoggedAttendeeOptedOut();
    }

    /**
     * Returns null when the context has been cleared or nothing has been saved yet. getSessionId
     * treats both cases as "create a new id".
     */
    public final String getTempSessionId() {

        if (contextRef.get() == null) {
            return null;
        }

        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_KEY_TEMP_SESSION_ID", null);
    }

    /**
     * A new task starts only when none exists or the last one has FINISHED, so calls made while a
     * task is PENDING or RUNNING do nothing. The thread-pool executor lets the task run alongside
     * other AsyncTasks instead of waiting in the serial queue.
     */
    public void downloadAttendeeDataTask() {
        if (attendeeDataTask == null || attendeeDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            attendeeDataTask = new DownloadAttendeeDataTask(contextRef.get());
            attendeeDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final boolean isLoginSuccessful() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", false);
    }

    /**
     * Null-safe. It returns true only for the three sign-up types, so DYNAMIC_LOGIN gives false
     * and DYNAMIC_SIGN_UP gives true.
     */
    public final boolean isSignUpAuthenticationType(NetworkingAuthenticationType type) {

        if (type == null) {
            return false;
        }
        return type.equals(NetworkingAuthenticationType.CLOSED_SIGNUP)
                || type.equals(NetworkingAuthenticationType.OPEN_SIGNUP)
                || type.equals(NetworkingAuthenticationType.DYNAMIC_SIGN_UP);
    }

    /**
     * Skips the server call unless every login condition in isAttendeeLogged holds.
     */
    public void fetchLoggedAttendeeAvailableMeetingTimesFromServer() {
        if (!isAttendeeLogged()) {
            return;
        }

        NetworkingCall.fetchMeetingsAvailability(contextRef.get());
    }

    public String getSollezoAccessToken() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN", null);
    }

    public Attendee getLoggedAttendee() {
        return loggedAttendee;
    }

    public String getLoggedAttendeeAuthenticationEmail() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION", null);
    }

    /**
     * Creates the id lazily and persists it, so later calls return the same value until the
     * preference is cleared.
     */
    public String getSessionId() {
        String tempSessionId = getTempSessionId();

        if (tempSessionId != null) {
            return tempSessionId;
        } else {
            // A random UUID string is 36 characters with 4 dashes, so removing the dashes leaves
            // 32 hex characters.
            tempSessionId = UUID.randomUUID().toString().replace("-", "");
            saveTempSessionId(tempSessionId);
        }

        return tempSessionId;
    }

    public String getSessionToken() {

        if (contextRef.get() == null) {
            return null;
        }

        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);
    }

    /**
     * The OAuth state is made once, as 21 letters and digits from SecureRandom, and is then reused
     * for every later Sollezo attempt, because it is only regenerated while the preference is
     * empty.
     */
    public final void startSollezoAuthentication(Context context, String callbackUrl, NetworkingAuthenticationType authenticationType, Meglink meglink) {
        String sollezoState = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_SOLLEZO_STATE", null);
        if (TextUtils.isEmpty(sollezoState)) {
            sollezoState = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
            ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_SOLLEZO_STATE", sollezoState).apply();
        }
        // Register service only for a sign-up type in a Sollezo-only app, otherwise the login
        // service. signUpOrLoginWithSocial uses the same test to pick the field back, so the two
        // conditions must change together.
        if (AppConfigurationProvider.isSollezoOnly() && getInstance(context).isSignUpAuthenticationType(authenticationType)) {
            sollezoRegisterService = new ServiceBuilder(AppConfigurationProvider.getSollezoConsumerKey()).defaultScope("basic").apiSecret(AppConfigurationProvider.getSollezoConsumerSecretKey()).callback(callbackUrl).build(SollezoRegisterApi20.instance());
            launchAuthorizationUrl(context, sollezoRegisterService, sollezoState, authenticationType, meglink);
        } else {
            sollezoLoginService = new ServiceBuilder(AppConfigurationProvider.getSollezoConsumerKey()).defaultScope("basic").apiSecret(AppConfigurationProvider.getSollezoConsumerSecretKey()).callback(callbackUrl).build(SollezoLoginApi20.instance());
            launchAuthorizationUrl(context, sollezoLoginService, sollezoState, authenticationType, meglink);
        }
    }

    /**
     * Returns false, not a default read, when the context reference has been cleared.
     */
    public boolean isAccessCodeAuthenticationSuccessful() {
        if (contextRef.get() == null) {
            return false;
        }

        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getBoolean("SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL", false);
    }

    public boolean isAttendeeEmailAuthenticatedSuccessfully() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", false);
    }

    /**
     * Every condition must hold: a session token, the sign-up, login and email-authentication
     * flags, and an attendee in memory. Clearing any one of them logs the attendee out for every
     * check that uses this method.
     */
    public boolean isAttendeeLogged() {
        return (getSessionToken() != null && isAttendeeSignedUpSuccessfully() && isLoginSuccessful() && isAttendeeEmailAuthenticatedSuccessfully() && getLoggedAttendee() != null);
    }

    public boolean isAttendeeSignedUpSuccessfully() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", false);
    }

    /**
     * The caller supplies the key, which is normally one of the three in-progress keys that
     * resetAllSocialAuthorizationInProgress clears.
     */
    public boolean isAuthorizingWithSocial(Context context, String key) {
        return ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean(key, false);
    }

    /**
     * An unset preference defaults to NONE's name, so the result is false. The comparison ignores
     * case, so a stored "email" also matches.
     */
    public boolean isEmailUsedAsAuthenticationService() {
        if (contextRef.get() == null) {
            return false;
        }

        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE", NetworkingAuthenticationService.NONE.name())
                .equalsIgnoreCase(NetworkingAuthenticationService.EMAIL.name());
    }

    /**
     * Matching is by uuid, not by object identity, so a separately loaded copy of the logged
     * attendee also matches.
     */
    public boolean isLoggedAttendee(Attendee attendee) {
        if (attendee == null) {
            return false;
        }

        Attendee loggedAttendee = getLoggedAttendee();

        return (loggedAttendee != null) && (loggedAttendee.getUuid().equals(attendee.getUuid()));
    }

    /**
     * Same uuid test as the Attendee overload, for callers that only hold the id.
     */
    public boolean isLoggedAttendee(String attendeeUUID) {
        if (attendeeUUID == null) {
            return false;
        }

        Attendee loggedAttendee = getLoggedAttendee();

        return (loggedAttendee != null) && (loggedAttendee.getUuid().equals(attendeeUUID));
    }

    public boolean isLoggedAttendeeOptedOut() {
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getBoolean("SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL", false);
    }

    /**
     * Null-safe. It is true only for LOGIN, GLOBIT_LOGIN and DYNAMIC_LOGIN; launchAuthorizationUrl
     * uses it to choose between the login and registration broadcasts.
     */
    public boolean isLoginNetworkingAuthenticationType(NetworkingAuthenticationType type) {

        if (type == null) {
            return false;
        }
        return type.equals(NetworkingAuthenticationType.LOGIN)
                || type.equals(NetworkingAuthenticationType.GLOBIT_LOGIN)
                || type.equals(NetworkingAuthenticationType.DYNAMIC_LOGIN);
    }

    /**
     * The JSON built in loginToSocialNetwork is passed as the OAuth state. No authentication type
     * is forwarded, so in a Sollezo-only app launchAuthorizationUrl would send the registration
     * broadcast.
     */
    public final void startFacebookAuthentication(Context context, String callbackUrl, String json, Meglink meglink) {
        this.facebookService = new ServiceBuilder(AppConfigurationProvider.getFacebookConsumerKey())
                .apiSecret(AppConfigurationProvider.getFacebookConsumerSecretKey())
                .defaultScope("public_profile, email")
                .callback(callbackUrl)
                .build(FacebookApi.instance());
        launchAuthorizationUrl(context, facebookService, json, null, meglink);
    }

    /**
     * Same lazy, persisted 21-character state as the Sollezo flow, but under its own preference
     * key, so the two providers never share a state value.
     */
    public final void startLinkedinAuthentication(Context context, String callbackUrl, Meglink meglink) {
        String linkedinState = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_LINKEDIN_STATE", null);

        if (TextUtils.isEmpty(linkedinState)) {
            linkedinState = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());

            ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_LINKEDIN_STATE", linkedinState).apply();
        }

        this.linkedinService = new ServiceBuilder(AppConfigurationProvider.getLinkedinConsumerKey())
                .apiSecret(AppConfigurationProvider.getLinkedinConsumerSecretKey())
                .defaultScope("r_liteprofile r_emailaddress")
                .callback(callbackUrl)
                .build(LinkedInApi20.instance());
        // The null authentication type means the registration broadcast is chosen if the app is
        // Sollezo-only.
        launchAuthorizationUrl(context, linkedinService, linkedinState, null, meglink);

    }

    /**
     * Any exception while building the authorization URL becomes a null URL. That is reported as a
     * SIGN_UP_LOGIN_FAILED broadcast and nothing is opened.
     */
    public final void launchAuthorizationUrl(Context context, OAuth20Service service, String state, NetworkingAuthenticationType authenticationType, Meglink meglink) {
        String url = null;

        try {
            url = service.getAuthorizationUrl(state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url == null) {
            BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.SIGN_UP_LOGIN_FAILED));
            return;
        }

        // Parsing with Uri and converting back normalizes the URL before it is wrapped in a
        // Meglink.
        Uri loginWebsiteUri = Uri.parse(url);
        url = loginWebsiteUri.toString();
        Meglink connexionWebsiteMeglink = new Meglink(url);
        // Marking the link as a social login website tells whoever handles it that this is the
        // provider's login page and not regular content.
        connexionWebsiteMeglink.setIsSocialLoginWebsite(true);

        Bundle meglinkBundle = new Bundle();
        meglinkBundle.putParcelable("MEGLINK_BUNDLE", connexionWebsiteMeglink);
        // REDIRECT_MEGLINK carries the screen to return to once login completes, and it may be
        // null.
        meglinkBundle.putParcelable("REDIRECT_MEGLINK", meglink);

        // Sollezo-only apps do not open the page here. They broadcast the link, and a null or
        // non-login type goes out as SOCIAL_REGISTRATION_URL.
        if (AppConfigurationProvider.isSollezoOnly()) {
            if (getInstance(context).isLoginNetworkingAuthenticationType(authenticationType)) {
                BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.SOCIAL_LOGIN_URL, connexionWebsiteMeglink));
            } else {
                BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.SOCIAL_REGISTRATION_URL, connexionWebsiteMeglink));
            }
        } else {
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            FragmentLauncher.handleMeglink((Activity) context, meglinkBundle);
        }
    }

    /**
     * A missing preference leaves the field untouched. Invalid JSON is logged and also leaves the
     * previous value in place.
     */
    public void loadLoggedAttendeeFromDisk() {
        String attendeeJsonString = ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences()
                .getString("SHARED_PREF_LOGGED_ATTENDEE", null);

        if (attendeeJsonString == null) {
            return;
        }

        JSONObject attendeeJson;

        try {
            attendeeJson = new JSONObject(attendeeJsonString);

            loggedAttendee = Attendee.attendeeFromJSON(contextRef.get(), attendeeJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an attendee is loaded and its detail image URL is neither null nor empty.
     */
    public boolean loggedAttendeeHasImage() {
        return (loggedAttendee != null && !TextUtils.isEmpty(loggedAttendee.getDetailImageUrl()) && loggedAttendee.getDetailImageUrl() != null);
    }

    /**
     * Sets the caller's in-progress flag before anything else. For a service with no configured
     * callback, such as EMAIL, url stays null, nothing more happens, and the flag stays set.
     */
    public void loginToSocialNetwork(Context context, String sharedPreferenceKey, NetworkingAuthenticationService authenticationService, NetworkingAuthenticationType authenticationType, Meglink meglink) {
        getInstance(context).setSocialAuthorizationInProgress(context, sharedPreferenceKey, true);
        String url = null;
        Event event = EventsManager.getInstance().getCurrentEvent();
        String eventIdentifier = null;

        if (event != null) {
            eventIdentifier = event.getIdentifier();
        }

        if (authenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
            url = AppConfigurationProvider.getNetworkingLinkedinCallBackUrl();
        } else if (authenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
            url = AppConfigurationProvider.getNetworkingFacebookCallBackUrl();
        } else if (authenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
            url = AppConfigurationProvider.getNetworkingSollezoCallBackUrl();
        }

        if (url != null) {
            // Only LinkedIn and Sollezo get their callback rebuilt with context query parameters;
            // Facebook carries the same values inside its state JSON instead.
            if (!authenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
                boolean excludeLastPortion = false;
                if (authenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
                    excludeLastPortion = true;
                }
                // Split the configured callback URL into scheme and authority and rebuild it with the app's redirect parameters
                String scheme = url.substring(0, url.indexOf("/") - 1);
                // The first slash is expected right after "scheme:". For a URL starting "https:"
                // plus two slashes, indexOf is 6, so the scheme is characters 0 to 4, "https", and
                // the authority starts at index 8. A slash at index 1 gives an empty scheme, which
                // falls back to https, and a URL with no slash makes substring throw.
                if (TextUtils.isEmpty(scheme)) {
                    scheme = "https";
                }
                String authority = url.substring(url.indexOf("/") + 2);
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(scheme);
                // Everything after the two slashes, including any path, is set as the encoded
                // authority, so it is kept as written and not split into segments.
                uriBuilder.encodedAuthority(authority);
                // Appending an empty segment adds a bare "/" after the authority for LinkedIn; the
                // Sollezo callback is left without it.
                if (!excludeLastPortion) {
                    uriBuilder.appendPath("");
                }
                uriBuilder.appendQueryParameter("scheme", ApplicationManager.getInstance(context).getApplicationScheme());
                uriBuilder.appendQueryParameter("EVENT_IDENTIFIER", eventIdentifier);

                if (authenticationType != null) {
                    // The type is sent in lower case under Locale.ROOT, so DYNAMIC_LOGIN becomes
                    // "dynamic_login" whatever the device language is.
                    uriBuilder.appendQueryParameter("redirectScreen", authenticationType.name().toLowerCase(Locale.ROOT));
                }
                if (meglink != null) {
                    uriBuilder.appendQueryParameter("REDIRECT_MEGLINK", meglink.getLink());
                }
                uriBuilder.appendQueryParameter("service", authenticationService.name().toLowerCase(Locale.ROOT));
                // The switch-link parameter is added only for Sollezo, and only when the app is
                // not Sollezo-only.
                if (excludeLastPortion && !AppConfigurationProvider.isSollezoOnly()) {
                    uriBuilder.appendQueryParameter("show_switch_link", null);
                }
                url = uriBuilder.build().toString();
            }
            if (authenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
                startLinkedinAuthentication(context, url, meglink);
            } else if (authenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
                startSollezoAuthentication(context, url, authenticationType, meglink);
            } else if (authenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
                // Facebook keeps its own persisted state, created once in the same way as the
                // LinkedIn and Sollezo states.
                String facebookState = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_FACEBOOK_STATE", null);

                if (TextUtils.isEmpty(facebookState)) {
                    facebookState = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());

                    ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_FACEBOOK_STATE", facebookState).apply();
                }
                // JSONObject.put with a null value removes the key, so with no current event, type
                // or redirect link those keys are simply absent from the state.
                JSONObject facebookStateJson = new JSONObject();
                try {
                    facebookStateJson.put("scheme", ApplicationManager.getInstance(context).getApplicationScheme());
                    facebookStateJson.put("EVENT_IDENTIFIER", eventIdentifier);
                    facebookStateJson.put("redirectScreen", authenticationType != null ? authenticationType.name().toLowerCase(Locale.ROOT) : null);
                    facebookStateJson.put("REDIRECT_MEGLINK", meglink != null ? meglink.getLink() : null);
                    facebookStateJson.put("service", authenticationService.name().toLowerCase(Locale.ROOT));
                    facebookStateJson.put("state", facebookState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startFacebookAuthentication(context, url, facebookStateJson.toString(), meglink);
            }
        }
    }

    /**
     * Writes the form that loadLoggedAttendeeFromDisk reads back under the same key when the next
     * instance is created.
     */
    public final void saveLoggedAttendeeJson(JSONObject attendeeJson) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREF_LOGGED_ATTENDEE", attendeeJson.toString()).apply();
    }

    /**
     * Stores the enum name, which isEmailUsedAsAuthenticationService later compares without regard
     * to case.
     */
    public void saveAuthenticationService(NetworkingAuthenticationService authenticationService) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE", authenticationService.name()).apply();
    }

    public void saveTempSessionId(String tempSessionId) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_KEY_TEMP_SESSION_ID", tempSessionId).apply();
    }

    /**
     * Both device calls are skipped unless isAttendeeLogged holds, so the server is never asked to
     * change registration for an attendee who is not logged in.
     */
    public void unregisterDevice() {
        if (!NetworkingManager.getInstance(contextRef.get()).isAttendeeLogged()) {
            return;
        }
        NetworkingCall.registerUnregisterDevice(contextRef.get(), NETWORK_DEVICE_ACTION.UNREGISTER);
    }

    public void registerDeviceToNetworking() {
        if (!NetworkingManager.getInstance(contextRef.get()).isAttendeeLogged()) {
            return;
        }
        NetworkingCall.registerUnregisterDevice(contextRef.get(), NETWORK_DEVICE_ACTION.REGISTER);
    }

    /**
     * These are the same three keys that signUpOrLoginWithSocial clears one at a time; this clears
     * them all at once.
     */
    public void resetAllSocialAuthorizationInProgress(Context context) {
        getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
        getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", false);
        getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", false);
    }

    public void setAccessCodeAuthenticationSuccessful(boolean success) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL", success).apply();
    }

    public void setAttendeeEmailAuthenticatedSuccessfully(boolean success) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", success).apply();
    }

    /**
     * Sets three flags but not the login flag, so isAttendeeLogged also needs
     * setAttendeeLoggedInSuccessfully and a session token. The access-code flag is not one of the
     * isAttendeeLogged conditions.
     */
    public void setAttendeeFullyAuthenticatedSuccessful(boolean success) {
        setAccessCodeAuthenticationSuccessful(success);
        setAttendeeSignedUpSuccessfully(success);
        setAttendeeEmailAuthenticatedSuccessfully(success);
    }

    public void setAttendeeLoggedInSuccessfully(boolean success) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", success).apply();
    }

    public void setAttendeeSignedUpSuccessfully(boolean success) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", success).apply();
    }

    public void setSollezoAccessToken(String sollezoAccessToken) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN", sollezoAccessToken).apply();
    }

    public void setLoggedAttendee(Attendee loggedAttendee) {
        this.loggedAttendee = loggedAttendee;
    }

    public void setLoggedAttendeeAuthenticationEmail(String email) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION", email).apply();
    }

    public void setLoggedAttendeeOptedOut(boolean success) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL", success).apply();
    }

    public void setSessionToken(String sessionToken) {
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", sessionToken).apply();
    }

    /**
     * Uses the context passed in rather than contextRef, so it still writes when the stored
     * reference has been cleared.
     */
    public void setSocialAuthorizationInProgress(Context context, String preferenceKey, boolean inProgress) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean(preferenceKey, inProgress).apply();
    }

    /**
     * A null URL counts as a screen that needs the opt-out screen. Otherwise it is a plain
     * substring test, so a URL containing "attendee/collection" or "opt_in" anywhere returns true.
     */
    public boolean shouldDisplayOptOutScreen(String webViewUrlString) {
        return webViewUrlString == null
                || webViewUrlString.contains("opt_in")
                || webViewUrlString.contains("attendees/collection")
                || webViewUrlString.contains("attendee/collection")
                || webViewUrlString.contains("meetings")
                || webViewUrlString.contains("meeting");
    }

    /**
     * Picks the service stored by the matching start method, using the same Sollezo
     * register-or-login test, then clears that provider's in-progress flag. The flag is cleared
     * even when meglink is null and nothing else happens.
     */
    public void signUpOrLoginWithSocial(Context context, Meglink meglink, NetworkingAuthenticationType authenticationType, NetworkingAuthenticationService authenticationService) {
        OAuth20Service service = null;
        String preferenceKey = null;
        if (authenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
            if (AppConfigurationProvider.isSollezoOnly() && NetworkingManager.getInstance(context).isSignUpAuthenticationType(authenticationType)) {
                service = sollezoRegisterService;
            } else {
                service = sollezoLoginService;
            }
            preferenceKey = "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS";
        } else if (authenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
            service = facebookService;
            preferenceKey = "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS";
        } else if (authenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
            service = linkedinService;
            preferenceKey = "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS";
        }
        getInstance(context).setSocialAuthorizationInProgress(context, preferenceKey, false);
        if (meglink == null) {
            return;
        }
        // The code is read from the "code" parameter first and from "authorizationCode" only when
        // that one is empty.
        String authorizationCode = meglink.getMeglinkParameterValue("code");
        if (TextUtils.isEmpty(authorizationCode)) {
            authorizationCode = meglink.getMeglinkParameterValue("authorizationCode");
        }
        // Final copies are needed because the lambdas below capture these values.
        final OAuth20Service finalService = service;
        final String finalCode = authorizationCode;
        // The token exchange runs only when the context is a BaseActivity; for any other context
        // the flag is cleared but no login follows.
        if (context instanceof BaseActivity) {
            new AsyncJob.AsyncJobBuilder<Bundle>()
                    .doInBackground(() -> {
                        // The network exchange runs off the calling thread, and the resulting
                        // bundle is passed to handleSocialLoginBundle once the job finishes.
                        return getAccessTokenBundle(finalService, authenticationService, finalCode);
                    })
                    .doWhenFinished((AsyncJob.AsyncResultAction<Bundle>) bundle -> {
                        handleSocialLoginBundle(context, authenticationService, authenticationType, bundle);
                    })
                    .create()
                    .start();
        }
    }

    /**
     * Keeps the in-memory attendee, the stored JSON and the attendee database entry in step. It
     * then sets email notifications to the inverse of the JSON's email_opted_out value.
     */
    public void updateLoggedAttendee(Attendee attendee, JSONObject attendeeJson) {
        setLoggedAttendee(attendee);
        saveLoggedAttendeeJson(attendeeJson);
        AttendeeQueries.getInstance(contextRef.get()).insertOrUpdateAttendee(attendee);
        boolean optedOut = Utils.getBooleanFromJSON(attendeeJson, "email_opted_out");
        EventsManager.getInstance().setEmailNotificationsEnabled(!optedOut);
    }

    /**
     * Chooses whether registerUnregisterDevice registers or unregisters this device with the
     * networking server.
     */
    public enum NETWORK_DEVICE_ACTION {
        REGISTER,
        UNREGISTER
    }

    /**
     * The name is stored in preferences by saveAuthenticationService and sent in lower case as the
     * "service" value of the login callback.
     */
    public enum NetworkingAuthenticationService {
        LINKEDIN,
        FACEBOOK,
        SOLLEZO,
        EMAIL,
        NONE
    }

    /**
     * The lower-cased name is sent as "redirectScreen". The instance methods group these values
     * into sign-up and login sets, and GLOBIT_LOGIN counts as a login type.
     */
    public enum NetworkingAuthenticationType {
        DYNAMIC_SIGN_UP,
        DYNAMIC_LOGIN,
        GLOBIT_LOGIN,
        LOGIN,
        OPEN_SIGNUP,
        CLOSED_SIGNUP
    }

    public enum NetworkingRegistrationType {
        REGISTRATION_CLOSED,
        REGISTRATION_OPEN
    }
}
