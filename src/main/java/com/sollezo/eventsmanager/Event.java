package com.sollezo.eventsmanager;

import android.content.Context;
import android.os.Bundle;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.configurations.ListCellsConfiguration;
import com.sollezo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.sollezo.eventsmanager.tasks.DownloadEventContentUpdatesTask;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One event of the app's events list, with the state of its content on the device and the
 * configurations of its subpackages ({@code events/<identifier>/<subpackage>}).
 */
public class Event {

    public enum EventContentStatus {
        ContentNotOnDevice,
        Downloading,
        Extracting,
        ContentOnDevice
    }

    /**
     * The subpackages of an event's content.
     */
    public static final String[] packageNames = {"android_general", "android_home_screen", "android_titlebar_ads",
            "android_list_cells", "android_data"};

    public static final String UPDATE_SUFFIX = ".update";
    public static final String BACKUP_SUFFIX = "_tmp";

    public final String uuid;
    public final String identifier;
    public final String eventTitle;
    public final String eventLocation;
    public final String startDate;
    public final String endDate;
    public final TimeZone timeZone;
    public final boolean hidden;

    public volatile EventContentStatus contentStatus = EventContentStatus.ContentNotOnDevice;
    public volatile float downloadProgress;
    public final Map<String, Configuration> configurations = new HashMap<>();
    public final Hashtable<String, PackageUpdateInfo> packageUpdateInfos = new Hashtable<>();
    /** Whether a package task of the running update failed; the last task to end reports it. */
    public volatile boolean packageUpdateFailed;

    /**
     * From an entry of the events list: {"uuid", "identifier", "title", "location",
     * "start_date", "end_date" (yyyy-MM-dd), "time_zone", "hidden"}.
     */
    public Event(JSONObject json) {
        uuid = json.optString("uuid");
        identifier = json.optString("identifier");
        eventTitle = json.optString("title", identifier);
        eventLocation = json.optString("location", "");
        startDate = json.optString("start_date", "");
        endDate = json.optString("end_date", startDate);
        timeZone = json.has("time_zone") ? TimeZone.getTimeZone(json.optString("time_zone")) : TimeZone.getDefault();
        hidden = json.optBoolean("hidden", false);
    }

    public String getUuid() {
        return uuid;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public String getStartDate() {
        return formatDate(startDate);
    }

    public String getEndDate() {
        return formatDate(endDate);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * True until the end of the event's last day in its time zone.
     */
    public boolean isUpcoming() {
        Date end = parseDate(endDate);
        if (end == null) {
            return true;
        }
        Calendar endOfDay = Calendar.getInstance(timeZone);
        endOfDay.setTime(end);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        return System.currentTimeMillis() < endOfDay.getTimeInMillis();
    }

    private Date parseDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private String formatDate(String value) {
        Date date = parseDate(value);
        if (date == null) {
            return value;
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public EventContentStatus getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(EventContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public File getPackageDirectory() {
        return PackageManager.getInstance().getPackageDirectory(identifier);
    }

    public File getSubpackageDirectory(String subpackageName) {
        return PackageManager.getInstance().getSubpackageDirectory(identifier, subpackageName);
    }

    /**
     * True when the event's content database is on the device.
     */
    public boolean isContentOnDevice() {
        return new File(getSubpackageDirectory("android_data"), "content.sqlite").isFile();
    }

    /**
     * The configuration of a subpackage, read from the device on first use.
     */
    public synchronized Configuration getConfiguration(String packageName) {
        Configuration configuration = configurations.get(packageName);
        if (configuration == null) {
            if (TitlebarAdsConfiguration.PACKAGE_NAME.equals(packageName)) {
                configuration = new TitlebarAdsConfiguration(identifier);
            } else if ("android_list_cells".equals(packageName)) {
                configuration = new ListCellsConfiguration(identifier);
            } else {
                configuration = new Configuration(identifier, packageName);
            }
            configuration.update();
            configurations.put(packageName, configuration);
        }
        return configuration;
    }

    /**
     * Reads every subpackage configuration again.
     */
    public void loadConfigurations() {
        synchronized (this) {
            for (String packageName : packageNames) {
                getConfiguration(packageName).update();
            }
        }
        LocalizationManager.reset();
    }

    /**
     * Asks the content server which packages of this event have newer versions; the answer comes
     * as an UPDATE_CONTENT broadcast.
     */
    public void checkForContentUpdates(Context context, boolean byUser) {
        NetworkingCall.eventContentUpdate(this, byUser);
    }

    /**
     * Downloads and applies the listed package updates ({key, version, url, package_size}).
     */
    public void downloadContentUpdates(Context context, JSONArray packages, boolean byUser, boolean allowLargePackageDownload) {
        new DownloadEventContentUpdatesTask(context, packages, packageUpdateInfos, this, byUser, allowLargePackageDownload).execute();
    }

    public boolean isPackageUpdatesInProgress() {
        return !packageUpdateInfos.isEmpty();
    }

    /**
     * Replaces the subpackage with its downloaded update ({@code <package>.update}), keeping the
     * previous one as {@code <package>_tmp}, reloads its configuration and announces
     * EVENT_PACKAGE_UPDATE_INSTALLED.
     */
    public boolean applyDownloadedUpdateForPackage(String packageName) {
        File eventDirectory = getPackageDirectory();
        File updateDirectory = new File(eventDirectory, packageName + UPDATE_SUFFIX);
        if (!updateDirectory.isDirectory()) {
            return false;
        }
        // An update archive holds either the subpackage folder or its files.
        File source = new File(updateDirectory, packageName);
        if (!source.isDirectory()) {
            source = updateDirectory;
        }

        File target = new File(eventDirectory, packageName);
        File backup = new File(eventDirectory, packageName + BACKUP_SUFFIX);
        FileUtils.deleteRecursive(backup);
        if (target.exists() && !target.renameTo(backup)) {
            return false;
        }
        if (!source.renameTo(target) && !FileUtils.copyFolder(source, target)) {
            FileUtils.deleteRecursive(target);
            backup.renameTo(target);
            return false;
        }

        getConfiguration(packageName).update();
        LocalizationManager.reset();

        Bundle bundle = new Bundle();
        bundle.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
        bundle.putString("BROADCAST_PARAM_PACKAGE_NAME", packageName);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED, bundle);
        return true;
    }
}
