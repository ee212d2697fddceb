/*
 * Holds one meeting row and converts it both ways: fromCursor reads a Cursor row and
 * toContentValues writes ContentValues, both using the same MeetingQueries column names, so a
 * written meeting reads back the same. The status is kept as an int code and named through
 * MeetingsManager. The location string is stored raw and only reshaped for display by
 * getLocationText.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.nativenetworking.database.MeetingQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * A meeting between the logged attendee and a remote attendee, stored in the user database
 * table "meetings". Dates are in milliseconds.
 */
public class Meeting {

    private String uuid;
    private String eventUuid;
    private String location;
    private String remoteAttendeeUuid;
    private long startDate;
    private long endDate;
    private boolean initiatedByRemoteAttendee;
    /**
     * Status code as understood by MeetingsManager: 1 to 5 name a status, and any other value,
     * such as 0 for an unrecognised server status, has no name.
     */
    private int status;

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first. getColumnIndexOrThrow throws IllegalArgumentException if the query left out any of
     * the eight columns.
     */
    public static Meeting fromCursor(Cursor cursor) {
        Meeting meeting = new Meeting();
        meeting.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(MeetingQueries.UUID)));
        meeting.setEventUuid(cursor.getString(cursor.getColumnIndexOrThrow(MeetingQueries.EVENT_UUID)));
        meeting.setLocation(cursor.getString(cursor.getColumnIndexOrThrow(MeetingQueries.LOCATION)));
        meeting.setRemoteAttendeeUuid(cursor.getString(cursor.getColumnIndexOrThrow(MeetingQueries.REMOTE_ATTENDEE_UUID)));
        meeting.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow(MeetingQueries.START_DATE)));
        meeting.setEndDate(cursor.getLong(cursor.getColumnIndexOrThrow(MeetingQueries.END_DATE)));
        // Only a stored 1 reads back as true, matching the 1 or 0 that toContentValues writes; any
        // other stored number reads as false.
        meeting.setInitiatedByRemoteAttendee(cursor.getInt(cursor.getColumnIndexOrThrow(MeetingQueries.INITIATED_BY_REMOTE_ATTENDEE)) == 1);
        meeting.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(MeetingQueries.STATUS)));
        return meeting;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MeetingQueries.UUID, uuid);
        values.put(MeetingQueries.EVENT_UUID, eventUuid);
        values.put(MeetingQueries.LOCATION, location);
        values.put(MeetingQueries.REMOTE_ATTENDEE_UUID, remoteAttendeeUuid);
        values.put(MeetingQueries.START_DATE, startDate);
        values.put(MeetingQueries.END_DATE, endDate);
        // SQLite has no boolean column type, so the flag is stored as the integer 1 or 0.
        values.put(MeetingQueries.INITIATED_BY_REMOTE_ATTENDEE, initiatedByRemoteAttendee ? 1 : 0);
        values.put(MeetingQueries.STATUS, status);
        return values;
    }

    /**
     * Returns null for any code outside 1 to 5.
     */
    public String getStatusString() {
        return MeetingsManager.statusToString(status);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public void setEventUuid(String eventUuid) {
        this.eventUuid = eventUuid;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The place as shown. A meeting from the chat server keeps it as its location entries, "TYPE:value ,TYPE:value ":
     * only the values show, separated by commas.
     */
    public String getLocationText() {
        if (location == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        // Worked example: "ROOM:Hall A ,TABLE:12 " splits on " ," into "ROOM:Hall A" and "TABLE:12
        // ". Stripping the type prefix and trimming gives "Hall A" and "12", which are joined as
        // "Hall A, 12".
        for (String entry : location.split(" ,")) {
            // \p{Lu}+ matches only a leading run of uppercase letters, so a prefix such as "Room:"
            // or "R2:" stays in the value. A location with no prefix passes through, trimmed.
            String value = entry.replaceFirst("^\\p{Lu}+:", "").trim();
            // Empty entries, such as those left by a trailing separator or an entry holding only a
            // type, are skipped. A location made only of such entries therefore yields an empty
            // string, not null.
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return TextUtils.join(", ", values);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRemoteAttendeeUuid() {
        return remoteAttendeeUuid;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public boolean isInitiatedByRemoteAttendee() {
        return initiatedByRemoteAttendee;
    }

    public void setInitiatedByRemoteAttendee(boolean initiatedByRemoteAttendee) {
        this.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
