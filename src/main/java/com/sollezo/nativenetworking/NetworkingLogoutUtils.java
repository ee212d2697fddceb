package com.sollezo.nativenetworking;

import android.app.Activity;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.BroadcastUtils;

/**
 * Local side of logging out of networking and of opting in or out.
 */
public class NetworkingLogoutUtils {

    /**
     * Forgets the logged attendee on this device: the device is unregistered from push while the
     * token is still known, messaging disconnects, the session, flags and stored networking data
     * (attendees, meetings, conversations, personal permissions) are removed, and the default
     * permissions are fetched again.
     */
    public static void logoutUser(Activity activity) {
        if (activity == null) {
            return;
        }

        NetworkingManager networkingManager = NetworkingManager.getInstance(activity);
        networkingManager.unregisterDevice();
        NetworkingMessagingManager.getInstance(activity).disconnect(false);

        networkingManager.setSessionToken(null);
        networkingManager.setSollezoAccessToken(null);
        networkingManager.setAttendeeFullyAuthenticatedSuccessful(false);
        networkingManager.setAttendeeLoggedInSuccessfully(false);
        networkingManager.setLoggedAttendeeOptedOut(false);
        networkingManager.setLoggedAttendeeAuthenticationEmail(null);
        networkingManager.saveAuthenticationService(NetworkingManager.NetworkingAuthenticationService.NONE);
        networkingManager.resetAllSocialAuthorizationInProgress(activity);
        networkingManager.clearLoggedAttendee();
        ApplicationManager.getInstance(activity).getAppSharedPreferences().edit()
                .remove("SHARED_PREF_LOGGED_ATTENDEE")
                .remove("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME")
                .apply();

        AttendeeQueries.getInstance(activity).deleteAllAttendees();
        MeetingQueries.getInstance(activity).deleteAllMeetings();
        MessageQueries.getInstance(activity).deleteAllNetworkingMessages();
        DatabaseUtils.deleteEventNewsTableContents(activity);

        PermissionsManager.getInstance(activity).clearPersonalPermissions();
        PermissionsManager.getInstance(activity).checkForPermissionsUpdates(activity);

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
    }

    /**
     * After the server accepted the opt-in: the attendee is visible again and messaging
     * reconnects.
     */
    public static void handleNetworkingOptIn(Activity activity) {
        setOptedOut(activity, false);
        NetworkingMessagingManager.getInstance(activity).connectToMessagingServerImmediate();
    }

    /**
     * After the server accepted the opt-out: the attendee is hidden and messaging disconnects.
     */
    public static void handleNetworkingOptOut(Activity activity) {
        setOptedOut(activity, true);
        NetworkingMessagingManager.getInstance(activity).disconnect(false);
    }

    private static void setOptedOut(Activity activity, boolean optedOut) {
        if (activity == null) {
            return;
        }
        NetworkingManager networkingManager = NetworkingManager.getInstance(activity);
        networkingManager.setLoggedAttendeeOptedOut(optedOut);
        Attendee loggedAttendee = networkingManager.getLoggedAttendee();
        if (loggedAttendee != null) {
            loggedAttendee.setOptedOut(optedOut);
            AttendeeQueries.getInstance(activity).insertOrUpdateAttendee(loggedAttendee);
        }
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
    }
}
