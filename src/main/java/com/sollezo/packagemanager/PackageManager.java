/*
 * Extracts downloaded package archives (.tar, .gz, .tar.gz) into app storage and resolves paths of
 * package and subpackage files under a configurable root. Static helpers do the low-level work:
 * extractArchive gunzips and untars one file, and extractNestedArchives repeats that for archives
 * found inside an extracted package. The shared instance, created on the first getInstance call,
 * wraps these helpers with broadcasts. It also matches archives to upcoming events, updates each
 * event's content status, and keeps a backup copy when replacing a package's content.
 * packagesRootDirectory must be set through setPackagesRootDirectory before the path getters are
 * used.
 */
package com.sollezo.packagemanager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Class for basic package management:
 * extracts package archives and gives access to package and subpackage files.
 */
public class PackageManager {

    /**
     * Set by setContext; a weak reference does not keep the context from being garbage-collected
     * while this singleton lives.
     */
    public WeakReference<Context> mActivityRef;

    /**
     * Root directory where packages (and their subpackages) are stored.
     */
    public File packagesRootDirectory;

    /**
     * Created lazily by getInstance with no root directory set.
     */
    public static PackageManager instance;


    /**
     * True when the archive was extracted without an exception.
     */
    public static boolean extractPackageToStorage(File archiveFile) {
        try {
            File contentStorageRoot = new File(StorageUtils.getInstance().getAppContentStoragePath());

            return getInstance().extractPackageToDirectory(archiveFile, contentStorageRoot, false);

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Strips the first matching archive suffix, checking .tar.gz before .gz, so "expo.tar.gz"
     * becomes "expo" and not "expo.tar". "expo.gz" also gives "expo", and a name without these
     * suffixes gives null. String.replace removes every occurrence of the suffix text, not only
     * the trailing one.
     */
    public static String getPackageIdentifierFromArchive(File file) {
        if (file.getName().endsWith(".tar.gz")) {
            return file.getName().replace(".tar.gz", "");
        }
        else if (file.getName().endsWith(".gz")) {
            return file.getName().replace(".gz", "");
        }
        else if (file.getName().endsWith(".tar")) {
            return file.getName().replace(".tar", "");
        }

        return null;
    }

    /**
     * Gunzips if needed, then untars, deleting each archive it consumes. When the untar fails, the
     * tar file is deleted and the result is false.
     */
    public static boolean extractArchive(File file, File extractRootDirectory) {
        if (file == null) return false;

        File newFile = file;

        // For a .gz archive, the tar is expected next to the original with the last three
        // characters removed, e.g. /c/expo.tar.gz leads to /c/expo.tar. If the gzip cannot be
        // deleted, the untar step is skipped and the result is false.
        if (file.getName().endsWith(".gz")) {
            if (FileUtils.unGzip(file, extractRootDirectory)) {
                String tarGzFilePath = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - ".gz".length());
                boolean gzDeleted = FileUtils.deleteFile(file);
                if (gzDeleted) {
                    newFile = new File(tarGzFilePath);
                }
                else {
                    return false;
                }


            }
            else {
                return false;
            }
        }

        // Runs on a plain .tar as given, or on the tar left by the gunzip step.
        boolean success = FileUtils.unTar(newFile, extractRootDirectory);
        if (!success) {
            newFile.delete();
            return false;
        }

        // Success also requires deleting the tar, so a fully extracted archive that cannot be
        // removed still reports false.
        return FileUtils.deleteFile(newFile);
    }

    /**
     * Looks in the directory named by the archive's identifier, e.g. root/expo for expo.tar.gz.
     * listFiles returns null when that is not a directory, and requireNonNull then throws
     * NullPointerException. Matching files are collected first, then each is extracted into that
     * same directory, and the individual results are ignored.
     */
    public static void extractNestedArchives(File file, File extractRootDirectory) {
        File extractDirectory = new File(extractRootDirectory + File.separator + getPackageIdentifierFromArchive(file));

        ArrayList<File> archives = new ArrayList<>();

        for (File archive : Objects.requireNonNull(extractDirectory.listFiles())) {
            if (archive.isFile() && !archive.isHidden()) {
                if (archive.getName().endsWith(".tar") || archive.getName().endsWith(".gz")) {
                    archives.add(archive);
                }
            }
        }

        for (File archive : archives) {
            extractArchive(archive, extractDirectory);
        }
    }

    public static PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }

