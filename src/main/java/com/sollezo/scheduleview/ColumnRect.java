/*
 * Pairs a column label with its drawn rectangle, copying the rectangle's bottom edge into a field
 * when a rectangle is given.
 */
package com.sollezo.scheduleview;

import android.graphics.RectF;

public class ColumnRect {

	public ColumnLabel label;
	public RectF rect;
	public float bottom;
	
	public ColumnRect(ColumnLabel label, RectF rect) {
		this.label = label;
		this.rect = rect;
		if (rect != null) {
			float left = rect.left;
			bottom = rect.bottom;
		}
	}
	
	public ColumnLabel getLabel() {
		return label;
	}

}
