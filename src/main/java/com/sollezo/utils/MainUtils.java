package com.sollezo.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.BaseActivity;

import java.io.File;
import java.util.List;

public class MainUtils {

    private static final String CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
    private static final String CUSTOM_TABS_EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Tells every adapter in the list (list, expandable list or recycler adapters) that its data
     * changed, on the main thread.
     */
    public static void notifyAdapters(Context context, final List<?> adapters) {
        Runnable notify = () -> {
            for (Object adapter : adapters) {
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                } else if (adapter instanceof BaseExpandableListAdapter) {
                    ((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
                } else if (adapter instanceof RecyclerView.Adapter) {
                    ((RecyclerView.Adapter<?>) adapter).notifyDataSetChanged();
                }
            }
        };
        if (inMainThread()) {
            notify.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(notify);
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    public static boolean inMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The app's name as the launcher shows it. */
    public static String getAppTitle() {
        Context context = MultiEventsApplication.getInstance();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The current event's name, or the app's name outside an event. */
    public static String getApplicationOrEventTitle(Context context) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            String eventName = CurrentEventConfigurationProvider.getEventDisplayName();
            if (eventName != null && !eventName.isEmpty()) {
                return eventName;
            }
        }
        return getAppTitle();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int currentVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? (int) info.getLongVersionCode() : 0;
    }

    /** The device maker and model, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** True while one of the app's screens is in the foreground. */
    public static boolean isAnyActivityVisible(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** True when a browser on the device offers custom tabs. */
    public static boolean isChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent(CUSTOM_TABS_SERVICE_ACTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        return services != null && !services.isEmpty();
    }

    /**
     * Opens the address in the browser, as a custom tab where the browser offers them.
     */
    public static void openInBrowser(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (isChromeCustomTabsSupported(context)) {
            android.os.Bundle extras = new android.os.Bundle();
            extras.putBinder(CUSTOM_TABS_EXTRA_SESSION, null);
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The system settings page of this app (permissions and more). */
    public static void openSystemSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** The system page of this app's notification settings. */
    public static void openDeviceNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Removes all the app's data (files, databases, preferences, caches). The system does it and
     * ends the app; where it refuses, the files are deleted here and the app starts afresh.
     */
    public static void clearAppData(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.clearApplicationUserData()) {
            return;
        }
        File dataDir = new File(context.getApplicationInfo().dataDir);
        File[] children = dataDir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().equals("lib")) {
                    FileUtils.deleteRecursive(child);
                }
            }
        }
        restartApplication(context);
    }

    public static void restartApplication(Context context) {
        restartApplication(context, true);
    }

    /**
     * Starts the app's launcher screen in a new task, closing the current one.
     *
     * @param animated false to switch without the screen transition
     */
    public static void restartApplication(Context context, boolean animated) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!animated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
            if (!animated) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    public static void closeNavigationDrawer(Activity activity) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /** Refreshes the screen's toolbar menu and its own state after a fragment change. */
    public static void updateActivities(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).invalidateOptionsMenu();
        }
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).updateActivity();
        }
    }
}
