package com.sollezo.listview;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles a tap on a row of an entity list.
 */
public interface ListViewItemClickListener {

    /**
     * @param secondaryValues The search terms the list is filtered with, or null
     * @param subFragment     Whether the list itself is shown as a sub fragment
     */
    void onItemClick(Activity activity, AdapterView<?> parent, View view, int position, String[] secondaryValues, boolean subFragment);
}