        return instance;
    }

    /**
     * Resolves root/package/subpackage.update, e.g. root/A/B.update, deletes any previous contents
     * recursively, and recreates it so the update starts empty. getSubpackageUpdateDirectory
     * builds the same path without touching disk.
     */
    public File createSubpackageUpdateDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);

        File subpackageUpdateDirectory = new File(packageDirectory, subpackageIdentifier + ".update");

        // Make sure we have a clean directory for the subpackage update:
        if (subpackageUpdateDirectory.exists()) {
            FileUtils.deleteRecursive(subpackageUpdateDirectory);
        }
        subpackageUpdateDirectory.mkdirs();

        return subpackageUpdateDirectory;
    }

    /*
    Move the update directory into the content root, then extract the archive of every upcoming event found there
     */
    public final void extractDownloadedEventPackages(File contentStorageRoot, File updateDirectory) {
        // A null update directory returns before anything is extracted, while a missing one only
        // skips the copy and still scans the content root.
        if (updateDirectory == null) { return; }

        if (updateDirectory.exists()) {
            FileUtils.copyFolder(updateDirectory, contentStorageRoot);
            FileUtils.deleteRecursive(updateDirectory);
        }

        // The content root is listed once, after the copy, so copied archives are included.
        // requireNonNull below throws if the root is not a directory, but only when at least one
        // non-null upcoming event exists.
        File[] files = contentStorageRoot.listFiles();

        for (Event event : EventsManager.getInstance().getUpComingEvents()) {
            if (event == null) {
                continue;
            }

            for (File file : Objects.requireNonNull(files)) {
                if (file == null || !file.isFile() || file.isHidden() ||
                        (!file.getName().endsWith(".tar") && !file.getName().endsWith(".gz"))) continue;

                // The identifier is the name up to its first dot and is compared ignoring case, so
                // "Expo.tar.gz" matches event "expo". Every upcoming event is checked against
                // every archive in the listing.
                String packageIdentifierFromFile = file.getName().substring(0, file.getName().indexOf("."));
                if (event.getIdentifier().equalsIgnoreCase(packageIdentifierFromFile)) {

                    // Status and progress are reset before and after extraction, each step with
                    // its own broadcast; the archive is on the device already, so it is extracting.
                    event.setContentStatus(Event.EventContentStatus.Extracting);
                    event.setDownloadProgress(0.f);

                    Bundle bundle = new Bundle();
                    bundle.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
                    BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED, bundle);

                    // Nested archives inside the package are extracted too; the call sends its own
                    // extract started and finished broadcasts around the event ones.
                    boolean extracted = extractPackageToDirectory(file, contentStorageRoot, true);

                    // Failure marks the content as not on device and sends the failed broadcast in
                    // place of the finished one.
                    event.setContentStatus(extracted ? Event.EventContentStatus.ContentOnDevice : Event.EventContentStatus.ContentNotOnDevice);
                    event.setDownloadProgress(0.f);

                    Bundle downloadFinishedBundle = new Bundle();
                    downloadFinishedBundle.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
                    BroadcastUtils.sendBroadcastWithBundle(extracted ? BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FINISHED
                            : BroadcastEvent.BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED, downloadFinishedBundle);
                }
            }
        }
    }




    /**
     * Always overwrites the existing package directory with the extracted package archive.
     * A temporary copy of the directory is kept until the extraction succeeded.
     */
    public boolean extractAppPackage(String packageSourceIdentifier) {
        // Works on root/id and root/id.tar.gz. The directory is created when missing so copyFolder
        // has a source, and a first install gets an empty backup.
        try {
            File contentStoragePath = new File(StorageUtils.getInstance().getAppContentStoragePath() + "/" + packageSourceIdentifier);
            File contentArchiveFile = new File (StorageUtils.getInstance().getAppContentStoragePath(), packageSourceIdentifier + ".tar.gz");

            if (!contentStoragePath.exists()) {
                contentStoragePath.mkdir();
            }

            // Copy existing folder to temp folder
            File contentStoragePathTmp = new File(contentStoragePath + "_tmp");
            boolean tmpDirCreated = FileUtils.copyFolder(contentStoragePath, contentStoragePathTmp);

            // When the backup copy fails, the current content is left in place, extraction is
            // skipped, and the result is false.
            if (!tmpDirCreated) {
                FileUtils.deleteRecursive(contentStoragePathTmp);
                return false;
            }

            // The old content is removed before extraction so the archive unpacks into an empty
            // location and no stale files remain.
            FileUtils.deleteRecursive(contentStoragePath);

            boolean success = extractPackageToStorage(contentArchiveFile);

            if (!success) {
                // On failure the archive and any partial output are deleted and the backup is
                // renamed back. The result then reports whether that rename succeeded, not the
                // extraction.
                FileUtils.deleteRecursive(contentArchiveFile);
                // Restore the previous content from the temp folder
                FileUtils.deleteRecursive(contentStoragePath);
                return contentStoragePathTmp.renameTo(contentStoragePath);
            }
            else {
                // The backup is dropped only after a successful extraction.
                FileUtils.deleteRecursive(contentStoragePathTmp);

                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Unzip and extract a package archive into the destination directory,
     * and then the archives inside it when hasInnerCompressionFiles is set.
     * Broadcasts the start and the end of the extraction; returns whether the archive extracted.
     */
    public boolean extractPackageToDirectory(File scrArchiveFile, File destinationRootDir, boolean hasInnerCompressionFiles) {
        // The identifier sent in both broadcasts is null for an archive without a known suffix.
        String packageIdentifier = getPackageIdentifierFromArchive(scrArchiveFile);
        Bundle extractStartedBundle = new Bundle();
        extractStartedBundle.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_STARTED, extractStartedBundle);

        // The finished broadcast is sent even after a failure.
        boolean extracted = extractArchive(scrArchiveFile, destinationRootDir);

        // Nested archives are only attempted when the outer extraction succeeded, and their
        // outcome does not change the returned value.
        if (extracted && hasInnerCompressionFiles) {
            extractNestedArchives(scrArchiveFile, destinationRootDir);
        }
        Bundle extractFinishedBundle = new Bundle();
        extractFinishedBundle.putString("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageIdentifier);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EXTRACT_PACKAGE_FINISHED, extractFinishedBundle);
        return extracted;
    }


    /**
     * Runs in two stages with separate error handling. First the root bundle archive is extracted
     * into the target, then its android_events_content subdirectory is treated as the update
     * directory for event packages. An exception in either stage is logged on screen and to Logcat
     * and gives false. Otherwise the result is true even when individual event packages fail,
     * since those failures are only broadcast.
     */
    public boolean extractPackagesBundleToDirectory(File packageBundleToExtractFile, File extractionTargetDirectory) {

        try {
            if (!extractArchive(packageBundleToExtractFile, extractionTargetDirectory)) {
                return false;
            }


        } catch (Exception ex) {
            String errorText = "Error extracting packages bundle root archive";
            OnScreenLogging.logOnScreen(errorText);
            Log.i("LOG: ", errorText);
            ex.printStackTrace();
            return false;
        }

        try {
            // Now extract the event packages from the extracted root archive.

            File updateDirectory = new File(extractionTargetDirectory.getAbsolutePath().concat("/android_events_content"));
            extractDownloadedEventPackages(extractionTargetDirectory, updateDirectory);

            return true;
        } catch (Exception e) {
            String errorText = "Error unziping and extracting bundle event packages. (The app did not crash.)";
            OnScreenLogging.logOnScreen(errorText);
            Log.i("LOG: ", errorText);

            e.printStackTrace();
            return false;

        }


    }

    /**
     * Builds root/package/subpackage/filePath, e.g. root/A/B/img/x.png, and returns null unless it
     * exists.
     */
    public File getFile(String packageIdentifier, String subpackageIdentifier, String filePath) {
        File file = new File(packagesRootDirectory + File.separator + packageIdentifier  + File.separator + subpackageIdentifier + File.separator + filePath);

        if (file.exists()) {
            return file;
        }

        return null;
    }

    public File getPackageDirectory(String packageIdentifier) {
        return new File(packagesRootDirectory, packageIdentifier);
    }

    /**
     * Reads root/package/subpackage/config.json line by line, rejoins the lines with newlines, and
     * parses the text as a JSON object. A missing file or any read or parse exception yields null.
     */
    public JSONObject getSubpackageConfiguration(String packageIdentifier, String subpackageIdentifier) {
        File configFile = new File(packagesRootDirectory + File.separator + packageIdentifier + File.separator + subpackageIdentifier + File.separator + "config.json");

        if (configFile.exists()) {
            try {

                FileInputStream fileInputStream = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                reader.close();
                fileInputStream.close();

                return new JSONObject(sb.toString());

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Only builds the path; whether it exists is not checked.
     */
    public File getSubpackageDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);

        return new File(packageDirectory, subpackageIdentifier);
    }

    public File getSubpackageUpdateDirectory(String packageIdentifier, String subpackageIdentifier) {
        File packageDirectory = new File(packagesRootDirectory, packageIdentifier);

        return new File(packageDirectory, subpackageIdentifier + ".update");
    }


    public void setContext(Context context) {
        mActivityRef = new WeakReference<>(context);
    }

    /**
     * Until this is set the root is null, so the path getters do not resolve under any package
     * root.
     */
    public void setPackagesRootDirectory(File packagesRootDirectory) {
        this.packagesRootDirectory = packagesRootDirectory;
    }
}
