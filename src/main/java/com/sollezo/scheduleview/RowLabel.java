package com.sollezo.scheduleview;

import android.graphics.PointF;

/**
 * A time slot label drawn in the header row, with the slot's start in millis and the point where
 * its text starts.
 */
public class RowLabel {

	public long millis;
	public String name;
	public PointF position;

	public RowLabel(long millis, String name, PointF position) {
		this.millis = millis;
		this.name = name;
		this.position = position;
	}

	public long getMillis() {
		return millis;
	}

	public String getName() {
		return name;
	}

	public PointF getPosition() {
		return position;
	}
}
