/*
 * Sends the data-export request on AsyncTask's background thread, passing the API key, the session
 * token and the device language. It then posts ATTENDEE_DOWNLOAD_DATA with true or false on the
 * main thread.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.retrofit.APIInterface;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

import unnamed.ApiClientProvider;

/**
 * Asks the networking server to send the logged attendee a copy of their data (POST
 * me/data_export) and announces the outcome with ATTENDEE_DOWNLOAD_DATA.
 */
public class DownloadAttendeeDataTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Context> contextRef;

    public DownloadAttendeeDataTask(Context context) {
        // Only the application context is kept, and only weakly, so a running task never holds on
        // to an activity.
        contextRef = new WeakReference<>(context != null ? context.getApplicationContext() : null);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) {
            // Without a context no session token can be read, so the task reports failure.
            return false;
        }
        try {
            // execute() blocks this worker thread. Only an HTTP 2xx status counts as success, and
            // network errors land in the catch.
            return ApiClientProvider.getNetworkingClient().create(APIInterface.class).requestAttendeeDataDownload(
                    AppConfigurationProvider.getNetworkApiKey(),
                    NetworkingManager.getInstance(context).getSessionToken(),
                    LocalizationManager.getDeviceLanguage()).execute().isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Boolean.TRUE.equals treats a null result as failure.
        BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.ATTENDEE_DOWNLOAD_DATA, Boolean.TRUE.equals(success)));
    }
}
