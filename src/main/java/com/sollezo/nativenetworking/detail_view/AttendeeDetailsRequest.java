/*
 * Builds a NetworkingJsonRequest for one attendee whose callbacks write the outcome into the
 * attendees table and notify the database observers before passing the response or error to the
 * caller's listeners. Changed details replace the stored attendee and signal the attendee's uuid,
 * while a 404 marks the stored attendee opted out and signals "allAttendees".
 */
package com.sollezo.nativenetworking.detail_view;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sollezo.nativenetworking.communication.NetworkingJsonRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET attendees/{uuid} with If-None-Match: the attendee's details; an empty object when they are
 * unchanged (304), 404 when the attendee opted out. Changed details are stored (and the attendee's
 * observers notified), an opted-out attendee is stored as such, before the listeners are called.
 */
public class AttendeeDetailsRequest extends NetworkingJsonRequest {

    private AttendeeDetailsRequest(Context context, String uuid, String etag, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, "attendees/" + uuid, null, 10000, listener, errorListener);
        // The caller's etag lets the server answer 304 with no body when the details have not
        // changed.
        putHeader("If-None-Match", etag);
    }

    public static AttendeeDetailsRequest newRequest(Context context, String uuid, String etag,
                                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The callbacks capture the application context, which they use for the database
        // singletons.
        final Context appContext = context.getApplicationContext();
        return new AttendeeDetailsRequest(context, uuid, etag, response -> {
            // An empty object stands for unchanged details, so nothing is stored and no observer
            // is notified.
            if (response.length() > 0) {
                try {
                    AttendeeQueries.getInstance(appContext).insertOrUpdateAttendee(Attendee.attendeeFromJSON(appContext, response));
                    // Notifies the key AttendeeDetailsLoader observes for this uuid, so an open
                    // detail view reloads.
                    UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread(uuid);
                } catch (JSONException e) {
                    // A parse failure is only logged; the listener still receives the response.
                    e.printStackTrace();
                }
            }
            listener.onResponse(response);
        }, error -> {
            // Only a 404 changes the database; any other error goes straight to the error
            // listener, and an attendee with no stored row is left without one.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                ContentValues optedOut = new ContentValues();
                optedOut.put(AttendeeQueries.OPTED_OUT, 1);
                UserDatabaseHelper.getInstance(appContext).getWritableDatabase().update(AttendeeQueries.TABLE, optedOut,
                        AttendeeQueries.UUID + " = ?", new String[]{uuid});
                // "allAttendees" is signalled because getAttendeesCursor leaves out opted-out rows
                // and AttendeeDetailsLoader also observes this key.
                UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread("allAttendees");
            }
            errorListener.onErrorResponse(error);
        });
    }
}
