/*
 * Answers connectivity questions from the active network's capabilities and prepares web views for
 * the networking server. isNetworkingHost compares an address's host with the host of
 * ApiClientProvider's networking base URL. setCustomAgentAndCookie appends the app's token to the
 * user agent, then relies on that host check to decide whether to hand the logged-in session to
 * the web view as a cookie. SESSION_COOKIE_NAME is the only shared state.
 */
package com.sollezo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sollezo.ApplicationManager;
import com.sollezo.nativenetworking.NetworkingManager;
import unnamed.ApiClientProvider;

public class NetworkUtils {

    public static final String SESSION_COOKIE_NAME = "session_token";

    /**
     * Returns null when there is no connectivity service or no active network, so both callers
     * read null as "not connected".
     */
    private static NetworkCapabilities getActiveCapabilities(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        Network network = connectivityManager.getActiveNetwork();
        return network == null ? null : connectivityManager.getNetworkCapabilities(network);
    }

    public static boolean isInternetActivated(Context context) {
        if (context == null) {
            return false;
        }
        NetworkCapabilities capabilities = getActiveCapabilities(context);
        // NET_CAPABILITY_INTERNET only says the network should reach the internet; the separate
        // VALIDATED capability is not required here.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities capabilities = getActiveCapabilities(context);
        // Checks the transport only, so a Wi-Fi network without internet access still counts.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * True when the address is on the networking server's host (with matchSubdomains, also on a
     * subdomain of it).
     */
    public static boolean isNetworkingHost(String url, boolean matchSubdomains) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Both sides are reduced to their host, so scheme, port and path never matter.
        String host = Uri.parse(url).getHost();
        String networkingHost = Uri.parse(ApiClientProvider.getNetworkingBaseUrl()).getHost();
        if (host == null || networkingHost == null) {
            return false;
        }
        // Host names are case-insensitive, hence the lowercasing before comparing.
        host = host.toLowerCase();
        networkingHost = networkingHost.toLowerCase();
        // With base host H, "eu.H" matches only when matchSubdomains is true, while "xH" never
        // matches because the leading dot is required.
        return host.equals(networkingHost) || (matchSubdomains && host.endsWith("." + networkingHost));
    }

    /**
     * Names the app in the web view's user agent and, for pages of the networking server, hands
     * over the logged-in session as a cookie.
     */
    public static void setCustomAgentAndCookie(Context context, WebView webView, String url) {
        if (context == null || webView == null) {
            return;
        }
        ApplicationManager applicationManager = ApplicationManager.getInstance(context);
        // The token has the form "MEG/<identifier>/<version>"; the version part is empty when the
        // package info cannot be read.
        String appAgent = "MEG/" + applicationManager.getAppIdentifier() + "/" + MainUtils.getApplicationVersionName(context);
        String userAgent = WebSettings.getDefaultUserAgent(context);
        // The endsWith test keeps repeated calls on the same web view from appending the token
        // again. When it does append, the agent is rebuilt from the system default, which drops
        // any other custom agent set earlier.
        if (!webView.getSettings().getUserAgentString().endsWith(appAgent)) {
            webView.getSettings().setUserAgentString(userAgent + " " + appAgent);
        }

        // Subdomains of the networking host also receive the session cookie.
        if (!isNetworkingHost(url, true)) {
            return;
        }
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        // Without a session token no cookie is written, but the user agent has already been set
        // above.
        if (TextUtils.isEmpty(sessionToken)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this web view only, so the session also reaches
        // requests the page makes from other origins.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setCookie(url, SESSION_COOKIE_NAME + "=" + sessionToken);
        // flush persists the cookie to storage right away instead of waiting for the cookie
        // manager's own write.
        cookieManager.flush();
    }
}
