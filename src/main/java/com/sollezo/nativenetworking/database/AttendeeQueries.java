package com.sollezo.nativenetworking.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.user_database.UserDatabaseHelper;

/**
 * Access to the user database table "attendees" (one row per known networking attendee).
 */
public class AttendeeQueries {

    public static final String TABLE = "attendees";
    public static final String UUID = "UUID";
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String COMPANY = "COMPANY";
    public static final String POSITION = "POSITION";
    public static final String TAGS = "TAGS";
    public static final String TABLE_IMAGE_URL = "TABLE_IMAGE_URL";
    public static final String DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
    public static final String JABBER_ID = "JABBER_ID";
    public static final String ETAG = "ETAG";
    public static final String HEADER_BACKGROUND = "HEADER_BACKGROUND";
    public static final String ABOUT_ME = "ABOUT_ME";
    public static final String ABOUT_MY_COMPANY = "ABOUT_MY_COMPANY";
    public static final String EFN = "EFN";
    public static final String OPTED_OUT = "OPTED_OUT";
    public static final String HIDDEN = "HIDDEN";
    public static final String FAVORITED = "FAVORITED";

    private static AttendeeQueries instance;

    private final Context context;

    private AttendeeQueries(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AttendeeQueries getInstance(Context context) {
        if (instance == null) {
            instance = new AttendeeQueries(context);
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public void insertOrUpdateAttendee(Attendee attendee) {
        getDatabase().insertWithOnConflict(TABLE, null, attendee.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored attendee, or null when it is unknown.
     */
    public Attendee getAttendeeFromUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        Cursor cursor = getAttendeeCursor(uuid);
        try {
            return cursor.moveToFirst() ? Attendee.attendeeFromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * One row for the attendee with the given uuid (empty when unknown). Also used as the
     * detail view's row; "_id" is provided for cursor adapters.
     */
    public Cursor getAttendeeCursor(String uuid) {
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + UUID + " = ?", new String[]{uuid});
    }

    /**
     * Visible attendees in name order; an optional search text filters names, company and
     * position, and an optional SQL condition of the caller (e.g. the favorites' uuid list,
     * "ATTENDEES.uuid IN (...)") restricts the rows further.
     */
    public Cursor getAttendeesCursor(String searchText, String condition) {
        StringBuilder where = new StringBuilder(HIDDEN + " = 0 AND " + OPTED_OUT + " = 0");
        String[] args = null;
        if (!TextUtils.isEmpty(searchText)) {
            where.append(" AND (" + FULL_NAME + " LIKE ? OR " + COMPANY + " LIKE ? OR " + POSITION + " LIKE ?)");
            String like = "%" + searchText + "%";
            args = new String[]{like, like, like};
        }
        if (!TextUtils.isEmpty(condition)) {
            where.append(" AND (").append(condition).append(")");
        }
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + where
                + " ORDER BY " + FULL_NAME + " COLLATE NOCASE", args);
    }

    /**
     * The header background the attendee chose ("profile_header_background_N"), as a profile
     * image with its drawable; the first background when none is set.
     */
    public ProfileImage getAttendeeProfileImage(Context context, String uuid) {
        Attendee attendee = getAttendeeFromUuid(uuid);
        String name = attendee != null && !TextUtils.isEmpty(attendee.getHeaderBackground())
                ? attendee.getHeaderBackground() : "profile_header_background_1";
        int drawable = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (drawable == 0) {
            name = "profile_header_background_1";
            drawable = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        return new ProfileImage(name, drawable);
    }

    public void deleteAllAttendees() {
        getDatabase().delete(TABLE, null, null);
    }
}
