/*
 * Turns an annotation into a hit area on its floor, with every coordinate in fractions (0..1) of
 * the floor. The constructor parses the outline, bounding box and centre once, and contains() then
 * tests a point against the first shape that exists. A polygon of three or more outline points
 * uses even-odd ray casting, a bounding box is tested directly, and a centre alone gives a small
 * circle. With none of these, nothing is hit.
 */
package com.sollezo.map;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tappable area of an annotation on its floor: the outline from its SVG path, else its
 * bounding box, else a small circle around its centre (all in fractions of the floor).
 */
public class HotSpot {

    /**
     * The radius is in floor fractions on both axes, so on a non-square floor the circle is an
     * ellipse in pixels.
     */
    private static final float CENTER_RADIUS = 0.02f;
    /**
     * Matches either a command letter or a signed decimal with an optional exponent; commas and
     * spaces never match and so act only as separators. For example, "10-5" splits into 10 and -5,
     * and "1.5.5" into 1.5 and .5.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|-?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");

    private final AnnotationWrapper annotation;
    private final List<PointF> outline;
    private final RectF boundingBox;
    private final PointF center;

    public HotSpot(AnnotationWrapper annotation) {
        this.annotation = annotation;
        this.outline = parseOutline(annotation.getSvgPath());
        this.boundingBox = annotation.getBoundingBox();
        this.center = annotation.getCenter();
    }

    public AnnotationWrapper getAnnotation() {
        return annotation;
    }

    public boolean contains(float x, float y) {
        if (outline.size() >= 3) {
            return polygonContains(x, y);
        }
        if (boundingBox != null) {
            return boundingBox.contains(x, y);
        }
        return center != null && Math.hypot(x - center.x, y - center.y) <= CENTER_RADIUS;
    }

    private boolean polygonContains(float x, float y) {
        boolean inside = false;
        // j trails i, so each step checks the edge from the previous point, starting with the
        // closing edge from the last point to the first.
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            PointF a = outline.get(i);
            PointF b = outline.get(j);
            // The straddle test guarantees a.y != b.y, so the division is safe. For the unit
            // square with the point (0.5,0.5), only the edge at x=1 lies to the right of the
            // point, giving one toggle, so the point is inside.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The end points of the path's segments (curves and arcs are taken by their end points).
     */
    private static List<PointF> parseOutline(String path) {
        List<PointF> points = new ArrayList<>();
        if (path == null) {
            return points;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(path);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        float x = 0;
        float y = 0;
        float startX = 0;
        float startY = 0;
        // The first point after M/m becomes the subpath start that Z returns to; later pairs after
        // M act as line-tos.
        boolean moving = true;
        char command = 'M';
        int i = 0;
        try {
            while (i < tokens.size()) {
                String token = tokens.get(i);
                // A number with no letter before it repeats the previous command. For example, "m
                // .1 .1 l .2 0 v .3" gives (.1,.1), (.3,.1), (.3,.4).
                if (Character.isLetter(token.charAt(0))) {
                    command = token.charAt(0);
                    i++;
                    moving = command == 'M' || command == 'm';
                    // Z moves back to the start without adding a point, because the polygon test
                    // closes the shape anyway.
                    if (command == 'Z' || command == 'z') {
                        x = startX;
                        y = startY;
                        continue;
                    }
                }
                boolean relative = Character.isLowerCase(command);
                int count;
                switch (Character.toUpperCase(command)) {
                    case 'H':
                    case 'V':
                        count = 1;
                        break;
                    case 'C':
                        count = 6;
                        break;
                    case 'S':
                    case 'Q':
                        count = 4;
                        break;
                    case 'A':
                        count = 7;
                        break;
                    // This case is reached only when numbers follow a Z; they are skipped one at a
                    // time.
                    case 'Z':
                        i++;
                        continue;
                    default:
                        count = 2;
                }
                float[] values = new float[count];
                for (int k = 0; k < count; k++) {
                    // A command with too few numbers throws here; the catch below handles it.
                    values[k] = Float.parseFloat(tokens.get(i++));
                }
                char upper = Character.toUpperCase(command);
                if (upper == 'H') {
                    x = relative ? x + values[0] : values[0];
                } else if (upper == 'V') {
                    y = relative ? y + values[0] : values[0];
                } else {
                    // Only the last pair is the end point: control points of C/S/Q and the radii
                    // and flags of A are dropped.
                    x = relative ? x + values[count - 2] : values[count - 2];
                    y = relative ? y + values[count - 1] : values[count - 1];
                }
                points.add(new PointF(x, y));
                if (moving) {
                    startX = x;
                    startY = y;
                    moving = false;
                }
            }
        } catch (RuntimeException e) {
            // Any parse failure discards the whole outline, so contains() falls back to the box or
            // the centre.
            points.clear();
        }
        return points;
    }
}
