/*
 * Turns a link into the address it finally lands on by sending HEAD requests and following each
 * Location header by hand, off the main thread. The result and the unchanged starting link then
 * reach the caller's AsyncResponse on the main thread.
 */
package com.sollezo.fragments;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the HTTP redirects of a link (at most 10) and hands the final address, together with
 * the original link, to processAsyncResponseFinish. Offline, or when the link cannot be reached,
 * the address is null.
 */
public class GetFinalRedirectLinkAsyncTask extends AsyncTask<Void, Void, String> {

    /**
     * Once ten hops have been followed, the loop ends and returns the last address reached, even
     * if that address would redirect again.
     */
    private static final int MAX_REDIRECTS = 10;

    private final Context context;
    private final String url;
    private final AsyncResponse asyncResponse;

    public GetFinalRedirectLinkAsyncTask(Context context, String url, AsyncResponse asyncResponse) {
        // Only the application context is kept, so the running task holds no reference to the
        // caller's activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.asyncResponse = asyncResponse;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!NetworkUtils.isInternetActivated(context)) {
            return null;
        }
        String currentUrl = url;
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(currentUrl).openConnection();
                // Redirects are followed here rather than by the connection, so that each hop's
                // Location can be resolved and counted against MAX_REDIRECTS.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int responseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();

                // Any status outside 300–399, or a redirect with no Location, ends the walk: a 200
                // and a 404 both return the current address.
                if (responseCode < 300 || responseCode >= 400 || location == null) {
                    return currentUrl;
                }
                currentUrl = new URL(new URL(currentUrl), location).toString();
            }
            return currentUrl;
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed address, a timeout or any other I/O error gives null, the same result as
            // being offline.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String finalUrl) {
        asyncResponse.processAsyncResponseFinish(finalUrl, url);
    }
}
