package com.artifex.mupdf;

import com.sollezo.map.HotSpot;

import java.util.Vector;

/**
 * Told which hotspots of a map lie under a tap or a long press (possibly none).
 */
public interface OnClickHotspots {

    void onClickHotSpots(Vector<HotSpot> hotSpots);

    void onLongPressHotSpots(Vector<HotSpot> hotSpots);
}
