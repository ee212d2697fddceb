/*
 * Logs each message to logcat and appends it as one UTF-8 line to the crash report file in the
 * user data directory, prefixed with the current time in milliseconds. The method is synchronized,
 * so concurrent callers within the process write whole lines one after another.
 */
package com.sollezo.crashmanager;

import android.util.Log;

import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Records non-fatal problems as crash reports in {@code <user data>/crash_reports.log}.
 */
public class CrashUtils {

    public static final String CRASH_REPORTS_FILE = "crash_reports.log";

    public static synchronized void sendCrashReport(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e("CrashUtils", String.valueOf(message));
        File directory = new File(StorageUtils.getInstance().getUserDataStoragePath());
        // The result of mkdirs is ignored; if the directory is missing, opening the file throws,
        // and that is only printed.
        directory.mkdirs();
        // Append mode keeps earlier reports, giving lines such as "<millis> <message>".
        try (OutputStream out = new FileOutputStream(new File(directory, CRASH_REPORTS_FILE), true)) {
            out.write((System.currentTimeMillis() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
