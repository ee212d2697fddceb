package com.sollezo.nativenetworking.list;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Volley queue for the networking server's JSON requests.
 */
public class VolleyNetworkQueue {

    private static VolleyNetworkQueue instance;

    private final Context context;
    private RequestQueue requestQueue;

    private VolleyNetworkQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VolleyNetworkQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyNetworkQueue(context);
        }
        return instance;
    }

    public void sendJSONRequest(Request<?> request) {
        // Built at the first request: Volley's classes need Apache HTTP on a plain JVM, so an
        // activity that never sent a request can still cancel and close.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(request);
    }

    public void cancellAll() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
        }
    }

    /**
     * Stops the queue; the next getInstance builds a new one.
     */
    public static synchronized void clearInstance() {
        if (instance != null && instance.requestQueue != null) {
            instance.requestQueue.stop();
        }
        instance = null;
    }
}
