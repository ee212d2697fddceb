package com.sollezo.map;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the favourite booths of a floor: a dot in the event's favourite highlight colour at the
 * centre of each of their annotations.
 */
public class MapFavoriteView extends View {

    private final List<PointF> centers = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public MapFavoriteView(Activity activity) {
        super(activity);
        radius = getResources().getDimension(R.dimen.map_favorite_radius);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(radius / 3);
    }

    /**
     * Reads the centroids (CENTROID_NORMALIZED) of the cursor's rows; a null cursor clears the
     * marks. The cursor stays open (its loader owns it).
     */
    public void setupFavoritesInMapFromCursor(Cursor cursor) {
        centers.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, values);
                PointF center = new AnnotationWrapper(values).getCenter();
                if (center != null) {
                    centers.add(center);
                }
            } while (cursor.moveToNext());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fillPaint.setColor(CurrentEventConfigurationProvider.getFavoriteHighlightColor());
        for (PointF center : centers) {
            float x = center.x * getWidth();
            float y = center.y * getHeight();
            canvas.drawCircle(x, y, radius, fillPaint);
            canvas.drawCircle(x, y, radius, strokePaint);
        }
    }
}
