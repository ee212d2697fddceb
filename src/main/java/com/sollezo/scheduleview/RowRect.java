/*
 * Pairs a row label with its drawn rectangle, copying the rectangle's left and right edges into
 * fields when a rectangle is given.
 */
package com.sollezo.scheduleview;

import android.graphics.RectF;

public class RowRect {

	public RowLabel label;
	public RectF bounds;
	public float left;
	public float right;
	
	public RowRect(RowLabel label, RectF bounds) {
		this.label = label;
		this.bounds = bounds;
		if (bounds != null) {
			left = bounds.left;
			right = bounds.right;
		}
	}
	
	public RowLabel getLabel() {
		return label;
	}
	
}
