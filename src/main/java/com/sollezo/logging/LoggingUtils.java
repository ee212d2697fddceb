/*
 * Appends usage records as JSON lines to a file in the user data directory, only while analytics
 * is enabled, and dumps the device log into a text file that it attaches to an e-mail. logEvent is
 * static synchronized, so calls to it run one at a time and each appends a whole line.
 */
package com.sollezo.logging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.sollezo.Installation;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage analytics, recorded on the device while the user allows analytics, and the log mail of
 * the support screen.
 */
public class LoggingUtils {

    /**
     * Lives under the user data path; records are only ever appended here, never truncated.
     */
    public static final String ANALYTICS_FILE = "analytics.log";

    /**
     * Appends one usage record (a JSON line) to {@code <user data>/analytics.log}.
     *
     * @param eventIdentifier the event the action belongs to; null for the current event
     */
    public static synchronized void logEvent(Context context, String eventIdentifier, String category, String action, String label) {
        // A null context or disabled analytics writes nothing.
        if (context == null || !EventsManager.getInstance().isAnalyticsEnabled()) {
            return;
        }
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // An explicit identifier wins; with neither, put receives null and org.json then leaves
        // the "event" key out of the record, as it does for a null category, action or label.
        if (eventIdentifier == null && currentEvent != null) {
            eventIdentifier = currentEvent.getIdentifier();
        }
        try {
            JSONObject record = new JSONObject();
            record.put("time", System.currentTimeMillis());
            record.put("device", Installation.id(context));
            record.put("event", eventIdentifier);
            record.put("category", category);
            record.put("action", action);
            record.put("label", label);

            File directory = new File(StorageUtils.getInstance().getUserDataStoragePath());
            // The mkdirs result is ignored; if the directory is missing, opening the file fails
            // with an IOException below.
            directory.mkdirs();
            // The true flag opens in append mode; try-with-resources closes the file after each
            // record.
            try (OutputStream out = new FileOutputStream(new File(directory, ANALYTICS_FILE), true)) {
                // One UTF-8 line per record, ending in "\n", so each line parses on its own.
                out.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            // Failures are only printed; the caller is not told and the record is lost.
            e.printStackTrace();
        }
    }

    /**
     * Saves the app's log output to a file and offers it by e-mail.
     */
    public static void sendLogcatMail(Activity activity) {
        // Overwritten on every call, since this stream is not opened in append mode.
        File logFile = new File(StorageUtils.getInstance().getUserDataStoragePath(), "logcat.txt");
        logFile.getParentFile().mkdirs();
        try {
            // "-d" dumps the current log and exits, "-v time" adds a timestamp to each line; the
            // copy reads until the process closes its output.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(logFile)) {
                IOUtils.copy(in, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No mail is offered when the dump fails.
            return;
        }
        ArrayList<Uri> attachments = new ArrayList<>();
        // Without a URI the mail is still offered, just without an attachment.
        Uri uri = FileUtils.getUriFromFile(activity, logFile);
        if (uri != null) {
            attachments.add(uri);
        }
        ShareUtils.sendEmail(activity, null, MainUtils.getAppTitle() + " logs", null, attachments);
    }
}
