package com.sollezo.nativenetworking.meeting;

import android.content.Context;

import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import org.json.JSONObject;

/**
 * Meeting status codes and the reading of meeting objects sent by the networking server.
 * Status codes: 1 new, 2 accepted, 3 declined, 4 cancelled, 5 withdrawn.
 */
public class MeetingsManager {

    private static final String[] STATUSES = {"new", "accepted", "declined", "cancelled", "withdrawn"};

    /**
     * 1..5 for a known status name (case-insensitive), 0 otherwise.
     */
    public static int statusToInt(String status) {
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i].equalsIgnoreCase(status)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static String statusToString(int status) {
        return status >= 1 && status <= STATUSES.length ? STATUSES[status - 1] : null;
    }

    /**
     * Reads {"uuid", "event_uuid", "start_time", "end_time" (epoch seconds), "location",
     * "status", "initiator": {attendee}, "invitee": {attendee}}. The remote attendee is the party
     * that is not the logged attendee.
     */
    public static Meeting fromJsonObject(Context context, JSONObject data) {
        Meeting meeting = new Meeting();
        meeting.setUuid(data.optString("uuid", null));
        meeting.setEventUuid(data.isNull("event_uuid") ? null : data.optString("event_uuid", null));
        meeting.setLocation(data.isNull("location") ? null : data.optString("location", null));
        meeting.setStartDate(data.optLong("start_time") * 1000);
        meeting.setEndDate(data.optLong("end_time") * 1000);
        meeting.setStatus(statusToInt(data.optString("status")));

        JSONObject initiator = data.optJSONObject("initiator");
        JSONObject invitee = data.optJSONObject("invitee");
        String initiatorUuid = initiator != null ? initiator.optString("uuid", null) : null;
        String inviteeUuid = invitee != null ? invitee.optString("uuid", null) : null;

        Attendee me = NetworkingManager.getInstance(context).getLoggedAttendee();
        boolean initiatedByRemote = me == null || !me.getUuid().equals(initiatorUuid);
        meeting.setInitiatedByRemoteAttendee(initiatedByRemote);
        meeting.setRemoteAttendeeUuid(initiatedByRemote ? initiatorUuid : inviteeUuid);
        return meeting;
    }
}
