package com.sollezo.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.R;

/**
 * Session list adapter: each row shows its track's color as a bar, taken from the trackColor
 * column that the session list query joins in.
 */
public class SessionCustomSimpleCursorAdapter extends CustomSimpleCursorAdapter {

    public SessionCustomSimpleCursorAdapter(Activity activity, int layout, Cursor c, String[] from, int[] to) {
        super(activity, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View trackColor = view.findViewById(R.id.trackColor);
        if (trackColor == null) {
            return view;
        }
        Cursor cursor = (Cursor) getItem(position);
        int colorIndex = cursor.getColumnIndex("trackColor");
        if (colorIndex == -1 || cursor.isNull(colorIndex)) {
            trackColor.setVisibility(View.INVISIBLE);
        } else {
            trackColor.setVisibility(View.VISIBLE);
            trackColor.setBackgroundColor(cursor.getInt(colorIndex));
        }
        return view;
    }
}
