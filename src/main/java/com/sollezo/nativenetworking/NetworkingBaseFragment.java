package com.sollezo.nativenetworking;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.nativenetworking.list.VolleyNetworkQueue;
import com.sollezo.nativenetworking.login.EmailAuthenticationFragment;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.widget.MegProcessDialog;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the networking screens: Volley queue and default answer handling, the progress
 * dialog, profile updates, connectivity callbacks and the outcome of sign-up and login.
 */
public class NetworkingBaseFragment extends BaseFragment {

    public static final String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    private MegProcessDialog progressDialog;

    @Override
    public void onResume() {
        super.onResume();
        checkSessionTokenExists();
    }

    /**
     * A logged attendee without a session token is a stale login: it is cleared.
     */
    public void checkSessionTokenExists() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        NetworkingManager networkingManager = NetworkingManager.getInstance(activity);
        if (TextUtils.isEmpty(networkingManager.getSessionToken()) && networkingManager.getLoggedAttendee() != null) {
            NetworkingLogoutUtils.logoutUser(activity);
        }
    }

    public VolleyNetworkQueue getVolleyNetworkQueue() {
        return getActivity() != null ? VolleyNetworkQueue.getInstance(getActivity()) : null;
    }

    /**
     * Default handling of a Volley answer: the progress dialog closes.
     */
    public void onResponse(Object response) {
        dismissProgressDialog();
    }

    /**
     * Default handling of a Volley error: the progress dialog closes; 401 announces an invalid
     * session, 403 a not activated attendee.
     */
    public void onErrorResponse(VolleyError error) {
        dismissProgressDialog();
        if (error == null || error.networkResponse == null) {
            return;
        }
        if (error.networkResponse.statusCode == 401) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SESSION_TOKEN_INVALID);
        } else if (error.networkResponse.statusCode == 403) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ATTENDEE_NOT_ACTIVATED);
        }
    }

    public MegProcessDialog getProgressDialog() {
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new MegProcessDialog(getActivity());
        }
        return progressDialog;
    }

    public void showProgressDialog() {
        MegProcessDialog dialog = getProgressDialog();
        if (dialog != null && !dialog.isLoadingDialogShowing()) {
            dialog.showLoadingDialog();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isLoadingDialogShowing()) {
            progressDialog.dismissLoadingDialog();
        }
    }

    /**
     * Sends the attendee's profile (or only its opt-out flag) to the server with the progress
     * dialog shown; the outcome comes as ATTENDEE_DETAILS_UPDATE_FINISHED.
     */
    public void sendAttendeeDetailsUpdateToServer(Attendee attendee, File fileToUpload, boolean scanner, boolean optOutOnly) {
        if (getActivity() == null || attendee == null) {
            return;
        }
        showProgressDialog();
        NetworkingCall.attendeeDetailsUpdate(getActivity(), attendee, fileToUpload, scanner, optOutOnly);
    }

    /**
     * The text to show after a failed sign-up with a social account: the server's message or a
     * general one. Screens override it to show the text.
     */
    public String displaySignupWithAccountFailedValidationMessage(String message) {
        return !TextUtils.isEmpty(message) ? message : LocalizationManager.getString("signup_failure_message");
    }

    public String displaySignupWithEmailPasswordFailedValidationMessage(String message) {
        return !TextUtils.isEmpty(message) ? message : LocalizationManager.getString("signup_failure_message");
    }

    public String displayLoginFailedValidationMessage(String message, NetworkingManager.NetworkingAuthenticationService service) {
        return !TextUtils.isEmpty(message) ? message : LocalizationManager.getString("login_failure_message");
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();
        NetworkStateManager networkStateManager = NetworkStateManager.getInstance();
        handleNetworkStateChange(networkStateManager.getPreviousNetworkState() == NetworkStateManager.NetworkState.Online,
                networkStateManager.getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
    }

    /**
     * Called on every connectivity change.
     *
     * @param wasOnline the device was online before the change
     * @param isOnline  the device is online now
     */
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);
        if (broadcastEvent == null || broadcastEvent.getBroadcastEventAction() == null) {
            return;
        }

        switch (broadcastEvent.getBroadcastEventAction()) {
            case SIGN_UP_WITH_EMAIL_FINISHED:
            case SIGN_UP_WITH_ACCOUNT_FINISHED:
            case LOGIN_FINISHED:
                dismissProgressDialog();
                if (broadcastEvent.getMessage() == NetworkingConstants.NetworkResult.Succeeded) {
                    onAuthenticationSucceeded(broadcastEvent.getMeglink());
                } else {
                    displayAuthenticationFailure(broadcastEvent.getBroadcastEventAction(), broadcastEvent.getSecondMessage());
                }
                break;
            case SIGN_UP_LOGIN_FAILED:
                dismissProgressDialog();
                displayLoginFailedValidationMessage(null, null);
                break;
            case ATTENDEE_DETAILS_UPDATE_FINISHED:
                dismissProgressDialog();
                break;
            default:
                break;
        }
    }

    private void displayAuthenticationFailure(BroadcastEvent.BroadcastEventAction action, String message) {
        if (action == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_EMAIL_FINISHED) {
            displaySignupWithEmailPasswordFailedValidationMessage(message);
        } else if (action == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_ACCOUNT_FINISHED) {
            displaySignupWithAccountFailedValidationMessage(message);
        } else {
            displayLoginFailedValidationMessage(message, null);
        }
    }

    /**
     * After a successful sign-up or login: the attendee's profile is fetched (then the device is
     * registered, attendees synced, messaging connected and permissions refreshed), this screen
     * closes and the e-mail verification or the meglink to continue with opens.
     */
    public void onAuthenticationSucceeded(Meglink meglink) {
        final Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        final NetworkingManager networkingManager = NetworkingManager.getInstance(activity);
        // An attendee who logs in has an account; the login answer sets only logged-in and
        // e-mail-authenticated, and a logout clears signed-up.
        networkingManager.setAttendeeSignedUpSuccessfully(true);
        final Meglink next = meglink != null ? meglink : getRedirectMeglink();
        final boolean emailAuthenticated = networkingManager.isAttendeeEmailAuthenticatedSuccessfully();

        VolleyNetworkQueue.getInstance(activity).sendJSONRequest(MeRequest.newRequest(activity, true, response -> {
            networkingManager.registerDeviceToNetworking();
            AttendeesSyncManager.getInstance(activity).sync();
            NetworkingMessagingManager.getInstance(activity).connectToMessagingServerImmediate();
            PermissionsManager.getInstance(activity).checkForPermissionsUpdates(activity);
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
            // The link opens once the attendee is known, so that it finds the attendee logged in.
            if (emailAuthenticated && next != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("MEGLINK_BUNDLE", next);
                bundle.putParcelable(REDIRECT_MEGLINK, next);
                FragmentLauncher.handleMeglink(activity, bundle);
            }
        }, this::onErrorResponse));

        FragmentUtils.removeLastFragmentFromStack(activity);
        if (!emailAuthenticated) {
            FragmentUtils.pushFragmentToBackStack(activity, EmailAuthenticationFragment.newInstance(next), next, true);
        }
    }
}
