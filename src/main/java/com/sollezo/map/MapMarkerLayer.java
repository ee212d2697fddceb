package com.sollezo.map;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.utils.ColorUtils;

import java.util.Vector;

/**
 * The pins of the annotations picked on a floor. Each pin carries its annotation (tag
 * MAP_ANNOTATION) and the condition on the booth table that selects the booths placed on it (tag
 * MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY); a tap on a pin goes to the annotation click listener.
 */
public class MapMarkerLayer extends MapAreaLayer {

    public static final int MAP_ANNOTATION = R.id.map_annotation;
    public static final int MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY = R.id.map_annotation_multiple_booths_query;

    private OnClickListener onAnnotationClickListener;

    public MapMarkerLayer(Activity activity) {
        super(activity);
    }

    public void setOnAnnotationClickListener(OnClickListener onAnnotationClickListener) {
        this.onAnnotationClickListener = onAnnotationClickListener;
    }

    public void addAnnotationFromHotSpots(Activity activity, Vector<HotSpot> hotSpots, boolean focused) {
        for (HotSpot hotSpot : hotSpots) {
            addAnnotationFromAnnotation(activity, hotSpot.getAnnotation(), focused);
        }
    }

    /**
     * Adds a pin at the annotation's centre; a focused pin (the one the map was centred on) is
     * larger and in the primary colour, others in the secondary colour.
     */
    public void addAnnotationFromAnnotation(Activity activity, AnnotationWrapper annotation, boolean focused) {
        PointF center = annotation.getCenter();
        if (center == null) {
            return;
        }
        ImageView pin = new ImageView(activity);
        pin.setImageResource(R.drawable.action_location);
        pin.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pin.setColorFilter(focused ? ColorUtils.getPrimaryColor() : ColorUtils.getSecondaryColor(), PorterDuff.Mode.SRC_IN);
        pin.setContentDescription(annotation.getLabel());
        pin.setTag(MAP_ANNOTATION, annotation);
        pin.setTag(MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, getBoothsOnAnnotationCondition(annotation.getUuid()));
        pin.setOnClickListener(onAnnotationClickListener);
        int size = getResources().getDimensionPixelSize(focused ? R.dimen.map_marker_focused_size : R.dimen.map_marker_size);
        addPin(pin, center, size);
    }

    /**
     * BOOTH.uuid in the booths of the booth locations on the annotation.
     */
    private static String getBoothsOnAnnotationCondition(String annotationUuid) {
        String booth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        return booth + "." + EntityColumns.UUID + " in (select " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + " from " + boothLocation + " where " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                + " = " + android.database.DatabaseUtils.sqlEscapeString(annotationUuid == null ? "" : annotationUuid) + ")";
    }
}
