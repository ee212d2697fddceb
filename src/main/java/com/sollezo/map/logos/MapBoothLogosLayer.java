package com.sollezo.map.logos;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.artifex.mupdf.ReaderView;
import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.map.AnnotationWrapper;
import com.sollezo.map.MapAreaLayer;
import com.sollezo.utils.ImageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the logo of the booths of a floor in their annotations' bounding boxes. Only logos inside
 * the part of the floor the reader shows, and large enough there to be seen, are visible; each
 * logo is fetched the first time it becomes visible. The layer is laid out again when the reader
 * comes to rest after a touch.
 */
public class MapBoothLogosLayer extends MapAreaLayer {

    private ReaderView readerView;
    private final int minLogoSize;

    public MapBoothLogosLayer(Activity activity) {
        super(activity);
        minLogoSize = getResources().getDimensionPixelSize(R.dimen.map_logo_min_size);
    }

    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * One logo per annotation: the cursor's rows (annotation columns, booth uuid and
     * MEG_TABLE_IMAGE_FULL_URL) come ordered by annotation, and the first booth with a logo wins.
     * The cursor stays open.
     */
    public void setupBoothLogosFromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        Set<String> placed = new HashSet<>();
        do {
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            AnnotationWrapper annotation = new AnnotationWrapper(values);
            String url = values.getAsString(EntityColumns.MEG_TABLE_IMAGE_FULL_URL);
            RectF area = annotation.getBoundingBox();
            if (area == null || area.isEmpty() || TextUtils.isEmpty(url) || !placed.add(annotation.getUuid())) {
                continue;
            }
            ImageView logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setTag(R.id.image_url, url);
            logo.setVisibility(View.INVISIBLE);
            addArea(logo, area);
        } while (cursor.moveToNext());
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        RectF shown = readerView != null ? readerView.getCurrentFocusingRect() : null;
        for (int i = 0; i < getChildCount(); i++) {
            View logo = getChildAt(i);
            RectF area = ((LayoutParams) logo.getLayoutParams()).area;
            boolean visible = (shown == null || RectF.intersects(shown, area))
                    && Math.min(logo.getWidth(), logo.getHeight()) >= minLogoSize;
            if (visible && logo.getVisibility() != View.VISIBLE) {
                ImageView image = (ImageView) logo;
                if (image.getDrawable() == null) {
                    ImageUtils.loadImage(getContext(), (String) image.getTag(R.id.image_url), null, image);
                }
            }
            logo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
