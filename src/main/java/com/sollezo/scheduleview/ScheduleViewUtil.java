/*
 * Shared display defaults for the schedule view as static flags, plus static helpers that test
 * time overlap between events, sort them and place them into groups that do not overlap. Each
 * helper reads start and end calendars and ids, so every event passed in needs all three set.
 */
package com.sollezo.scheduleview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleViewUtil {

	// ================================================================================================
	// =============================================Defaults===========================================
    // ================================================================================================

	public static boolean displayDateInSeparateRow = true;
	public static boolean showHeaderRowTextInMiddle = false;
	public static boolean showFavoriteRight = false;
	public static boolean mainColorInHeaderColumn = true;
	public static boolean drawHourSeparator = true;
	public static boolean drawEventWithShadow = true;
	public static boolean showNowLine = true;
	public static boolean displayAllDays = true;
	public static int defaultEventWidth = 200;
	public static boolean mergeOverlappingEvents = true;
	public static boolean revertScrollEnabled = true;
	public static boolean scrollToNowEnabled = true;



	/**
	 * Treats the times as half-open intervals: an event ending at 10:00 and one starting at 10:00
	 * do not overlap, because both comparisons are strict.
	 */
	public static boolean overlaps(ScheduleViewEvent event1, ScheduleViewEvent event2) {
		long startTime1 = event1.getStartTimeCalendar().getTimeInMillis();
		long endTime1 = event1.getEndTimeCalendar().getTimeInMillis();
		long startTime2 = event2.getStartTimeCalendar().getTimeInMillis();
		long endTime2 = event2.getEndTimeCalendar().getTimeInMillis();
		return startTime1 < endTime2 && endTime1 > startTime2;
	}

	/**
	 * Compares every pair at the same location, skipping pairs whose ids match case-insensitively
	 * so an event is not tested against itself; the cost grows with the square of the list size.
	 */
	public static boolean hasOverlappingEvents(List<ScheduleViewEvent> events) {
		for (ScheduleViewEvent event1 : events) {
			for (ScheduleViewEvent event2 : events) {
				if (event1.getId().equalsIgnoreCase(event2.getId())) {
					continue;
				}
				if (event1.getLocation().equals(event2.getLocation()) && overlaps(event1, event2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks the groups in map iteration order and appends the event to the first group that has no
	 * overlapping event, returning that group's key. If every group overlaps, the event is added
	 * nowhere and the last key visited is returned; with an empty map it returns 0. The key alone
	 * therefore does not show whether the event was placed.
	 */
	public static int addToNonOverlappingGroup(ScheduleViewEvent event, HashMap<Integer, ArrayList<ScheduleViewEvent>> nonOverlappingGroups) {
		boolean overlaps;
		int groupIndex = 0;
		for (Map.Entry<Integer, ArrayList<ScheduleViewEvent>> entry : nonOverlappingGroups.entrySet()) {
			groupIndex = entry.getKey();
			ArrayList<ScheduleViewEvent> groupEvents = entry.getValue();
			overlaps = false;
			for (ScheduleViewEvent otherEvent : groupEvents) {
				if (event.getId().equalsIgnoreCase(otherEvent.getId())) {
					continue;
				}
				if (overlaps(event, otherEvent)) {
					overlaps = true;
					break;
				}
			}
			if (!overlaps) {
				groupEvents.add(event);
				break;
			}
		}
		return groupIndex;
	}

	/**
	 * Uses the same id-skip rule as hasOverlappingEvents, but has no location check.
	 */
	public static boolean overlapsAny(ScheduleViewEvent event, List<ScheduleViewEvent> events) {
		for (ScheduleViewEvent otherEvent : events) {
			if (event.getId().equalsIgnoreCase(otherEvent.getId())) {
				continue;
			}
			if (overlaps(event, otherEvent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders by start time and breaks ties by end time, so of two events starting together, the
	 * one that ends first sorts first.
	 */
	public static int compareByStartTime(ScheduleViewEvent event1, ScheduleViewEvent event2) {
		int comparison = Long.compare(event1.getStartTimeCalendar().getTimeInMillis(), event2.getStartTimeCalendar().getTimeInMillis());
		if (comparison == 0) {
			comparison = Long.compare(event1.getEndTimeCalendar().getTimeInMillis(), event2.getEndTimeCalendar().getTimeInMillis());
		}
		return comparison;
	}

	public static void sortEvents(List<? extends ScheduleViewEvent> events) {
		// Sorts in place. Collections.sort is stable, so events with identical start and end times
		// keep their order.
		Collections.sort(events, (event1, event2) -> compareByStartTime(event1, event2));
	}

}
