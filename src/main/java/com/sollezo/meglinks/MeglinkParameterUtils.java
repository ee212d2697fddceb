/*
 * Splits a meglink's query into ordered key/value pairs and finds values by key. extractParameters
 * drops any "#fragment", skips empty pieces and URL-decodes keys and values; getParameter and
 * hasParameter both use findParameter, so with duplicate keys the earliest one wins.
 */
package com.sollezo.meglinks;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reads the query parameters of a meglink ("...?key=value&key2=value2").
 */
public class MeglinkParameterUtils {

    /**
     * The parameters of the link in their order; empty when the link has no query.
     */
    public static ArrayList<MeglinkParameter> extractParameters(Meglink meglink) {
        ArrayList<MeglinkParameter> parameters = new ArrayList<>();
        if (meglink == null || meglink.getLink() == null) {
            return parameters;
        }

        String link = meglink.getLink();
        int queryStart = link.indexOf('?');
        // A link ending in '?' has an empty query, so it also yields an empty list.
        if (queryStart == -1 || queryStart == link.length() - 1) {
            return parameters;
        }

        String query = link.substring(queryStart + 1);
        // The fragment is cut off first, so "?a=1#top" gives value "1", not "1#top".
        int fragmentStart = query.indexOf('#');
        if (fragmentStart != -1) {
            query = query.substring(0, fragmentStart);
        }

        for (String pair : query.split("&")) {
            if (TextUtils.isEmpty(pair)) {
                continue;
            }
            int separator = pair.indexOf('=');
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; "b" alone gives
            // value null, while "b=" gives "", and "=c" gives key "".
            String key = separator == -1 ? pair : pair.substring(0, separator);
            String value = separator == -1 ? null : pair.substring(separator + 1);
            parameters.add(new MeglinkParameter(Uri.decode(key), value == null ? null : Uri.decode(value)));
        }
        return parameters;
    }

    /**
     * Keys are compared ignoring case.
     */
    public static boolean hasParameter(ArrayList<MeglinkParameter> parameters, String key) {
        return findParameter(parameters, key) != null;
    }

    /**
     * The value of the first parameter with that key, or null.
     */
    public static String getParameter(ArrayList<MeglinkParameter> parameters, String key) {
        MeglinkParameter parameter = findParameter(parameters, key);
        return parameter != null ? parameter.getValue() : null;
    }

    private static MeglinkParameter findParameter(ArrayList<MeglinkParameter> parameters, String key) {
        if (parameters == null || key == null) {
            return null;
        }
        for (MeglinkParameter parameter : parameters) {
            // Parameters built with a null key never match.
            if (parameter.getKey() != null && parameter.getKey().equalsIgnoreCase(key)) {
                return parameter;
            }
        }
        return null;
    }
}
