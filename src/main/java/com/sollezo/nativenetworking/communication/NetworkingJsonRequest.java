/*
 * Base Volley request for the networking server. The constructor builds the full URL, collects the
 * headers, turns off Volley's response cache and allows a single attempt within the given timeout.
 * Subclasses such as MeRequest and CancelEmailAuthenticationRequest only choose the method, path
 * and body. Volley calls getHeaders when sending and parseNetworkResponse on its worker thread.
 * The parsed object then reaches the listener, or the error listener when the JSON cannot be read.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiClientProvider;

/**
 * A JSON request to the networking server (path relative to its base URL) with the same headers
 * as the Retrofit calls: X-Api-Key, X-Session-Token and Accept-Language. An empty answer or a
 * 304 is delivered as an empty object; the answer's ETag header is added as "etag" when the
 * object has none.
 */
public class NetworkingJsonRequest extends JsonRequest<JSONObject> {

    /**
     * Filled by the constructor and by putHeader. getHeaders hands Volley this same map, so
     * headers added before the request is sent go out with it.
     */
    private final Map<String, String> headers = new HashMap<>();

    public NetworkingJsonRequest(Context context, int method, String path, JSONObject body, int timeoutMs,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The path is appended to the base URL as it is, as with "me". A null body sends no body.
        super(method, ApiClientProvider.getNetworkingBaseUrl() + path, body == null ? null : body.toString(), listener, errorListener);
        putHeader("X-Api-Key", AppConfigurationProvider.getNetworkApiKey());
        // putHeader skips null values, so without a session token the header is left out rather
        // than sent empty.
        putHeader("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
        putHeader("Accept-Language", LocalizationManager.getDeviceLanguage());
        // Answers are never read from or stored in Volley's cache, so every request reaches the
        // server.
        setShouldCache(false);
        // With zero retries, a request that exceeds timeoutMs goes straight to the error listener.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public final void putHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the Content-Type header, or UTF-8 when the header
            // names none.
            String text = response.data == null ? "" : new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            JSONObject json = response.statusCode == 304 || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String etag = response.headers != null ? response.headers.get("ETag") : null;
            // An "etag" already in the body wins over the header. Empty answers get none, so a 304
            // stays an empty object.
            if (json.length() > 0 && etag != null && !json.has("etag")) {
                json.put("etag", etag);
            }
            // A null cache entry matches setShouldCache(false).
            return Response.success(json, null);
        } catch (Exception e) {
            // Malformed JSON or an unsupported charset reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
