/*
 * Binds each row through CustomSimpleCursorAdapter, then replaces the row title with the booth's
 * location title and booth number. The location title comes from a second query per row, keyed by
 * the row's location uuid, so a row without a uuid or without a matching location shows the booth
 * number alone.
 */
package com.sollezo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.generated.EntityColumns;

/**
 * Lists the locations of one booth. Each row reads "location / booth number", the location title
 * being looked up from the row's location uuid.
 */
public class BoothLocationAdapter extends CustomSimpleCursorAdapter {

    public BoothLocationAdapter(Activity activity, int layout, Cursor c, String[] from, int[] to) {
        super(activity, layout, c, from, to);
        // As a location list item, the base adapter hides the favorite star and skips the bottom
        // labels.
        setIsLocationListItem(true);
        setStarInListEnabled(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Cursor cursor = (Cursor) getItem(position);

        String boothNumber = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER));
        String locationUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION));
        String locationTitle = null;
        if (!TextUtils.isEmpty(locationUuid)) {
            // The location's ROW_TOP column serves as its title.
            ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(context, locationUuid, EntityColumns.UUID, true).toContentValues(context);
            if (location != null) {
                locationTitle = location.getAsString(EntityColumns.ROW_TOP);
            }
        }

        // With location "Hall A" and booth "12" the title reads "Hall A / 12"; if both are empty
        // the title is empty but still made visible.
        StringBuilder title = new StringBuilder();
        if (!TextUtils.isEmpty(locationTitle)) {
            title.append(locationTitle);
        }
        if (!TextUtils.isEmpty(boothNumber)) {
            if (title.length() > 0) {
                title.append(" / ");
            }
            title.append(boothNumber);
        }
        TextView rowTitle = view.findViewById(R.id.rowTitle);
        rowTitle.setText(title);
        rowTitle.setVisibility(View.VISIBLE);
        return view;
    }
}
