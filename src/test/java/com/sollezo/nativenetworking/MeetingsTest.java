package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.database.MeetingQueries;

import org.junit.Test;

import java.util.List;

/** Meetings: one's available times, a request from an attendee's detail view, its state in the meetings list and its own view. */
public class MeetingsTest extends NetworkingTest {

    @Test
    public void aRequestedMeetingIsPendingThenAcceptedAndASecondRequestIsRefused() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        call("PUT", "attendees/" + uuid(dan), dan, "{\"position\":\"Head of Purchasing\"}");
        String event = EventsManager.getInstance().getCurrentEvent().getUuid();
        long firstSlot = call("GET", "events/" + event + "/availability", dan, null).getAsJsonArray("slots").get(0)
                .getAsJsonObject().get("start_time").getAsLong();
        call("PUT", "events/" + event + "/availability", dan, "{\"available_times\":[{\"start_time\":" + firstSlot
                + ",\"end_time\":" + (firstSlot + 3600) + "}]}");
        openAttendeesSignedUp("eve@example.org");
        // back from the mail client, where she opened the verification link: the app resumes and joins the chat server
        host.home();
        host.front();

        // Eve marks the first slot as available on her own profile's availability screen.
        open("meglink://networking/attendees/" + NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid());
        assertTrue(host.tap("Availability"));
        host.run(2000);
        ListView slots = host.current().findViewById(R.id.lstVwAvailability);
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        assertTrue(host.tap("Save"));
        host.run(1000);

        openAttendees();
        host.tap("Dan Berg");
        host.run(1000);
        requestMeetingWithDan();
        assertTrue(host.waitFor("Meeting request sent", 30000));
        // "View" shows the meeting: its time, place and state, and Dan, whose row opens his profile again.
        assertTrue(host.tap("View"));
        assertTrue(host.waitFor("Pending", 30000));
        String time = DateUtils.formatDateRange(host.current(), firstSlot * 1000, (firstSlot + 3600) * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        assertTrue(host.visibleTexts().containsAll(List.of(time, "Meeting point, fairexpo", "Dan Berg")));
        assertTrue(host.tap("Dan Berg"));
        assertTrue(host.waitFor("Request meeting", 30000));
        // A second request while this one is pending: the server's 422 shows the pending meeting's dialog.
        host.run(500);
        requestMeetingWithDan();
        assertTrue(host.waitFor("Meeting already pending", 30000));
        host.tap("OK");

        open("meglink://networking/meetings");
        assertTrue(host.visibleTexts().contains("Dan Berg"));
        assertTrue(host.visibleTexts().stream().anyMatch(text -> text.contains("Pending")));

        // Dan accepts on his phone: the chat server brings the news.
        String meetingUuid = MeetingQueries.getInstance(host.current()).getMeetingUuidFromAttendeeUuid(uuid(dan));
        call("PUT", "meetings/" + meetingUuid, dan, "{\"status\":\"accepted\"}");
        assertTrue(host.waitUntil(() -> host.visibleTexts().stream().anyMatch(text -> text.contains("Accepted")), 30000));
        // "Show" on the news opens the accepted meeting: its place as asked, Dan with his position.
        assertTrue(host.tap("Show"));
        assertTrue(host.waitFor("Accepted", 30000));
        assertTrue(host.visibleTexts().containsAll(List.of("Meeting point, fairexpo", "Head of Purchasing")));

        // Their only common slot is taken now: the 422 says that no slot is free.
        openAttendees();
        host.tap("Dan Berg");
        host.run(1000);
        requestMeetingWithDan();
        assertTrue(host.waitFor("No time slot available", 30000));
    }

    private void requestMeetingWithDan() throws InterruptedException {
        assertTrue(host.tap("Request meeting"));
        host.run(300);
        assertTrue(host.tap("Send"));
    }
}
