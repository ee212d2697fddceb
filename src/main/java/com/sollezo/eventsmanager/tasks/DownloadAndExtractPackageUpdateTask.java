package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bumptech.glide.load.model.GlideUrl;
import com.sollezo.eventsmanager.ConfigurationUtils;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.PackageUpdateInfo;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.CustomHttpUrlFetcher;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.UrlUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads one package and extracts it into that package's update directory. execute takes (name,
 * version, url). Every task shares the packageUpdateInfos table, and the task that empties it
 * sends the final broadcast.
 */
public class DownloadAndExtractPackageUpdateTask extends AsyncTask<Object, Void, Boolean> {
    public String packageName;
    public String packageUrl;

    public final WeakReference<Context> contextReference;
    public final Event event;
    public File downloadedFile;
    public final Hashtable<String, PackageUpdateInfo> packageUpdateInfos;

    public DownloadAndExtractPackageUpdateTask(Context context, Event event, Hashtable<String, PackageUpdateInfo> packageUpdateInfos) {
        contextReference = new WeakReference<>(context);
        this.event = event;
        this.packageUpdateInfos = packageUpdateInfos;
    }

    /**
     * method to download the package update file from the URL
     *
     * @return boolean representing if the process was successful or not
     */
    public final boolean downloadPackage() {
        // packageName is used as a directory name, so only a single path segment is accepted.
        if (!isSinglePathSegment(packageName)) {
            return false;
        }
        File packageDirectory = PackageManager.getInstance().createSubpackageUpdateDirectory(event.getIdentifier(), packageName);
        // The local file is named after the last segment of the URL.
        downloadedFile = new File(packageDirectory, FilenameUtils.getName(packageUrl));

        CustomHttpUrlFetcher urlConnection = null;
        InputStream input = null;
        DataOutputStream output = null;
        try {
            // Only spaces are encoded; all other characters pass through unchanged.
            String finalURL = packageUrl.replaceAll(" ", "%20");
            GlideUrl glideUrl = UrlUtils.getUrlWithHeaders(contextReference.get(), finalURL);
            urlConnection = new CustomHttpUrlFetcher(glideUrl);
            input = urlConnection.loadData().getInputStream();
            output = new DataOutputStream(new FileOutputStream(downloadedFile));
            byte[] buffer = new byte[1024];
            int bufferLength;

            while ((bufferLength = input.read(buffer)) > 0) {
                output.write(buffer, 0, bufferLength);

                // Cancellation is checked after each chunk of up to 1024 bytes has been written.
                if (isCancelled()) {
                    break;
                }
            }
            output.flush();
            output.close();
            input.close();
            urlConnection.cleanup();
        } catch (Exception ex) {
            ex.printStackTrace();
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            if (urlConnection != null) {
                urlConnection.cleanup();
            }
            // On failure the whole package update directory is removed, not just the file.
            if (downloadedFile.getParentFile().exists()) {
                FileUtils.deleteRecursive(downloadedFile.getParentFile());
            }
            return false;
        }
        // A cancelled download is incomplete and must not be extracted.
        return !isCancelled();
    }

    /**
     * Rejects null, empty, NUL, any directory part, "." and "..". For example, "android_data"
     * passes and "a/b" fails.
     */
    private static boolean isSinglePathSegment(String name) {
        return name != null && !name.isEmpty() && name.indexOf('\0') < 0
                && name.equals(FilenameUtils.getName(name))
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * method to extract the package update file into the subpackage directory
     *
     * @return boolean representing if the process was successful or not
     */
    public final boolean extractPackage() {
        try {
            // Extracts into the same directory that holds the downloaded file.
            if (!PackageManager.getInstance().extractPackageToDirectory(downloadedFile, downloadedFile.getParentFile(), false)) {
                throw new IOException("broken archive " + downloadedFile);
            }
        } catch (Exception ex) {
            if (downloadedFile.getParentFile().exists()) {
                FileUtils.deleteRecursive(downloadedFile.getParentFile());
            }
            return false;
        }
        return true;
    }

    @Override
    public Boolean doInBackground(Object... arg0) {
        // Get info from the received parameters
        packageName = (String)arg0[0];
        // Index 1, the version, is not read here.
        packageUrl = (String)arg0[2];

        if (event == null) {
            return false;
        }

        // Download package update file
        boolean downloadSuccess = downloadPackage();
        if (!downloadSuccess) {
            return false;
        }

        // Extract downloaded file into package directory
        boolean extractionSuccess = extractPackage();
        if (!extractionSuccess) {
            return false;
        }

        // Apply the update right away unless it is the basic data package
        if (!packageName.equals("android_data")) {
            event.applyDownloadedUpdateForPackage(packageName);
            ConfigurationUtils.deleteTmpAndUpdatePackageFiles(packageName);
        } else {
            // The basic data package update has been downloaded. Notify that it is ready to install
            Bundle packageUpdateBundle = new Bundle();
            packageUpdateBundle.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
            packageUpdateBundle.putString("BROADCAST_PARAM_PACKAGE_NAME", packageName);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL, packageUpdateBundle);
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Removes the package from the updates infos hashtable and if there remain no elements, broadcast the result,
        // an error when any of the event's package tasks failed
        packageUpdateInfos.remove(packageName);
        if (!result && event != null) {
            event.packageUpdateFailed = true;
        }
        if (packageUpdateInfos.size() == 0) {
            boolean failed = event == null || event.packageUpdateFailed;
            if (event != null) {
                event.packageUpdateFailed = false;
            }
            if (!failed) {
                // The process finished properly
                BroadcastEvent result_event = new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT, "BROADCAST_PARAM_EVENT_UPDATE_FINISHED");
                BroadcastUtils.sendBroadcastEvent(result_event);
            } else {
                // The process has failed
                BroadcastEvent result_event = new BroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT, "BROADCAST_PARAM_EVENT_UPDATE_ERROR");
                BroadcastUtils.sendBroadcastEvent(result_event);
            }
        }
    }
}
