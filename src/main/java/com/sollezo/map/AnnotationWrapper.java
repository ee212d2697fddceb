package com.sollezo.map;

import android.content.ContentValues;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollezo.database.generated.EntityColumns;

/**
 * One ANNOTATION row: an area of a map floor with its label, its location, the floor it lies on
 * (map location) and its geometry, normalized to 0..1 of the floor: centroid "x,y", bounding box
 * "x,y,width,height" and an SVG path.
 */
public class AnnotationWrapper implements Parcelable {

    private final String uuid;
    private final String label;
    private final String location;
    private final String mapLocation;
    private final String centroid;
    private final String svgPath;
    private final String boundingBox;

    public AnnotationWrapper(ContentValues values) {
        uuid = values.getAsString(EntityColumns.UUID);
        label = values.getAsString(EntityColumns.LABEL);
        location = values.getAsString(EntityColumns.LOCATION);
        mapLocation = values.getAsString(EntityColumns.MAP_LOCATION);
        centroid = values.getAsString(EntityColumns.CENTROID_NORMALIZED);
        svgPath = values.getAsString(EntityColumns.SVG_PATH_NORMALIZED);
        boundingBox = values.getAsString(EntityColumns.BOUNDING_BOX_NORMALIZED);
    }

    protected AnnotationWrapper(Parcel in) {
        uuid = in.readString();
        label = in.readString();
        location = in.readString();
        mapLocation = in.readString();
        centroid = in.readString();
        svgPath = in.readString();
        boundingBox = in.readString();
    }

    public static final Creator<AnnotationWrapper> CREATOR = new Creator<AnnotationWrapper>() {
        @Override
        public AnnotationWrapper createFromParcel(Parcel in) {
            return new AnnotationWrapper(in);
        }

        @Override
        public AnnotationWrapper[] newArray(int size) {
            return new AnnotationWrapper[size];
        }
    };

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The location the annotation marks (a room, or the hall of a booth).
     */
    public String getLocationUuid() {
        return location != null ? location : mapLocation;
    }

    /**
     * The floor (map location) the annotation lies on.
     */
    public String getMapLocationUuid() {
        return mapLocation;
    }

    public String getSvgPath() {
        return svgPath;
    }

    /**
     * The centroid, or the bounding box's centre, in fractions of the floor; null without either.
     */
    public PointF getCenter() {
        float[] numbers = parseNumbers(centroid, 2);
        if (numbers != null) {
            return new PointF(numbers[0], numbers[1]);
        }
        RectF box = getBoundingBox();
        return box != null ? new PointF(box.centerX(), box.centerY()) : null;
    }

    /**
     * The bounding box in fractions of the floor, or null.
     */
    public RectF getBoundingBox() {
        float[] numbers = parseNumbers(boundingBox, 4);
        if (numbers == null) {
            return null;
        }
        return new RectF(numbers[0], numbers[1], numbers[0] + numbers[2], numbers[1] + numbers[3]);
    }

    private static float[] parseNumbers(String text, int count) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\s*[,;\\s]\\s*");
        if (parts.length < count) {
            return null;
        }
        float[] numbers = new float[count];
        try {
            for (int i = 0; i < count; i++) {
                numbers[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(label);
        dest.writeString(location);
        dest.writeString(mapLocation);
        dest.writeString(centroid);
        dest.writeString(svgPath);
        dest.writeString(boundingBox);
    }
}
