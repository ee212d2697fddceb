package com.sollezo.push.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sollezo.ApplicationManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches this device's push (FCM) registration token, stores it in the app preferences and tells
 * its observer, on a background thread, since the observer registers with SNS synchronously.
 */
public class GCMTokenHelper {

    public interface GCMTokenUpdateObserver {
        void onGCMTokenUpdate(String token, boolean forceRefresh);

        void onGCMTokenUpdateFailed();
    }

    private static final ExecutorService TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private GCMTokenUpdateObserver tokenUpdateObserver;
    private String token;

    public GCMTokenHelper(Context context) {
        this.context = context.getApplicationContext();
        this.token = ApplicationManager.getInstance(this.context).getAppSharedPreferences()
                .getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, null);
    }

    public void setTokenUpdateObserver(GCMTokenUpdateObserver tokenUpdateObserver) {
        this.tokenUpdateObserver = tokenUpdateObserver;
    }

    public String getToken() {
        return token;
    }

    /**
     * Requests the token. A token that differs from the stored one asks the observer for a forced
     * refresh of the SNS registration.
     */
    public void init() {
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(TOKEN_EXECUTOR, task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                if (tokenUpdateObserver != null) {
                    tokenUpdateObserver.onGCMTokenUpdateFailed();
                }
                return;
            }

            String newToken = task.getResult();
            SharedPreferences preferences = ApplicationManager.getInstance(context).getAppSharedPreferences();
            boolean tokenChanged = !newToken.equals(preferences.getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, null));
            preferences.edit().putString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, newToken).apply();
            token = newToken;

            if (tokenUpdateObserver != null) {
                tokenUpdateObserver.onGCMTokenUpdate(newToken, tokenChanged);
            }
        });
    }
}
