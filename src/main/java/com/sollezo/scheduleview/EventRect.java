/*
 * Ties a schedule event to its on-screen bounds and copies the four edges into fields; with null
 * bounds all four edges stay at zero.
 */
package com.sollezo.scheduleview;

import android.graphics.RectF;

public class EventRect {

	public ScheduleViewEvent event;
	public RectF bounds;
	
	public float left;
	public float top;
	public float bottom;
	public float right;
	
	public EventRect(ScheduleViewEvent event, RectF bounds) {
		this.event = event;
		this.bounds = bounds;
		if (bounds != null) {
			left = bounds.left;
			top = bounds.top;
			bottom = bounds.bottom;
			right = bounds.right;
		}
	}
	
}
