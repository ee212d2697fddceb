/*
 * Holds a package version number and the download-and-extract task for it, both fixed at
 * construction and read back through plain getters; nothing here starts, checks or cancels the
 * task.
 */
package com.sollezo.eventsmanager;

import com.sollezo.eventsmanager.tasks.DownloadAndExtractPackageUpdateTask;

/**
 * A package update in progress: the version being downloaded and the task doing it.
 */
public class PackageUpdateInfo {

    public final int packageVersion;
    public final DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask;

    public PackageUpdateInfo(int packageVersion, DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask) {
        this.packageVersion = packageVersion;
        this.downloadAndExtractPackageUpdateTask = downloadAndExtractPackageUpdateTask;
    }

    public int getPackageVersion() {
        return packageVersion;
    }

    public DownloadAndExtractPackageUpdateTask getDownloadAndExtractPackageUpdateTask() {
        return downloadAndExtractPackageUpdateTask;
    }
}
