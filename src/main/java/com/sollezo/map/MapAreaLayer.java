package com.sollezo.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * A map layer that covers a floor page and places each child on an area of the floor given in
 * fractions (0..1) of the floor: a child with a non-empty area fills it, a child at a point keeps
 * its own size and is centred on the point (or stands on it, for pins).
 */
public class MapAreaLayer extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final RectF area;
        public final boolean standOnPoint;

        public LayoutParams(RectF area, boolean standOnPoint, int width, int height) {
            super(width, height);
            this.area = area;
            this.standOnPoint = standOnPoint;
        }
    }

    public MapAreaLayer(Context context) {
        super(context);
    }

    /**
     * Adds a child filling the area, or placed at the point when the area is empty.
     */
    public void addArea(View child, RectF area) {
        addView(child, new LayoutParams(area, false, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a child of the given pixel size standing on (bottom centre at) the point.
     */
    public void addPin(View child, PointF point, int size) {
        addView(child, new LayoutParams(new RectF(point.x, point.y, point.x, point.y), true, size, size));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (!params.area.isEmpty()) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.round(params.area.width() * width), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(params.area.height() * height), MeasureSpec.EXACTLY));
            } else {
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, params.width),
                        getChildMeasureSpec(heightMeasureSpec, 0, params.height));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int left;
            int top;
            if (!params.area.isEmpty()) {
                left = Math.round(params.area.left * width);
                top = Math.round(params.area.top * height);
            } else {
                left = Math.round(params.area.left * width) - childWidth / 2;
                top = Math.round(params.area.top * height) - (params.standOnPoint ? childHeight : childHeight / 2);
            }
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }
}
