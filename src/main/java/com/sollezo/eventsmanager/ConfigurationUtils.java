package com.sollezo.eventsmanager;

import android.graphics.Color;
import android.text.TextUtils;

import com.sollezo.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File and value helpers for the package configurations.
 */
public class ConfigurationUtils {

    /**
     * Deletes the backup ({@code <package>_tmp}) and the downloaded update
     * ({@code <package>.update}) of the current event's package once an update was applied.
     */
    public static void deleteTmpAndUpdatePackageFiles(String packageName) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return;
        }
        File eventDirectory = event.getPackageDirectory();
        FileUtils.deleteRecursive(new File(eventDirectory, packageName + Event.BACKUP_SUFFIX));
        FileUtils.deleteRecursive(new File(eventDirectory, packageName + Event.UPDATE_SUFFIX));
    }

    /**
     * The UTF-8 text of the file, or null when it is missing or unreadable.
     */
    public static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The JSON object in the file, or null when it is missing or not valid JSON.
     */
    public static JSONObject readJson(File file) {
        String text = readFile(file);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeJson(File file, JSONObject json) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses a colour value such as "#RRGGBB"; the default when empty or invalid.
     */
    public static int parseColor(String value, int defaultColor) {
        if (TextUtils.isEmpty(value)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
