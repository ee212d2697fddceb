package com.sollezo.listview;

import android.app.Activity;
import android.text.TextUtils;

import com.sollezo.adapters.MultiAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the list screens.
 */
public class ListViewFragmentUtils {

    /**
     * A spinner adapter showing one fixed text.
     */
    public static MultiAdapter getTextMultiAdapter(Activity activity, String text) {
        return new MultiAdapter(activity, new ArrayList<Object>(Collections.singletonList(text)));
    }

    /**
     * Turns typed search text into the filter fragments the list queries append to each searched
     * column: one per word, e.g. "big show" gives {" like '%big%'", " like '%show%'"}. Quotes are
     * doubled; empty text gives no fragments.
     */
    public static String[] getSearchQueriesArray(String searchText) {
        List<String> queries = new ArrayList<>();
        if (!TextUtils.isEmpty(searchText)) {
            for (String word : searchText.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
                if (!word.isEmpty()) {
                    queries.add(" like '%" + word.replace("'", "''") + "%'");
                }
            }
        }
        return queries.toArray(new String[0]);
    }
}
