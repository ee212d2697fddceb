package com.sollezo.notifications;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.sollezo.ApplicationManager;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Checks, caches and reacts to whether the user has disabled notifications for the app.
 */
public class NotificationUtils {

    // The SDKs before Android N (24) don't have a method to check if the notifications of the app are disabled.
    // This method reads it from the app ops.
    public static boolean isNotificationEnabledViaAppOps(Context context) {
        // Stays false when any reflective step fails, so an error reports notifications as
        // disabled.
        boolean areNotificationsEnabled = false;

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        // Use reflection to access the OP_POST_NOTIFICATION field in the AppOps class
        try {
            // Resolves to AppOpsManager itself, so the methods are looked up on the framework
            // class.
            Class appOpsCls = Class.forName(AppOpsManager.class.getName());
            Class<?>[] types = { Integer.TYPE, Integer.TYPE, String.class };
            Method checkOpNoThrowMethod = appOpsCls.getMethod("checkOpNoThrow", types);
            // A hidden field; if it is missing, NoSuchFieldException is caught below and the
            // result stays false.
            Field opPostNotificationValue = appOpsCls.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the argument passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; every other mode reports disabled.
            areNotificationsEnabled = ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return areNotificationsEnabled;
    }

    public static boolean areNotificationsEnabled(Context context) {
        // From API 24 the public check replaces the reflective app ops lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return isNotificationEnabledViaAppOps(context);
    }

    public static void saveNotificationsEnabledState(Context context) {
        boolean notiEnabled = NotificationUtils.areNotificationsEnabled(context);
        SharedPreferences.Editor sharedPreferencesEditor =
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit();
        // apply writes asynchronously, but later reads through the same preferences see the new
        // value at once.
        sharedPreferencesEditor.putBoolean("NOTIFICATIONS_ENABLED_STATE", notiEnabled).apply();
    }

    /**
     * Caches the current state first. A forced call clears the "already displayed" flag; otherwise
     * a dialog shown before suppresses a new one.
     */
    public static void checkForDisabledNotifications(Context context, boolean force) {
        saveNotificationsEnabledState(context);
        if (areNotificationsEnabled(context)) {
            return;
        }
        if (!force) {
            if (ApplicationManager.getInstance(context).getAppSharedPreferences()
                    .getBoolean("SHOW_NOTIFICATIONS_DISABLED_DIALOG", false)) {
                return;
            }
        } else {
            setNotificationsDisabledDialogDisplayed(context, false);
        }

        // Reset the counter so we can display the notifications disabled dialog again.
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", 0).apply();

        MegDialogManager megDialogManager = new MegDialogManager(context);
        megDialogManager.showNotificationsDisabledDialog();
    }

    /**
     * Increase the counter for the "notifications are disabled" dialog and tell whether it has
     * reached the configured number of uses.
     */
    public static boolean displayNotificationsDisabledDialog(Context context) {
        SharedPreferences sharedPrefs = ApplicationManager.getInstance(context).getAppSharedPreferences();
        int dialogCounter = sharedPrefs.getInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", 0);
        // Example: a stored 2 becomes 3, which returns true when the configured number of uses is
        // 3. Only checkForDisabledNotifications resets it.
        dialogCounter = dialogCounter + 1;
        sharedPrefs.edit().putInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", dialogCounter).apply();
        return dialogCounter >= AppConfigurationProvider.getAppNotificationDisabledDialogNoOfUses();
    }

    /**
     * Get last persisted state for notifications enabled
     * @return true if notifications were enabled, false otherwise
     */
    public static boolean getNotificationsEnabledPreviousState(Context context) {
        // We default to "true" in case the value does not exist yet
        return ApplicationManager.getInstance(context).getAppSharedPreferences().
                getBoolean("NOTIFICATIONS_ENABLED_STATE", true);
    }

    /**
     * Store whether the notifications disabled dialog has been displayed.
     */
    public static void setNotificationsDisabledDialogDisplayed(Context context, boolean status) {
        ApplicationManager.getInstance(context).getAppSharedPreferences()
                .edit().putBoolean("SHOW_NOTIFICATIONS_DISABLED_DIALOG", status).apply();
    }

}
