/*
 * Builds a Volley DELETE request for me/email_authentication on the networking server. It sends no
 * body, carries the shared networking headers, and gets one attempt with a 10-second timeout. The
 * listener receives the parsed answer, or an empty object when the server sends none.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * DELETE me/email_authentication: withdraws the pending e-mail verification, so the user can
 * start again with another address.
 */
public class CancelEmailAuthenticationRequest extends NetworkingJsonRequest {

    private CancelEmailAuthenticationRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.DELETE, "me/email_authentication", null, 10000, listener, errorListener);
    }

    public static CancelEmailAuthenticationRequest newRequest(Context context, Response.Listener<JSONObject> listener,
                                                              Response.ErrorListener errorListener) {
        return new CancelEmailAuthenticationRequest(context, listener, errorListener);
    }
}
