package com.sollezo.scheduleview;

import android.graphics.PointF;

/**
 * A location label drawn in the label column, with the point where its text starts.
 */
public class ColumnLabel {

	public String id;
	public String name;
	public PointF position;

	public ColumnLabel(String id, String name, PointF position) {
		this.id = id;
		this.name = name;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PointF getPosition() {
		return position;
	}
}
