/*
 * A named schedule entry at a location, with start and end calendars, a track color that defaults
 * to white, a favorite flag and the EventRect it is drawn in. Identity rests on the id alone:
 * equals and hashCode compare only ids.
 */
package com.sollezo.scheduleview;

import android.graphics.Color;

import java.util.Calendar;

public class ScheduleViewEvent {

	public String id;
	public String name;
	public Location location;
	public Calendar startTimeCalendar;
	public Calendar endTimeCalendar;
	public int trackColor = Color.WHITE;
	public boolean favorited = false;
	
	public EventRect eventRect;
	
	/**
	 * Leaves the id and both calendars null, so equals treats this event as equal only to itself
	 * until setId is called.
	 */
	public ScheduleViewEvent(String name, Location location) {
		this.name = name;
		this.location = location;
	}
		
	/**
	 * The fifth argument becomes the end time.
	 */
	public ScheduleViewEvent(String id, String name, Location location, Calendar start, Calendar startEnd) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.startTimeCalendar = start;
		this.endTimeCalendar = startEnd;
	}
	
	public EventRect getEventRect() {
		return eventRect;
	}
	
	public void setEventRect(EventRect eventRect) {
		this.eventRect = eventRect;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ScheduleViewEvent other = (ScheduleViewEvent) obj;
		// An event without an id equals only itself, even when compared with another id-less
		// event; hashCode gives such events 0.
		if (id == null) {
			return false;
		}
		if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public Calendar getEndTimeCalendar() {
		return endTimeCalendar;
	}

	public String getId() {
		return id;
	}

	public Location getLocation() {
		return location;
	}
	
	public String getName() {
		return name;
	}
	
	public Calendar getStartTimeCalendar() {
		return startTimeCalendar;
	}

	public int getTrackColor() {
		return trackColor;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTrackColor(int backgroundColor) {
		this.trackColor = backgroundColor;
	}
	
}
