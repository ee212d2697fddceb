package com.sollezo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.CookieManager;

import com.sollezo.MultiEventsApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * The id of the app's integer resource with this name (e.g. "xsmallOpenSans"), 0 if none.
     */
    public static int getResourcesInteger(String name) {
        Context context = MultiEventsApplication.getInstance();
        return context.getResources().getIdentifier(name, "integer", context.getPackageName());
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** The store page of this app, for share texts. */
    public static String getAppDownloadUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * The value as a boolean: JSON true, a non-zero number, or the text "true"/"1". Missing or
     * null gives false.
     */
    public static boolean getBooleanFromJSON(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return false;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    public static List<String> getListFromSpaceSeparatedString(String text) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        for (String part : text.trim().split("\\s+")) {
            if (!part.isEmpty()) {
                result.add(part);
            }
        }
        return result;
    }

    /**
     * The part after the last "/": the file name of a URL, the subtype of a MIME type
     * ("application/pdf" gives "pdf"). Null gives "".
     */
    public static String splitAndGetLast(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
