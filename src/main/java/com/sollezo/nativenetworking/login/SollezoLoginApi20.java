/*
 * Supplies the two OAuth 2 endpoint addresses that the scribejava DefaultApi20 base asks for. One
 * lazily created instance is shared, and each address is read again from the configuration asset
 * on every call rather than being cached.
 */
package com.sollezo.nativenetworking.login;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;

import org.json.JSONObject;

/**
 * OAuth 2 endpoints of the sollezo account server for logging in: the settings
 * "sollezo_oauth_authorization_url" and "sollezo_oauth_token_url" of assets/app_config.json.
 */
public class SollezoLoginApi20 extends DefaultApi20 {

    private static SollezoLoginApi20 instance;

    protected SollezoLoginApi20() {
    }

    /**
     * The method is synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized SollezoLoginApi20 instance() {
        if (instance == null) {
            instance = new SollezoLoginApi20();
        }
        return instance;
    }

    /**
     * The whole asset is parsed again on each call. Any failure, whether an unreadable asset,
     * malformed JSON or a missing key, surfaces as an IllegalStateException that names the key and
     * carries the original cause.
     */
    static String readSetting(String key) {
        try {
            String config = ApplicationManager.getInstance(MultiEventsApplication.getInstance())
                    .getApplicationConfigJsonFromAssets("app_config.json");
            return new JSONObject(config).getString(key);
        } catch (Exception e) {
            throw new IllegalStateException("app_config.json has no " + key, e);
        }
    }

    @Override
    public String getAccessTokenEndpoint() {
        return readSetting("sollezo_oauth_token_url");
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return readSetting("sollezo_oauth_authorization_url");
    }
}
