package com.sollezo.map;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sollezo.database.DatabaseUtils;
import com.sollezo.utils.ColorUtils;

/**
 * Writes the label of each annotation of a floor (booth numbers, room names) into its bounding
 * box, or centred on its centroid when it has none.
 */
public class MapBoothTitlesLayer extends MapAreaLayer {

    private static final float TEXT_SIZE_SP = 9f;

    public MapBoothTitlesLayer(Activity activity) {
        super(activity);
    }

    /**
     * One title per annotation row of the cursor (all annotation columns); the cursor stays open.
     */
    public void setupFromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        do {
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            AnnotationWrapper annotation = new AnnotationWrapper(values);
            if (TextUtils.isEmpty(annotation.getLabel())) {
                continue;
            }
            RectF area = annotation.getBoundingBox();
            if (area == null) {
                PointF center = annotation.getCenter();
                if (center == null) {
                    continue;
                }
                area = new RectF(center.x, center.y, center.x, center.y);
            }
            TextView title = new TextView(getContext());
            title.setText(annotation.getLabel());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            title.setTextColor(ColorUtils.getPrimaryColor());
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addArea(title, area);
        } while (cursor.moveToNext());
        requestLayout();
    }
}
