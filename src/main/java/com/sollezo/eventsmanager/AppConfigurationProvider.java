/*
 * Every getter reads the JSON from EventsManager at call time, so nothing is cached here and
 * values follow whichever configuration is currently loaded. Top-level flags come straight from
 * that object. Networking values go through getNetworkingValues, which substitutes an empty object
 * when that section is absent. A missing key gives the default written in each getter, or false, 0
 * or an empty string where none is given.
 */
package com.sollezo.eventsmanager;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * App-wide settings from the "config" of the app content package ({@code android_app/config.json}).
 * Networking settings are in its "networking" object.
 */
public class AppConfigurationProvider {

    public static JSONObject getValues() {
        return EventsManager.getInstance().getAppConfigurationValues();
    }

    public static JSONObject getNetworkingValues() {
        JSONObject networking = getValues().optJSONObject("networking");
        // With no "networking" object an empty one is returned, so every networking getter yields
        // its default instead of failing.
        return networking == null ? new JSONObject() : networking;
    }

    private static String getNetworkingString(String key) {
        // optString with a null fallback returns null for a missing key. An empty string is also
        // turned into null, so callers need only a null check.
        String value = getNetworkingValues().optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    public static boolean isEventsListEnabled() {
        return getValues().optBoolean("events_list_enabled", true);
    }

    public static boolean isAppLevelLoginEnabled() {
        return getValues().optBoolean("app_level_login_enabled", false);
    }

    public static boolean isTitlebarIconEnabled() {
        return getValues().optBoolean("titlebar_icon_enabled", false);
    }

    /**
     * True when Sollezo accounts are the only way to log in.
     */
    public static boolean isSollezoOnly() {
        return getValues().optBoolean("sollezo_only", false);
    }

    public static boolean isGlobitApp() {
        return getValues().optBoolean("globit_app", false);
    }

    public static int getEventsListBackgroundColor() {
        // optString gives "" for a missing key, and parseColor receives that together with white
        // as the fallback.
        return ConfigurationUtils.parseColor(getValues().optString("events_list_background_color"), Color.WHITE);
    }

    /**
     * Seconds an in-app notification stays on screen.
     */
    public static int getNotificationDuration() {
        // Defaults to 5 when the key is missing.
        return getValues().optInt("notification_duration", 5);
    }

    /**
     * How many starts with disabled notifications pass before the user is reminded.
     */
    public static int getAppNotificationDisabledDialogNoOfUses() {
        // Defaults to 3. optInt also accepts a number written as a string, such as "4".
        return getValues().optInt("app_notification_disabled_dialog_no_of_uses", 3);
    }

    // ----- networking

    public static boolean isNetworkingAttendeeManagementEnabled() {
        return getNetworkingValues().optBoolean("attendee_management_enabled", false);
    }

    public static String getNetworkApiKey() {
        return getNetworkingString("api_key");
    }

    /**
     * Token for the networking calls made without a logged attendee.
     */
    public static String getPublicNetworkingApiToken() {
        return getNetworkingString("public_api_token");
    }

    public static String getNetworkXmppHost() {
        return getNetworkingString("xmpp_host");
    }

    public static int getNetworkXmppPort() {
        // 5222 is the usual XMPP client port, used when no port is configured.
        return getNetworkingValues().optInt("xmpp_port", 5222);
    }

    /**
     * "registration" is "open" (anyone signs up), "closed" (sign-up with an access code) or
     * "none".
     */
    public static boolean isNetworkingRegistrationOpen() {
        // Matching ignores case, so "Open" counts. Any other value, or none at all, makes both
        // registration checks false, which is the "none" case.
        return "open".equalsIgnoreCase(getNetworkingValues().optString("registration"));
    }

    public static boolean isNetworkingRegistrationClosed() {
        return "closed".equalsIgnoreCase(getNetworkingValues().optString("registration"));
    }

    public static boolean isNetworkingEmailEnabled() {
        // Email is the only one of these networking options that is on by default; the other flags
        // default to off.
        return getNetworkingValues().optBoolean("email_enabled", true);
    }

    public static boolean isNetworkingSollezoEnabled() {
        return getNetworkingValues().optBoolean("sollezo_enabled", false);
    }

    public static boolean isNetworkingLinkedinEnabled() {
        return getNetworkingValues().optBoolean("linkedin_enabled", false);
    }

    public static boolean isNetworkingFacebookEnabled() {
        return getNetworkingValues().optBoolean("facebook_enabled", false);
    }

    public static String getSollezoConsumerKey() {
        return getNetworkingString("sollezo_consumer_key");
    }

    /**
     * Like the other string getters, this returns null rather than "" when the secret is not
     * configured.
     */
    public static String getSollezoConsumerSecretKey() {
        return getNetworkingString("sollezo_consumer_secret");
    }

    public static String getLinkedinConsumerKey() {
        return getNetworkingString("linkedin_consumer_key");
    }

    public static String getLinkedinConsumerSecretKey() {
        return getNetworkingString("linkedin_consumer_secret");
    }

    public static String getFacebookConsumerKey() {
        return getNetworkingString("facebook_consumer_key");
    }

    public static String getFacebookConsumerSecretKey() {
        return getNetworkingString("facebook_consumer_secret");
    }

    public static String getNetworkingSollezoCallBackUrl() {
        return getNetworkingString("sollezo_callback_url");
    }

    public static String getNetworkingLinkedinCallBackUrl() {
        return getNetworkingString("linkedin_callback_url");
    }

    public static String getNetworkingFacebookCallBackUrl() {
        return getNetworkingString("facebook_callback_url");
    }
}
