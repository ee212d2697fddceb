/*
 * Reads and writes meeting rows in the user database through one lazily created shared instance
 * that keeps the application context and asks UserDatabaseHelper for the writable database on
 * every call. The queries that return cursors leave closing them to the caller;
 * getMeetingUuidFromAttendeeUuid closes its own cursor. The list and attendee queries join
 * meetings to the attendees table through REMOTE_ATTENDEE_UUID, using the column names
 * AttendeeQueries defines, so renaming a column there changes these queries too.
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.user_database.UserDatabaseHelper;

/**
 * Access to the user database table "meetings".
 */
public class MeetingQueries {

    public static final String TABLE = "meetings";
    public static final String UUID = "UUID";
    public static final String EVENT_UUID = "EVENT_UUID";
    public static final String LOCATION = "LOCATION";
    public static final String REMOTE_ATTENDEE_UUID = "REMOTE_ATTENDEE_UUID";
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";
    public static final String INITIATED_BY_REMOTE_ATTENDEE = "INITIATED_BY_REMOTE_ATTENDEE";
    public static final String STATUS = "STATUS";

    private static MeetingQueries instance;

    private final Context context;

    private MeetingQueries(Context context) {
        // The application context is kept so the shared instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized MeetingQueries getInstance(Context context) {
        if (instance == null) {
            instance = new MeetingQueries(context);
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public void insertOrUpdateMeeting(ContentValues values) {
        // With CONFLICT_REPLACE, SQLite deletes any stored row that clashes on a unique constraint
        // and inserts the new values, so columns missing from values are not carried over from the
        // old row.
        getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The uuid of a meeting with the attendee that is still new (pending), or null.
     */
    public String getMeetingUuidFromAttendeeUuid(String attendeeUuid) {
        // With several pending meetings, ordering by START_DATE and taking LIMIT 1 returns the one
        // that starts first; an attendee with no pending meeting gives an empty cursor and so
        // null.
        Cursor cursor = getDatabase().rawQuery("SELECT " + UUID + " FROM " + TABLE + " WHERE " + REMOTE_ATTENDEE_UUID
                + " = ? AND " + STATUS + " = 1 ORDER BY " + START_DATE + " LIMIT 1", new String[]{attendeeUuid});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * All meetings, joined with the remote attendee's name, company and image, by start date.
     * A non-null event uuid restricts them to that event.
     */
    public Cursor getMeetingsCursor(String eventUuid) {
        // The LEFT JOIN keeps meetings whose remote attendee is not stored; for those rows the
        // attendee's name, company and image columns come back null.
        String sql = "SELECT m.*, a." + AttendeeQueries.FULL_NAME + ", a." + AttendeeQueries.COMPANY
                + ", a." + AttendeeQueries.TABLE_IMAGE_URL + " FROM " + TABLE + " m LEFT JOIN " + AttendeeQueries.TABLE
                + " a ON a." + AttendeeQueries.UUID + " = m." + REMOTE_ATTENDEE_UUID;
        if (eventUuid != null) {
            // The event uuid is bound as a query argument; without one the same join is returned
            // for every event.
            return getDatabase().rawQuery(sql + " WHERE m." + EVENT_UUID + " = ? ORDER BY m." + START_DATE, new String[]{eventUuid});
        }
        return getDatabase().rawQuery(sql + " ORDER BY m." + START_DATE, null);
    }

    /**
     * The meeting's own row.
     */
    public Cursor getMeetingCursor(String uuid) {
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + UUID + " = ?", new String[]{uuid});
    }

    /**
     * The meeting's remote attendee: id, name and company, with the uuid under the name the
     * detail view's list rows read (EntityColumns.UUID).
     */
    public Cursor getMeetingAttendeeCursor(String uuid) {
        // The inner JOIN gives an empty cursor when the meeting is unknown or its remote attendee
        // is not stored; the attendee's _id is selected because Android cursor adapters need an
        // "_id" column.
        return getDatabase().rawQuery("SELECT a._id, a." + AttendeeQueries.UUID + " AS " + EntityColumns.UUID + ", a." + AttendeeQueries.FULL_NAME
                + ", a." + AttendeeQueries.COMPANY + ", a." + AttendeeQueries.POSITION + " FROM " + AttendeeQueries.TABLE + " a JOIN " + TABLE + " m ON a." + AttendeeQueries.UUID
                + " = m." + REMOTE_ATTENDEE_UUID + " WHERE m." + UUID + " = ?", new String[]{uuid});
    }

    public void deleteAllMeetings() {
        getDatabase().delete(TABLE, null, null);
    }
}
