package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.PackageUpdateInfo;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts one DownloadAndExtractPackageUpdateTask per listed package. packageUpdateInfos tracks
 * in-flight downloads by package name and is shared with those tasks.
 */
public class DownloadEventContentUpdatesTask extends AsyncTask<Void, Void, Void> {
    public final WeakReference<Context> contextReference;
    public Hashtable<String, PackageUpdateInfo> packageUpdateInfos;
    public Event event;
    public JSONArray updatesArray;
    public boolean notifyIfNoUpdates;
    public boolean allowLargePackageDownload;

    public DownloadEventContentUpdatesTask(Context context, JSONArray updatesArray, Hashtable<String, PackageUpdateInfo> packageUpdateInfos, Event event, boolean notifyIfNoUpdates, boolean allowLargePackageDownload) {
        this.contextReference = new WeakReference<>(context);
        this.updatesArray = updatesArray;
        this.allowLargePackageDownload = allowLargePackageDownload;
        this.packageUpdateInfos = packageUpdateInfos;
        this.event = event;
        this.notifyIfNoUpdates = notifyIfNoUpdates;
    }

    @Override
    public void onPreExecute() { }

    public final void processUpdates() {
        if (updatesArray == null) {
            return;
        }

        // A null array does nothing. An empty array broadcasts "no updates" only when requested.
        if (updatesArray.length() == 0) {
            if (notifyIfNoUpdates) {
                // There are no updates available. Notify
                BroadcastEvent result_event = new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT, "BROADCAST_PARAM_EVENT_NO_UPDATES");
                BroadcastUtils.sendBroadcastEvent(result_event);
            }
            // Do nothing else
            return;
        }

        try {
            // For each update received, populate an update info and execute the update task
            int defaultPackageSizeLimit = CurrentEventConfigurationProvider.getPackageSizeWarningLimit();

            for (int i = 0 ; i < updatesArray.length() ; i++) {
                // Each item needs key, version, url and package_size. A missing field throws,
                // ending the loop while tasks already started keep running.
                JSONObject packageObject = updatesArray.getJSONObject(i);
                String packageName = packageObject.getString("key");
                int packageVersion = packageObject.getInt("version");
                String packageURL = packageObject.getString("url");
                int packageSize = packageObject.getInt("package_size");
                // Avoid download package update tasks for the same package and version
                if (packageUpdateInfos.containsKey(packageName)) {
                    // Only a strictly newer version replaces an in-flight download; an equal or
                    // lower version is skipped.
                    if (packageVersion > Objects.requireNonNull(packageUpdateInfos.get(packageName)).getPackageVersion()) {
                        // There is a download process for an older version. Cancel the task and proceed
                        Objects.requireNonNull(packageUpdateInfos.get(packageName)).getDownloadAndExtractPackageUpdateTask().cancel(true);
                        packageUpdateInfos.remove(packageName);
                    } else {
                        // Continue as the same or a newer package is already downloading
                        continue;
                    }
                }

                // Check the size of the package, if it is lower than the package size limit configuration or if it is not lower but the download for large packages has been explicitly allowed, proceed to download it
                if (packageSize < defaultPackageSizeLimit || ((packageSize >= defaultPackageSizeLimit) && allowLargePackageDownload)) {
                    Context context = contextReference.get();
                    DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask = new DownloadAndExtractPackageUpdateTask(context, event, packageUpdateInfos);
                    // The argument order must match the indices read in
                    // DownloadAndExtractPackageUpdateTask.doInBackground: name at 0, url at 2.
                    // Held before it starts: a task that ends at once must find itself to remove.
                    packageUpdateInfos.put(packageName, new PackageUpdateInfo(packageVersion, downloadAndExtractPackageUpdateTask));
                    downloadAndExtractPackageUpdateTask.execute(packageName, packageVersion, packageURL);
                }
            }
        } catch (JSONException e) {
            OnScreenLogging.logOnScreen("Invalid server response JSON");
        }
    }

    @Override
    public Void doInBackground(Void... args) {
        // Check for the event package updates
        processUpdates();
        return null;
    }

}
