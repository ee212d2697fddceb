package com.sollezo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sollezo.ApplicationManager;

import java.net.URISyntaxException;

public class UrlUtils {

    public static final String ASSETS_AUTHORIZATION_HEADER = "Authorization";

    /**
     * The URL with the asset service's authorization header (when the app has a token).
     */
    public static GlideUrl getUrlWithHeaders(Context context, String url) {
        String token = ApplicationManager.getInstance(context).getAssetsAuthorizationToken();
        if (TextUtils.isEmpty(token)) {
            return new GlideUrl(url);
        }
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader(ASSETS_AUTHORIZATION_HEADER, token).build());
    }

    /**
     * True for links that another app must open: "intent:" links and any scheme other than
     * http(s), meglink and the app's own "meg-" schemes (e.g. mailto:, tel:, market:, geo:).
     */
    public static boolean isUrlForIntentView(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return !(scheme.equals("http") || scheme.equals("https") || scheme.equals("meglink")
                || scheme.startsWith("meg-") || scheme.equals("file") || scheme.equals("about")
                || scheme.equals("javascript") || scheme.equals("data"));
    }

    /**
     * The address to hand to ACTION_VIEW: an "intent:" link gives its data URI (or, without one,
     * its fallback URL); other links are returned as they are.
     */
    public static String getUrlForIntentView(String url) {
        if (url == null || !url.startsWith("intent:")) {
            return url;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent.getDataString() != null) {
                return intent.getDataString();
            }
            String fallback = intent.getStringExtra("browser_fallback_url");
            return fallback != null ? fallback : url;
        } catch (URISyntaxException e) {
            return url;
        }
    }
}
