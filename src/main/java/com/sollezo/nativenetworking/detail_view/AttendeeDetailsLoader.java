/*
 * Loads one attendee's stored row through AttendeeQueries.getAttendeeCursor and reloads on
 * notifications for that attendee's uuid or for "allAttendees", the two keys
 * AttendeeDetailsRequest signals after storing new details or an opt-out.
 */
package com.sollezo.nativenetworking.detail_view;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.UserDatabaseCursorLoader;

/**
 * The stored row of one attendee, reloaded when the attendees change.
 */
public class AttendeeDetailsLoader extends UserDatabaseCursorLoader {

    private final String uuid;

    public AttendeeDetailsLoader(Context context, String uuid) {
        super(context, uuid, "allAttendees");
        this.uuid = uuid;
    }

    @Override
    protected Cursor query() {
        return AttendeeQueries.getInstance(getContext()).getAttendeeCursor(uuid);
    }
}
