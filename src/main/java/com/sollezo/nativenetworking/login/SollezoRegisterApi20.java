package com.sollezo.nativenetworking.login;

/**
 * The sollezo account server's registration page as OAuth 2 authorization endpoint (setting
 * "sollezo_oauth_register_url"); tokens come from the same token endpoint as for logging in.
 */
public class SollezoRegisterApi20 extends SollezoLoginApi20 {

    private static SollezoRegisterApi20 instance;

    protected SollezoRegisterApi20() {
    }

    public static synchronized SollezoRegisterApi20 instance() {
        if (instance == null) {
            instance = new SollezoRegisterApi20();
        }
        return instance;
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return readSetting("sollezo_oauth_register_url");
    }
}
