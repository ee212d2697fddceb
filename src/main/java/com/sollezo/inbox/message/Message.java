/*
 * Holds one inbox message and converts it to and from a row of the messages table. The cursor
 * constructor reads every column of the current row, and toContentValues writes the same columns
 * back, storing both flags as 1 or 0. The other constructor fills only the fields it is given, so
 * the long text and both images stay null and the event-uuid-available flag stays false until
 * setEventUuidAvailable is called. Two helpers derive a meglink from the uuid and a localized
 * string from the date.
 */
package com.sollezo.inbox.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.sollezo.R;
import com.sollezo.eventsmanager.Event;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.database.MessageQueries;

/**
 * An inbox message that is not a networking message: a push message (type 3) or a session
 * reminder (type 5), stored in the user database table "messages".
 */
public class Message implements Inboxable {

    /**
     * Key of the row, and the last segment of the detail meglink.
     */
    private String uuid;
    /**
     * Only the value 5 changes behaviour here, by picking the sessions icon; every other value
     * gets the inbox icon.
     */
    private int type;
    private long date;
    private String title;
    private String text;
    private String longText;
    private String url;
    private String detailImage;
    private String tableImage;
    private boolean read;
    private String eventUuid;
    /**
     * Stays false for messages built from values until setEventUuidAvailable is called.
     */
    private boolean eventUuidAvailable;

    /**
     * @param date milliseconds
     * @param url the link the message opens, may be null
     */
    public Message(String uuid, int type, long date, String title, String text, String url, boolean read, Event event) {
        this.uuid = uuid;
        this.type = type;
        this.date = date;
        this.title = title;
        this.text = text;
        this.url = url;
        this.read = read;
        // Only the event's uuid is kept; a null event leaves the uuid null.
        this.eventUuid = event != null ? event.getUuid() : null;
    }

    /**
     * Reads the cursor's current row.
     */
    public Message(Cursor cursor) {
        uuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.UUID));
        type = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.TYPE));
        date = cursor.getLong(cursor.getColumnIndexOrThrow(MessageQueries.DATE));
        title = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.TITLE));
        text = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.TEXT));
        longText = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.LONG_TEXT));
        url = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.URL));
        detailImage = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.DETAIL_IMAGE));
        tableImage = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.TABLE_IMAGE));
        // Only the stored value 1 reads as true, so 0, 2 or any other number gives an unread
        // message.
        read = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.READ)) == 1;
        eventUuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.EVENT_UUID));
        // Same rule as the read flag: only 1 means available.
        eventUuidAvailable = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.EVENT_UUID_AVAILABLE)) == 1;
    }

    /**
     * Uses the same column names the cursor constructor reads, so a row written here and read back
     * gives the same field values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MessageQueries.UUID, uuid);
        values.put(MessageQueries.TYPE, type);
        values.put(MessageQueries.DATE, date);
        values.put(MessageQueries.TITLE, title);
        values.put(MessageQueries.TEXT, text);
        values.put(MessageQueries.LONG_TEXT, longText);
        values.put(MessageQueries.URL, url);
        values.put(MessageQueries.DETAIL_IMAGE, detailImage);
        values.put(MessageQueries.TABLE_IMAGE, tableImage);
        // Written as 1 or 0 to match the cursor constructor's test against 1.
        values.put(MessageQueries.READ, read ? 1 : 0);
        values.put(MessageQueries.EVENT_UUID, eventUuid);
        values.put(MessageQueries.EVENT_UUID_AVAILABLE, eventUuidAvailable ? 1 : 0);
        return values;
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    /**
     * The drawable of the message type: the sessions icon for reminders, the inbox icon otherwise.
     */
    public int getIconLayoutId() {
        // For example type 5 gives the sessions drawable, while type 3 gives the inbox drawable.
        return type == 5 ? R.drawable.menu_icons_sessions_normal : R.drawable.menu_icons_inbox_normal;
    }

    /**
     * Milliseconds.
     */
    public long getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLongText() {
        return longText;
    }

    public String getUrl() {
        return url;
    }

    public String getDetailImage() {
        return detailImage;
    }

    public String getTableImage() {
        return tableImage;
    }

    public boolean isRead() {
        return read;
    }

    public void setEventUuidAvailable(boolean eventUuidAvailable) {
        this.eventUuidAvailable = eventUuidAvailable;
    }

    /**
     * The meglink that opens this message in the inbox.
     */
    public String getDetailViewMeglink() {
        return "meglink://message/" + uuid;
    }

    /**
     * Date and time in the device's format, for example "March 5, 2024, 14:30".
     */
    public String getFormattedDate(Context context) {
        // The date is read as milliseconds since the epoch, and the flags ask for the date, the
        // year and the time together.
        return DateUtils.formatDateTime(context, date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
