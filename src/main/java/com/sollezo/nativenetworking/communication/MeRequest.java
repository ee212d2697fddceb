package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import org.json.JSONObject;

/**
 * GET me: the logged attendee's own profile. A non-empty answer becomes the logged attendee
 * (memory, disk and attendee table) before the listener is called.
 */
public class MeRequest extends NetworkingJsonRequest {

    private static final int TIMEOUT_MS = 10000;
    private static final int LONG_TIMEOUT_MS = 30000;

    private MeRequest(Context context, int timeoutMs, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, "me", null, timeoutMs, listener, errorListener);
    }

    /**
     * @param waitLonger waits up to 30 s instead of 10 s, for answers the server needs longer
     *                   to build (e.g. right after an opt-in)
     */
    public static MeRequest newRequest(Context context, boolean waitLonger, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        final Context appContext = context.getApplicationContext();
        return new MeRequest(context, waitLonger ? LONG_TIMEOUT_MS : TIMEOUT_MS, response -> {
            if (response.length() > 0) {
                try {
                    Attendee attendee = Attendee.attendeeFromJSON(appContext, response);
                    NetworkingManager networkingManager = NetworkingManager.getInstance(appContext);
                    networkingManager.updateLoggedAttendee(attendee, response);
                    networkingManager.setLoggedAttendeeOptedOut(attendee.isOptedOut());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onResponse(response);
            }
        }, errorListener);
    }
}
