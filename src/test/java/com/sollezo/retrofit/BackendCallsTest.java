/*
 * Each test starts the backend and launches the Fair Expo 2038 event, registers on the default
 * EventBus, and then drives NetworkingCall methods or Volley requests. It waits for the
 * BroadcastEvent or listener answer that reports each result. The broadcasts list is shared state:
 * onBroadcast fills it, and await takes the first event of an action out of it. signUp is the
 * usual first step of a test, and mail reads what the backend wrote for an address. After each
 * test the instance unregisters from the EventBus and the backend stops.
 */
package com.sollezo.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.sollezo.backend.Backend;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.host.AppHost;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.AccountsTest;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationService;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.nativenetworking.availability.AvailableTime;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.sollezo.nativenetworking.list.VolleyNetworkQueue;
import com.sollezo.nativenetworking.meeting.CreateMeetingRequest;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.push.sync.SyncMessagesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The app's calls to its backend (NetworkingCall and the Volley requests) against the stand-in
 * server (stubs/com/sollezo/backend), started on a free local port and set as the app's base URLs.
 * Its own sandbox (a distinct instrumentation setting), so the app's static state that these
 * starts leave behind does not reach the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class BackendCallsTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh AppHost.
     */
    private final AppHost host = new AppHost();
    /**
     * await removes each event it returns, so the same event is never matched twice. The helpers
     * clear the list before a call so that an older broadcast of the same action cannot answer it.
     */
    private final List<BroadcastEvent> broadcasts = new ArrayList<>();
    private Backend backend;
    private Activity activity;

    /**
     * With no threadMode given, EventBus calls this on the posting thread for every BroadcastEvent
     * posted while the instance is registered.
     */
    @Subscribe
    public void onBroadcast(BroadcastEvent event) {
        broadcasts.add(event);
    }

    @Before
    public void startBackendAndApp() throws Exception {
        // The backend is started before the launch so that the app's first calls can already reach
        // it.
        backend = AppHost.startBackend();
        activity = host.launchEvent("Fair Expo 2038");
        // Registration comes after the launch, so broadcasts posted during the launch itself are
        // not collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopBackend() {
        // The default EventBus is shared across tests, so unregistering keeps later posts from
        // reaching this finished instance.
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Test
    public void accountsSignUpLogInAndDeleteWithSessionTokens() throws Exception {
        assertEquals(NetworkResult.Succeeded, signUp("ann@example.org", "Ann"));
        String token = NetworkingManager.getInstance(activity).getSessionToken();
        assertNotNull(token);
        // Signing up again with the address just used returns EmailTaken instead of creating a
        // second account.
        assertEquals(NetworkResult.EmailTaken, signUp("ann@example.org", "Ann"));

        Bundle login = new Bundle();
        login.putString("EMAIL_OR_USERNAME", "ann@example.org");
        login.putString("password", "wrong-password");
        NetworkingCall.signupAndLogin(activity, login, NetworkingAuthenticationService.EMAIL, NetworkingAuthenticationType.LOGIN);
        // For LOGIN the result arrives as the event's message, not as a bundle parameter; a wrong
        // password maps to Invalid.
        assertEquals(NetworkResult.Invalid, await(BroadcastEventAction.LOGIN_FINISHED).getMessage());

        NetworkingCall.deleteUserProfile(activity);
        await(BroadcastEventAction.DELETE_SUCCESSFUL);
        // After the deletion the stored session no longer authorizes: the me request ends in the
        // error listener with a 401.
        Object[] answer = volley((ok, error) -> MeRequest.newRequest(activity, false, ok, error));
        assertEquals(401, ((VolleyError) answer[1]).networkResponse.statusCode);
    }

    @Test
    public void meAndAttendeeDetailsComeFromTheStoredAccountWithEtags() throws Exception {
        signUp("bob@example.org", "Bob");
        JSONObject me = (JSONObject) volley((ok, error) -> MeRequest.newRequest(activity, false, ok, error))[0];
        assertEquals("Bob", me.getString("first_name"));
        assertEquals(me.getString("uuid"), NetworkingManager.getInstance(activity).getLoggedAttendee().getUuid());

        String uuid = me.getString("uuid");
        // A null etag asks for the full details; the returned etag is kept for the conditional
        // requests below.
        JSONObject details = (JSONObject) volley((ok, error) -> AttendeeDetailsRequest.newRequest(activity, uuid, null, ok, error))[0];
        String etag = details.getString("etag");
        // Sending the current etag gets back an empty JSON object, the answer for unchanged
        // details.
        assertEquals(0, ((JSONObject) volley((ok, error) -> AttendeeDetailsRequest.newRequest(activity, uuid, etag, ok, error))[0]).length());

        NetworkingManager.getInstance(activity).getLoggedAttendee().setCompany("Acme Fairs");
        // The update's result, Succeeded, comes in the bundle under BROADCAST_PARAM rather than as
        // the message.
        NetworkingCall.attendeeDetailsUpdate(activity, NetworkingManager.getInstance(activity).getLoggedAttendee(), null, false, false);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
        // The old etag now brings back the full details, because the update changed them, so
        // company reads the new value.
        assertEquals("Acme Fairs", ((JSONObject) volley((ok, error) -> AttendeeDetailsRequest.newRequest(activity, uuid, etag, ok, error))[0]).getString("company"));
    }

    @Test
    public void meetingIsBookedInTheFirstSlotBothAttendeesMarkedAvailable() throws Exception {
        signUp("invitee@example.org", "Ina");
        // For a fresh account slot 0 starts unavailable. Each attendee saves it, and it reads
        // available only after both have done so.
        JSONObject firstSlot = fetchAvailability().getJSONObject(0);
        assertFalse(firstSlot.getBoolean("available"));
        saveAvailability(firstSlot);
        String invitee = NetworkingManager.getInstance(activity).getLoggedAttendee().getUuid();

        signUp("host@example.org", "Hal");
        // The second signUp switched the session to the host account, so this save and the meeting
        // request are made as the host.
        saveAvailability(firstSlot);
        assertTrue(fetchAvailability().getJSONObject(0).getBoolean("available"));

        // The meeting is placed at the shared slot's start_time, the first slot both attendees
        // saved.
        JSONObject meeting = ((JSONObject) volley((ok, error) -> CreateMeetingRequest.createRequest(activity, invitee, ok, error))[0]).getJSONObject("meeting");
        assertEquals(firstSlot.getLong("start_time"), meeting.getLong("start_time"));
        assertEquals(invitee, meeting.getJSONObject("invitee").getString("uuid"));
        // A second meeting request for the same invitee is refused with a 422.
        Object[] again = volley((ok, error) -> CreateMeetingRequest.createRequest(activity, invitee, ok, error));
        assertEquals(422, ((VolleyError) again[1]).networkResponse.statusCode);
    }

    @Test
    public void favoritesDownloadBringsBackWhatWasUploaded() throws Exception {
        signUp("fay@example.org", "Fay");
        // This is captured before the upload so it can be compared with what the download writes
        // back.
        JSONObject uploaded = SyncManager.getInstance(activity).getSyncJSON();
        NetworkingCall.syncFavoritesUpload(activity, true);
        await(BroadcastEventAction.SYNC_FINISHED);

        NetworkingCall.syncFavoritesDownload(activity, true);
        // No broadcast is awaited for the download; the fixed run gives it time to write
        // FAVORITES_SYNC_JSON to the event preferences.
        host.run(1500);
        JSONObject downloaded = new JSONObject(EventsManager.getEventSharedPreferences(activity).getString("FAVORITES_SYNC_JSON", null));
        // The server stamps the state with the time of the sync.
        assertTrue(downloaded.getLong("last_sync") > 0);
        // last_sync is removed on both sides so that the remaining content must match as strings.
        downloaded.remove("last_sync");
        uploaded.remove("last_sync");
        assertEquals(uploaded.toString(), downloaded.toString());
    }

    @Test
    public void pushMessagesComeWithEtagsAndTheirReadStateIsKeptPerAttendee() throws Exception {
        signUp("pam@example.org", "Pam");
        NetworkingCall.syncDownloadPushMessages(activity);
        await(BroadcastEventAction.SYNC_MESSAGES_FINISHED);
        host.run(1000);
        // The etag and the stored sync state from this first full download are the baseline for
        // the checks below.
        String etag = SyncMessagesManager.getInstance(activity).getPushMessagesEtag();
        JSONArray stored = MessageQueries.getInstance(activity).getPushMessagesSyncState();
        assertTrue(stored.length() > 0);

        // Nothing new (304): the local read state is uploaded instead.
        for (int i = 0; i < stored.length(); i++) {
            // Marking every stored message read creates the local change that the next sync has to
            // upload and then clear.
            MessageManager.getInstance(activity).markMessageAsRead(stored.getJSONObject(i).getString("uuid"));
        }
        NetworkingCall.syncDownloadPushMessages(activity);
        await(BroadcastEventAction.SYNC_MESSAGES_FINISHED);
        assertEquals(etag, SyncMessagesManager.getInstance(activity).getPushMessagesEtag());
        assertFalse(MessageManager.getInstance(activity).isMessagesModified());

        // Without an etag the request is unconditional, and the etag of its answer must differ
        // from the baseline.
        SyncMessagesManager.getInstance(activity).setPushMessagesEtag(null);
        NetworkingCall.syncDownloadPushMessages(activity);
        await(BroadcastEventAction.SYNC_MESSAGES_FINISHED);
        assertNotEquals(etag, SyncMessagesManager.getInstance(activity).getPushMessagesEtag());
    }

    @Test
    public void passwordResetMailsANewPasswordThatLogsIn() throws Exception {
        signUp("rex@example.org", "Rex");
        // An unknown address gets EmailNotFound, read from the bundle's BROADCAST_PARAM, before
        // the registered address is tried.
        NetworkingCall.requestPassword("nobody@example.org");
        assertEquals(NetworkResult.EmailNotFound, await(BroadcastEventAction.PASSWORD_RESEND_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
        NetworkingCall.requestPassword("rex@example.org");
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.PASSWORD_RESEND_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));

        Bundle login = new Bundle();
        login.putString("EMAIL_OR_USERNAME", "rex@example.org");
        // The greedy .* removes everything up to the last "password " on the line, so the text
        // "... password abc123" leaves "abc123".
        login.putString("password", mail("rex@example.org").replaceAll(".*password ", ""));
        NetworkingCall.signupAndLogin(activity, login, NetworkingAuthenticationService.EMAIL, NetworkingAuthenticationType.LOGIN);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.LOGIN_FINISHED).getMessage());
    }

    @Test
    public void anInvitedAttendeesMailedAccessCodeOpensTheClosedSignUpOnce() throws Exception {
        // The address is invited on the backend before its access code is requested.
        backend.invite("ida@example.org");
        NetworkingCall.requestAccessCode("ida@example.org");
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
        // \w+ captures the letters and digits up to the comma. The match, from "access code" to
        // the end of the line, is replaced by that capture alone.
        String code = mail("ida@example.org").replaceAll("access code (\\w+),.*", "$1");

        // A made-up code is tried first and must be refused with Failed.
        NetworkingCall.accessCodeAuthorization(activity, "000000x", false);
        assertEquals(NetworkResult.Failed, await(BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
        NetworkingCall.accessCodeAuthorization(activity, code, false);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
        Bundle parameters = new Bundle();
        parameters.putString("EMAIL_OR_USERNAME", "ida@example.org");
        parameters.putString("password", "secret-password");
        parameters.putString("first_name", "Ida");
        parameters.putString("last_name", "Invited");
        NetworkingCall.signupAndLogin(activity, parameters, NetworkingAuthenticationService.EMAIL, NetworkingAuthenticationType.CLOSED_SIGNUP);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.SIGN_UP_WITH_EMAIL_FINISHED).getMessage());
        // The mailed link is followed before the me request, as signUp does for open sign-ups.
        AccountsTest.openMailedLink("ida@example.org");
        assertEquals("Ida", ((JSONObject) volley((ok, error) -> MeRequest.newRequest(activity, false, ok, error))[0]).getString("first_name"));

        // The code that was already used now gives AlreadyActivated, so a code opens the sign-up
        // only once.
        NetworkingCall.accessCodeAuthorization(activity, code, false);
        assertEquals(NetworkResult.AlreadyActivated, await(BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
    }

    /**
     * The web sign-in as the app finishes it once the browser is back with the code; the service
     * points at the sign-in stand-in as SollezoLoginApi20 does at the address of app_config.json.
     */
    @Test
    public void theSignInServicesCodeIsExchangedForATokenThatLogsIn() throws Exception {
        // The service is built with scribejava. Its callback and both endpoints are URLs on the
        // test backend, so the whole exchange runs locally.
        OAuth20Service service = new ServiceBuilder("app").apiSecret("secret").callback(backend.url("auth/sollezo/callback"))
                .build(new DefaultApi20() {
                    @Override
                    public String getAccessTokenEndpoint() {
                        return backend.url("oauth/token");
                    }

                    @Override
                    protected String getAuthorizationBaseUrl() {
                        return backend.url("oauth/authorize");
                    }
                });
        // Redirects are turned off so that the authorize answer's Location header can be read. Its
        // code parameter is what the browser would bring back.
        HttpURLConnection page = (HttpURLConnection) new URL(service.getAuthorizationUrl("state-1")).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");

        // getAccessTokenBundle takes the code through the service, and handleSocialLoginBundle
        // logs in with the bundle it returns.
        NetworkingManager.handleSocialLoginBundle(activity, NetworkingAuthenticationService.SOLLEZO, NetworkingAuthenticationType.LOGIN,
                NetworkingManager.getAccessTokenBundle(service, NetworkingAuthenticationService.SOLLEZO, code));
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.LOGIN_FINISHED).getMessage());
        // the new session token is the attendee's
        assertNotNull(volley((ok, error) -> MeRequest.newRequest(activity, false, ok, error))[0]);
    }

    @Test
    public void anOpenedPushMessageShowsTheDetailsTheServerHolds() throws Exception {
        NetworkingCall.syncDownloadPushMessages(activity);
        await(BroadcastEventAction.SYNC_MESSAGES_FINISHED);
        // the message this stand-in holds for the event (the user database outlives a test in this host and keeps earlier ones)
        URLConnection list = new URL(backend.url("networking/events/" + EventsManager.getInstance().getCurrentEvent().getUuid() + "/push_messages")).openConnection();
        // The list endpoint takes the public networking token as its Authorization header. The
        // uuid of the first message in the messages array is used.
        list.setRequestProperty("Authorization", AppConfigurationProvider.getPublicNetworkingApiToken());
        String uuid = new JSONObject(new String(list.getInputStream().readAllBytes())).getJSONArray("messages").getJSONObject(0).getString("uuid");
        // as a tap on it in the inbox does
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://message/" + uuid));
        assertTrue(host.waitFor("Find your way with the floor maps and plan your meetings in the app.", 30000));
    }

    @Test
    public void permissionsAreFetchedWithEtagsAndABadTokenIsRefused() throws Exception {
        // The default etag is cleared so that the etag found afterwards must come from this fetch.
        PermissionsManager.getInstance(activity).setDefaultPermissionsEtag(null);
        NetworkingCall.fetchPermissions(activity);
        await(BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED);
        assertNotNull(PermissionsManager.getInstance(activity).getDefaultPermissionsEtag());

        signUp("pia@example.org", "Pia");
        // Once an attendee is logged in, the fetch stores the attendee-level etag, which is kept
        // apart from the default one.
        PermissionsManager.getInstance(activity).setPermissionsEtag(null);
        NetworkingCall.fetchPermissions(activity);
        await(BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED);
        assertNotNull(PermissionsManager.getInstance(activity).getPermissionsEtag());

        // A token the backend does not know makes the fetch end with a SESSION_TOKEN_INVALID
        // broadcast.
        NetworkingManager.getInstance(activity).setSessionToken("revoked-token");
        NetworkingCall.fetchPermissions(activity);
        await(BroadcastEventAction.SESSION_TOKEN_INVALID);
    }

    @Test
    public void startBringsTheNewerPackageFromTheContentHostAndALaterCheckFindsNone() throws Exception {
        // The bundled android_general is version 1; the stand-in holds version 2.
        Event event = EventsManager.getInstance().getCurrentEvent();
        // The launch has already installed version 2, so the configuration reads 2 before the
        // check below runs.
        assertEquals(2, event.getConfiguration("android_general").getPackageVersion());

        // The list is cleared so that an UPDATE_CONTENT left over from the launch cannot answer
        // this check.
        broadcasts.clear();
        // With the newest version in place, the check reports BROADCAST_PARAM_EVENT_NO_UPDATES as
        // the UPDATE_CONTENT message.
        NetworkingCall.eventContentUpdate(event, true);
        assertEquals("BROADCAST_PARAM_EVENT_NO_UPDATES", await(BroadcastEventAction.UPDATE_CONTENT).getMessage());
    }

    /**
     * Signs up by e-mail with a fixed password and last name, and returns the result. On success
     * it also follows the mailed link, waits for me and sets the verified flag, so the account is
     * logged in and verified when the method returns.
     */
    private NetworkResult signUp(String email, String firstName) throws Exception {
        Bundle parameters = new Bundle();
        parameters.putString("EMAIL_OR_USERNAME", email);
        parameters.putString("password", "secret-password");
        parameters.putString("first_name", firstName);
        parameters.putString("last_name", "Tester");
        // The list is cleared so that a SIGN_UP_WITH_EMAIL_FINISHED from an earlier call cannot
        // answer this one.
        broadcasts.clear();
        NetworkingCall.signupAndLogin(activity, parameters, NetworkingAuthenticationService.EMAIL, NetworkingAuthenticationType.OPEN_SIGNUP);
        NetworkResult result = (NetworkResult) await(BroadcastEventAction.SIGN_UP_WITH_EMAIL_FINISHED).getMessage();
        if (result == NetworkResult.Succeeded) {
            AccountsTest.openMailedLink(email);
            // The answer is not checked; the call only waits until me has answered or failed.
            volley((ok, error) -> MeRequest.newRequest(activity, false, ok, error));
            // as the e-mail verification screen does once "me" answers
            NetworkingManager.getInstance(activity).setAttendeeEmailAuthenticatedSuccessfully(true);
        }
        return result;
    }

    /** The last mail the stand-in sent to the address, as its owner reads it. */
    private static String mail(String address) throws Exception {
        // Reads target/mail/<address> relative to the working directory, and trim drops the
        // surrounding whitespace, including a final newline. A missing file throws.
        return Files.readString(new File("target/mail/" + address).toPath()).trim();
    }

    /**
     * Returns the slots array of the payload, which arrives as a JSON string under
     * BROADCAST_PARAM.
     */
    private JSONArray fetchAvailability() throws Exception {
        broadcasts.clear();
        NetworkingCall.fetchMeetingsAvailability(activity);
        return new JSONObject(await(BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER).getBundle()
                .getString("BROADCAST_PARAM")).getJSONArray("slots");
    }

    private void saveAvailability(JSONObject slot) throws Exception {
        ArrayList<AvailableTime> times = new ArrayList<>();
        // start_time and end_time are multiplied by 1000 before AvailableTime gets them; for
        // example, 1800 becomes 1800000.
        times.add(new AvailableTime(slot.getLong("start_time") * 1000, slot.getLong("end_time") * 1000, true));
        broadcasts.clear();
        NetworkingCall.meetingsAvailabilityUpdate(activity, times);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED).getBundle().getSerializable("BROADCAST_PARAM"));
    }

    /**
     * Makes up to 100 rounds. Each round scans broadcasts for the first event of the action, and
     * between rounds host.run(100) is called. The return right after remove ends the for-each, so
     * the iteration does not go on over the changed list. If no event arrives, it throws an
     * AssertionError that names the action.
     */
    private BroadcastEvent await(BroadcastEventAction action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (BroadcastEvent event : broadcasts) {
                if (event.getBroadcastEventAction() == action) {
                    broadcasts.remove(event);
                    return event;
                }
            }
            host.run(100);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Sends a Volley request of the app and returns {answer, error} as its listeners get them.
     */
    private Object[] volley(BiFunction<Response.Listener<JSONObject>, Response.ErrorListener, Request<?>> request) throws Exception {
        // The slot filled depends on which listener fires: index 0 gets the answer and index 1 the
        // error. Both stay null if neither fires.
        Object[] result = new Object[2];
        VolleyNetworkQueue.getInstance(activity).sendJSONRequest(request.apply(answer -> result[0] = answer, error -> result[1] = error));
        // The loop stops as soon as either slot is set. Unlike await, it returns without throwing
        // after 100 rounds, so callers can receive nulls.
        for (int i = 0; i < 100 && result[0] == null && result[1] == null; i++) {
            host.run(100);
        }
        return result;
    }
}
