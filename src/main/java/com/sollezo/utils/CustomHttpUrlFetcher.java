/*
 * Fetches a GlideUrl over HttpURLConnection and handles redirects itself, so the request headers
 * go out again on every hop. loadData loops: each attempt opens a fresh connection with timeouts
 * and headers, returns on a 2xx status, follows a 3xx by resolving Location against the current
 * URL, and otherwise disconnects and throws. The last connection is kept as an HttpUrlFetcher, so
 * cleanup() can close its stream and disconnect once the caller has read the body.
 */
package com.sollezo.utils;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens a GlideUrl (address plus headers) over HTTP, following redirects with the headers kept.
 */
public class CustomHttpUrlFetcher {

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 30000;

    private final GlideUrl glideUrl;
    private HttpUrlFetcher fetcher;

    public CustomHttpUrlFetcher(GlideUrl glideUrl) {
        this.glideUrl = glideUrl;
    }

    /**
     * Connects and returns the open response; throws when the server answers with an error.
     */
    public HttpUrlFetcher loadData() throws IOException {
        URL url = glideUrl.toURL();
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // Automatic following is off, because it would not add the custom headers to the next
            // request.
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : glideUrl.getHeaders().entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            fetcher = new HttpUrlFetcher(connection);
            int status = connection.getResponseCode();
            if (status / 100 == 2) {
                return fetcher;
            }
            // redirects counts hops already followed, so five 3xx answers are followed (counter 0
            // to 4) and a sixth, at counter 5, falls through to the HTTP error.
            if (status / 100 == 3 && redirects < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without location from " + url);
                }
                // A relative Location such as "/img/a.png" is resolved against the current URL's
                // scheme and host.
                url = new URL(url, location);
                continue;
            }
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
    }

    public void cleanup() {
        if (fetcher != null) {
            fetcher.close();
        }
    }

    /**
     * An open HTTP response.
     */
    public static class HttpUrlFetcher {

        private final HttpURLConnection connection;
        private InputStream inputStream;

        public HttpUrlFetcher(HttpURLConnection connection) {
            this.connection = connection;
        }

        /**
         * The stream is opened on first use and cached, so repeated calls share it and close()
         * closes only a stream that was opened.
         */
        public InputStream getInputStream() throws IOException {
            if (inputStream == null) {
                inputStream = connection.getInputStream();
            }
            return inputStream;
        }

        /** The body length in bytes, or -1 when the server did not say. */
        public int getContentLength() {
            return connection.getContentLength();
        }

        public void close() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            // Disconnects even when closing the stream failed.
            connection.disconnect();
        }
    }
}
