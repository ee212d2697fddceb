/*
 * Holds one Volley RequestQueue with no cache, whose network layer is the static send method.
 * Volley hands each request to send, which issues it over HttpURLConnection, collects status, body
 * and headers into a NetworkResponse, and turns 401 and 403, 5xx and other 4xx statuses into the
 * matching Volley errors that reach the request's error listener. The queue is started in the
 * constructor and stopped by clearInstance, after which getInstance builds a new one.
 */
package com.sollezo.nativenetworking.list;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Volley queue for the networking server's JSON requests.
 */
public class VolleyNetworkQueue {

    private static VolleyNetworkQueue instance;

    private final RequestQueue requestQueue;

    private VolleyNetworkQueue(Context context) {
        // Sent through HttpURLConnection directly: Volley's own HTTP stacks still refer to Apache's
        // HttpClient classes, which Android no longer ships.
        requestQueue = new RequestQueue(new NoCache(), VolleyNetworkQueue::send);
        // start launches Volley's dispatcher threads; without it added requests would never run.
        requestQueue.start();
    }

    /**
     * Volley calls this on a network dispatcher thread for each request; the elapsed time from
     * start is reported as the network time.
     */
    private static NetworkResponse send(Request<?> request) throws VolleyError {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The request's timeout applies separately to connecting and to reading.
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            // Volley's method constants index this array, e.g. Request.Method.PUT is 2 and becomes
            // "PUT"; DEPRECATED_GET_OR_POST (-1) is clamped to 0 and sent as GET.
            connection.setRequestMethod(new String[]{"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"}[Math.max(request.getMethod(), 0)]);
            // getHeaders can throw AuthFailureError, which leaves as is because it is already a
            // VolleyError.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the request's own headers, so it overrides any Content-Type from
                // getHeaders.
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx getInputStream throws, so the error stream is read; it can be null
            // when there is no body, giving empty data.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) {
                in.close();
            }
            // Case-insensitive, so looking up "etag" or "ETag" finds the same header.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped; of a
                // repeated header only the first value is kept.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            connection.disconnect();
            // notModified is true only for 304, which counts as success because it is below 400.
            NetworkResponse response = new NetworkResponse(status, data, headers, status == 304, System.currentTimeMillis() - start);
            // 401 and 403 are tested before the general 4xx check so they become AuthFailureError
            // rather than ClientError.
            if (status == 401 || status == 403) {
                throw new AuthFailureError(response);
            }
            if (status >= 500) {
                throw new ServerError(response);
            }
            if (status >= 400) {
                throw new ClientError(response);
            }
            return response;
        } catch (IOException e) {
            // Connection failures and socket timeouts, both IOExceptions, all become NetworkError.
            throw new NetworkError(e);
        } finally {
            // Also releases the connection when an error is thrown before the normal disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static synchronized VolleyNetworkQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyNetworkQueue(context);
        }
        return instance;
    }

    public void sendJSONRequest(Request<?> request) {
        // Returns at once; the answer is delivered later through Volley's default delivery on the
        // main thread.
        requestQueue.add(request);
    }

    public void cancellAll() {
        // The filter accepts every request, so all queued and running requests are cancelled and
        // get no response callbacks.
        requestQueue.cancelAll(request -> true);
    }

    /**
     * Stops the queue; the next getInstance builds a new one.
     */
    public static synchronized void clearInstance() {
        // Requests still on the stopped queue do not move to the queue the next getInstance
        // creates.
        if (instance != null) {
            instance.requestQueue.stop();
            instance = null;
        }
    }
}
