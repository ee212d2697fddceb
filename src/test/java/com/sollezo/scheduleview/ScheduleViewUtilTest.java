/*
 * Checks ScheduleViewUtil's placement helpers on plain events with no screen: lane assignment for
 * overlapping sessions, the overlap test and the sort order. Every session falls on one fixed day,
 * and all but one share the same location, so only their times decide the outcome.
 */
package com.sollezo.scheduleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

public class ScheduleViewUtilTest {

    private static final Location HALL = new Location("hall", "Hall A");

    private static ScheduleViewEvent session(String id, int startHour, int startMinute, int endHour, int endMinute) {
        // The id is used as the name too.
        return new ScheduleViewEvent(id, id, HALL, at(startHour, startMinute), at(endHour, endMinute));
    }

    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so two calls with the same hour and minute give
        // equal times.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, 3, hour, minute);
        return calendar;
    }

    @Test
    public void overlappingSessionsGoToTheFirstLaneWithRoom() {
        // A LinkedHashMap keeps the lanes in insertion order, so lane 0 is tried before lane 1.
        // The declared HashMap type is what the method takes.
        HashMap<Integer, ArrayList<ScheduleViewEvent>> lanes = new LinkedHashMap<>();
        lanes.put(0, new ArrayList<>());
        lanes.put(1, new ArrayList<>());

        ScheduleViewEvent keynote = session("keynote", 9, 0, 10, 0);
        ScheduleViewEvent workshop = session("workshop", 9, 30, 11, 0);
        ScheduleViewEvent panel = session("panel", 10, 0, 11, 0);

        // The keynote, 9:00-10:00, takes empty lane 0. The workshop, 9:30-11:00, overlaps it and
        // goes to lane 1.
        assertEquals(0, ScheduleViewUtil.addToNonOverlappingGroup(keynote, lanes));
        assertEquals(1, ScheduleViewUtil.addToNonOverlappingGroup(workshop, lanes));
        // Back to back with the keynote: half-open ranges do not overlap.
        assertEquals(0, ScheduleViewUtil.addToNonOverlappingGroup(panel, lanes));
        assertEquals(Arrays.asList(keynote, panel), lanes.get(0));
        assertEquals(Arrays.asList(workshop), lanes.get(1));

        // No lane fits: the event is placed nowhere and the last lane's key comes back.
        ScheduleViewEvent clash = session("clash", 10, 30, 10, 45);
        // The clash, 10:30-10:45, overlaps the panel in lane 0 and the workshop in lane 1.
        assertEquals(1, ScheduleViewUtil.addToNonOverlappingGroup(clash, lanes));
        // Still three events in total, so the clash was added to no lane.
        assertEquals(3, lanes.get(0).size() + lanes.get(1).size());
    }

    @Test
    public void overlapsOnlyWithinTheSameRoomAndNeverWithItself() {
        ScheduleViewEvent morning = session("a", 9, 0, 10, 0);
        ScheduleViewEvent otherRoom = new ScheduleViewEvent("b", "b", new Location("room", "Room B"), at(9, 0), at(10, 0));
        // Equal times in different locations do not count as overlapping.
        assertFalse(ScheduleViewUtil.hasOverlappingEvents(Arrays.asList(morning, otherRoom)));
        // The list holds the very same event, which does not overlap itself.
        assertFalse(ScheduleViewUtil.overlapsAny(morning, Arrays.asList(morning)));
        // A 9:59 start overlaps the 9:00-10:00 session by one minute.
        assertTrue(ScheduleViewUtil.hasOverlappingEvents(Arrays.asList(morning, session("c", 9, 59, 11, 0))));
    }

    @Test
    public void sortsByStartThenEarlierEnd() {
        ScheduleViewEvent longOne = session("long", 9, 0, 12, 0);
        ScheduleViewEvent shortOne = session("short", 9, 0, 9, 30);
        ScheduleViewEvent early = session("early", 8, 0, 9, 0);
        List<ScheduleViewEvent> events = new ArrayList<>(Arrays.asList(longOne, shortOne, early));
        ScheduleViewUtil.sortEvents(events);
        // Both 9:00 sessions tie on start, so the one ending at 9:30 comes before the one ending
        // at 12:00.
        assertEquals(Arrays.asList(early, shortOne, longOne), events);
    }
}
