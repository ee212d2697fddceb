package com.sollezo.host;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device's Play Store, which Robolectric lacks: the app's update manager is the Play library's own
 * FakeAppUpdateManager, answering as the store does (no update, unless a test makes one available on it).
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    public static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        if (store == null) {
            store = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return store;
    }
}
