/*
 * Tracks device connectivity as Unknown, Online or Offline, plus the state before the latest
 * change, in one lazily created shared instance. updateNetworkState takes a connectivity broadcast
 * intent and, when the computed state differs, moves the current state into the previous one and
 * posts NETWORK_STATE_CHANGED. getCurrentNetworkState fills in an Unknown state on demand by
 * querying the system through the application instance.
 */
package com.sollezo.nativenetworking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollezo.MultiEventsApplication;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

/**
 * Keeps the device's connectivity state and the state before the last change. The activities'
 * connectivity receiver feeds it; every change is announced with NETWORK_STATE_CHANGED.
 */
public class NetworkStateManager {

    public enum NetworkState {
        Unknown,
        Online,
        Offline
    }

    private static NetworkStateManager instance;

    private NetworkState currentNetworkState = NetworkState.Unknown;
    /**
     * Stays Unknown until updateNetworkState records a change; the on-demand read in
     * getCurrentNetworkState never touches it.
     */
    private NetworkState previousNetworkState = NetworkState.Unknown;

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager();
        }
        return instance;
    }

    /**
     * Re-reads the connectivity after a connectivity broadcast and announces a change.
     */
    public void updateNetworkState(Intent intent, Context context) {
        boolean noConnectivity = intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // An intent flagged with no connectivity gives Offline without querying the system; a null
        // intent counts as unflagged, so the active network decides.
        NetworkState newState = !noConnectivity && isConnectedToNetwork(context) ? NetworkState.Online : NetworkState.Offline;

        // Repeated broadcasts with the same outcome neither shift the previous state nor post an
        // event.
        if (newState == currentNetworkState) {
            return;
        }

        previousNetworkState = currentNetworkState;
        currentNetworkState = newState;
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED);
    }

    /**
     * The current state. Before the first connectivity broadcast it is read from the system.
     */
    public NetworkState getCurrentNetworkState() {
        if (currentNetworkState == NetworkState.Unknown && MultiEventsApplication.getInstance() != null) {
            // This read posts no event, so a later update that finds the same state announces
            // nothing.
            currentNetworkState = isConnectedToNetwork(MultiEventsApplication.getInstance()) ? NetworkState.Online : NetworkState.Offline;
        }
        return currentNetworkState;
    }

    public NetworkState getPreviousNetworkState() {
        return previousNetworkState;
    }

    public boolean isConnectedToNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
