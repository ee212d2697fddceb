package com.sollezo.push;

import android.content.Context;

import com.sollezo.ApplicationManager;
import com.sollezo.push.amazon.AWSConfiguration;

/**
 * Remembers, in the app preferences, the SNS topic of the current event and whether this device is
 * subscribed to it.
 */
public class PushUtils {

    public static boolean isEventSNSTopicRegistered(Context context) {
        return ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getBoolean(AWSConfiguration.SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC, false);
    }

    public static void setEventSNSTopicRegistered(Context context, boolean registered) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putBoolean(AWSConfiguration.SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC, registered).apply();
    }

    /**
     * The event topic last subscribed to, or null.
     */
    public static String getEventSNSTopic(Context context) {
        return ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString(AWSConfiguration.SHARED_PREFS_EVENT_SNS_TOPIC, null);
    }

    public static void setEventSNSTopic(Context context, String topic) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putString(AWSConfiguration.SHARED_PREFS_EVENT_SNS_TOPIC, topic).apply();
    }
}
