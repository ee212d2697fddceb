package com.sollezo.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.database.generated.EntityColumns;

/**
 * News list adapter: unread news show a bold title, and each row can show the news image.
 */
public class EventNewsCustomSimpleCursorAdapter extends CustomSimpleCursorAdapter {

    public String imageColumn;

    public EventNewsCustomSimpleCursorAdapter(Activity activity, int layout, Cursor c, String[] from, int[] to) {
        super(activity, layout, c, from, to);
    }

    /**
     * Sets the column holding the row image; null shows no images.
     */
    public void setImageColumn(String imageColumn) {
        this.imageColumn = imageColumn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Cursor cursor = (Cursor) getItem(position);

        TextView title = view.findViewById(R.id.rowTitle);
        int readIndex = cursor.getColumnIndex(EntityColumns.EVENT_NEWS.READ);
        boolean read = readIndex != -1 && cursor.getInt(readIndex) == 1;
        if (title != null) {
            title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        }
        // The date is stored in milliseconds and shown as weekday and date.
        TextView date = view.findViewById(R.id.rowTop);
        int dateIndex = cursor.getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE);
        if (date != null && dateIndex != -1) {
            date.setText(formatPubDate(context, cursor.getString(dateIndex)));
        }

        ImageView image = view.findViewById(R.id.row_image);
        if (image != null) {
            int imageIndex = imageColumn == null ? -1 : cursor.getColumnIndex(imageColumn);
            bindImage(image, imageIndex == -1 ? null : cursor.getString(imageIndex));
        }
        return view;
    }
}
