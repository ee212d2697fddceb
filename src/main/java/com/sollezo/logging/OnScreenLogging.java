package com.sollezo.logging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;

/**
 * Diagnostic messages: always written to the log, and shown as toasts in debug builds (the
 * "debug" environment of app_config.json).
 */
public class OnScreenLogging {

    public static final String TAG = "OnScreenLogging";

    public static void logOnScreen(final String message) {
        Log.i(TAG, String.valueOf(message));
        final MultiEventsApplication application = MultiEventsApplication.getInstance();
        if (application == null || !ApplicationManager.getInstance(application).isInDebugMode()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(application, message, Toast.LENGTH_SHORT).show());
    }
}
