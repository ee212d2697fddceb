package com.sollezo.nativenetworking.detail_view;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sollezo.nativenetworking.communication.NetworkingJsonRequest;

import org.json.JSONObject;

/**
 * GET attendees/{uuid} with If-None-Match: the attendee's details; an empty object when they are
 * unchanged (304), 404 when the attendee opted out.
 */
public class AttendeeDetailsRequest extends NetworkingJsonRequest {

    private AttendeeDetailsRequest(Context context, String uuid, String etag, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, "attendees/" + uuid, null, 10000, listener, errorListener);
        putHeader("If-None-Match", etag);
    }

    public static AttendeeDetailsRequest newRequest(Context context, String uuid, String etag,
                                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new AttendeeDetailsRequest(context, uuid, etag, listener, errorListener);
    }
}
