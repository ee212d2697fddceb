/*
 * Feeds a spinner either from a list of objects or from a cursor; the constructor used decides
 * which, and a non-null items list takes priority in getCount and getItem. getView sets the row
 * text and foreground color, and getDropDownView builds on it by adding the secondary background.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.utils.ColorUtils;

import java.util.List;

/**
 * Spinner adapter over either a list of objects, each shown by its toString(), or the rows of a
 * cursor, each shown by one text column; for a cursor, getItem returns the cursor moved to the row.
 */
public class MultiAdapter extends BaseAdapter implements SpinnerAdapter {

    public Context context;
    public List<Object> items;
    public Cursor cursor;
    public String textColumn;

    public MultiAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public MultiAdapter(Context context, Cursor cursor, String textColumn) {
        this.context = context;
        this.cursor = cursor;
        this.textColumn = textColumn;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        // A missing or closed cursor counts as zero rows, so the spinner shows empty.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        // The same cursor object is returned for every row, so what it holds changes with the next
        // getItem call. getItemText reads the row right after this move.
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemText(int position) {
        Object item = getItem(position);
        if (item instanceof Cursor) {
            return cursor.getString(cursor.getColumnIndex(textColumn));
        }
        return item == null ? "" : item.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, R.layout.spinner_item, null);
        TextView text = view.findViewById(R.id.spinner_text);
        text.setText(getItemText(position));
        text.setTextColor(ColorUtils.getSecondaryForegroundColor());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the closed-spinner binding and differ only in background color.
        View view = getView(position, convertView, parent);
        view.setBackgroundColor(ColorUtils.getSecondaryColor());
        return view;
    }
}
