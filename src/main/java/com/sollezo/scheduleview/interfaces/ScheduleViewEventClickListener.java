/*
 * Callback for a click on the schedule, delivered as a list of events rather than a single event.
 */
package com.sollezo.scheduleview.interfaces;

import com.sollezo.scheduleview.ScheduleViewEvent;

import java.util.ArrayList;

public interface ScheduleViewEventClickListener {
	
    public void onScheduleViewEventClick(ArrayList<ScheduleViewEvent> scheduleViewEvent);
    
}
