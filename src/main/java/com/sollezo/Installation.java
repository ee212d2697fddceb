/*
 * Supplies a per-installation identifier stored in private shared preferences, creating and saving
 * a random UUID the first time. The constructor fills the static deviceId under a class lock, and
 * id() adds its own cache plus a fallback that generates and saves a new UUID if construction
 * throws.
 */
package com.sollezo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Installation {

    public static volatile String deviceId;
    public static String cachedInstallationId;

    public Installation(Context context) {

        if (deviceId != null) {
            return;
        }

        synchronized (Installation.class) {

            if (deviceId != null) {
                return;
            }

            SharedPreferences preferences = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
            // This local shadows the static field. A stored value wins; otherwise a fresh random
            // UUID is generated and then saved.
            String deviceId = preferences.getString("device_id", null);

            Installation.deviceId = deviceId != null ? deviceId : UUID.randomUUID().toString();

            // Persist a freshly generated id.
            if (deviceId == null) {
                saveDeviceId(context, Installation.deviceId);
            }
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * A null context returns null without caching, so a later call with a real context still
     * resolves the id.
     */
    public static synchronized String id(Context context) {

        if (context == null) {
            return null;
        }

        if (cachedInstallationId != null) {
            return cachedInstallationId;
        }

        try {

            // Instantiate an installation object.
            new Installation(context);

            cachedInstallationId = getDeviceId();

        } catch (Exception ex) {

            ex.printStackTrace();

            // In case things went kaboom. Create a new id.
            cachedInstallationId = UUID.randomUUID().toString();
            saveDeviceId(context, cachedInstallationId);
        }

        return cachedInstallationId;
    }

    public static void saveDeviceId(Context context, String deviceId) {

        if (context == null) {
            return;
        }

        // apply writes the preference without waiting for the write to finish before returning.
        context
            .getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
            .edit()
            .putString("device_id", deviceId)
            .apply();
    }
}
