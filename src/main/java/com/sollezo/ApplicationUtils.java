package com.sollezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollezo.dialogs.AuthenticationDialog;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;

/**
 * Application and event start-up flags kept in the preferences: first launch, welcome screen,
 * store update dialog counter, and the event's authentication, EULA and welcome video gates.
 */
public class ApplicationUtils {

    public static final String APPLICATION_LAUNCHED_FOR_FIRST_TIME = "APPLICATION_LAUNCHED_FOR_FIRST_TIME";
    public static final String WELCOME_SCREEN_DISPLAYED = "SHARED_PREFERENCE_WELCOME_SCREEN_DISPLAYED";
    public static final String WELCOME_SCREEN_VISIBLE = "SHARED_PREFERENCE_WELCOME_SCREEN_VISIBLE";
    public static final String STORE_UPDATE_DIALOG_DISPLAY_COUNTER = "STORE_UPDATE_DIALOG_DISPLAY_COUNTER";

    private static SharedPreferences getAppPreferences(Context context) {
        return ApplicationManager.getInstance(context).getAppSharedPreferences();
    }

    public static boolean isApplicationLaunchedForFirstTime(Context context) {
        return getAppPreferences(context).getBoolean(APPLICATION_LAUNCHED_FOR_FIRST_TIME, true);
    }

    public static void setApplicationLaunchedForFirstTime(Context context, boolean launchedForFirstTime) {
        getAppPreferences(context).edit().putBoolean(APPLICATION_LAUNCHED_FOR_FIRST_TIME, launchedForFirstTime).apply();
    }

    public static boolean isWelcomeScreenDisplayed(Context context) {
        return getAppPreferences(context).getBoolean(WELCOME_SCREEN_DISPLAYED, false);
    }

    public static boolean isWelcomeScreenVisible(Context context) {
        return getAppPreferences(context).getBoolean(WELCOME_SCREEN_VISIBLE, false);
    }

    public static void setWelcomeScreenVisible(Context context, boolean visible) {
        getAppPreferences(context).edit().putBoolean(WELCOME_SCREEN_VISIBLE, visible).apply();
    }

    public static int getStoreUpdateDialogDisplayCounter(Context context) {
        return getAppPreferences(context).getInt(STORE_UPDATE_DIALOG_DISPLAY_COUNTER, 0);
    }

    public static void updateStoreUpdateDialogDisplayCounter(Context context) {
        getAppPreferences(context).edit().putInt(STORE_UPDATE_DIALOG_DISPLAY_COUNTER, getStoreUpdateDialogDisplayCounter(context) + 1).apply();
    }

    public static void resetStoreUpdateDialogDisplayCounter(Context context) {
        getAppPreferences(context).edit().putInt(STORE_UPDATE_DIALOG_DISPLAY_COUNTER, 0).apply();
    }

    /**
     * True when the current event is protected by a password that was not entered yet.
     */
    public static boolean authenticationRequired(Context context) {
        return !TextUtils.isEmpty(CurrentEventConfigurationProvider.getEventPasswordValue())
                && !EventsManager.getEventSharedPreferences(context).getBoolean(AuthenticationDialog.EVENT_AUTHENTICATED_PREFERENCE, false);
    }

    /**
     * True when the current event has a EULA that was not accepted yet.
     */
    public static boolean shouldDisplayEULA(Context context) {
        return CurrentEventConfigurationProvider.getEulaFilePath() != null
                && !EventsManager.getEventSharedPreferences(context).getBoolean("eulaAccepted", false);
    }

    /**
     * True when the current event has a welcome video that was not shown yet.
     */
    public static boolean shouldDisplayWelcomeVideo(Context context) {
        return CurrentEventConfigurationProvider.getWelcomeVideoFilePath() != null
                && !EventsManager.getEventSharedPreferences(context).getBoolean("EVENT_WELCOME_VIDEO_DISPLAYED", false);
    }
}
