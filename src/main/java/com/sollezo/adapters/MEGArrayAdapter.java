package com.sollezo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Text adapter of spinners and dialogs, binding each string to the given text view of the row.
 */
public class MEGArrayAdapter extends ArrayAdapter<String> {

    public MEGArrayAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
