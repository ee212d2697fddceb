/*
 * Carries one message between the XMPP layer and the messages table. A new message gets its uuid
 * and the current time at construction, while a stored one is rebuilt from a cursor row.
 * toContentValues writes back the same twelve columns that initFromCursor reads. The event is kept
 * both as a uuid, which is what gets stored, and as an Event object looked up lazily. getEventUuid
 * prefers the object, so the stored uuid follows whichever event was last set.
 */
package com.sollezo.nativenetworking.messaging;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.database.MessageQueries;

import java.util.Date;
import java.util.UUID;

/**
 * A networking message: a chat message (type 1) or a meeting notice (type 2), stored in the
 * user database table "messages". Its uuid is also the XMPP stanza id.
 */
public class NetworkingMessage implements Inboxable {

    private String uuid;
    private int type;
    private long date;
    private String text;
    private boolean read;
    private boolean sent;
    private boolean incoming;
    private String remoteParticipantUuid;
    /**
     * Cache for the Event matching eventUuid. It is never stored; getEvent fills it on demand and
     * initFromCursor clears it.
     */
    private Event event;
    private String eventUuid;
    /**
     * Stored flag set only by callers; nothing in this class derives it from eventUuid.
     */
    private boolean eventUuidAvailable;
    private String meetingUuid;
    private int meetingStatus;

    public NetworkingMessage() {
        // A random version 4 UUID string gives each new outgoing message its own id.
        this(UUID.randomUUID().toString());
    }

    public NetworkingMessage(String stanzaId) {
        this.uuid = stanzaId;
        // The date starts as the local time at creation; setDateTime can replace it later.
        this.date = System.currentTimeMillis();
    }

    /**
     * Every field comes from the row, so the cursor must already be positioned on one.
     */
    public NetworkingMessage(Cursor cursor) {
        initFromCursor(cursor);
    }

    /**
     * Takes every field from the cursor's current row.
     */
    public void initFromCursor(Cursor cursor) {
        uuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.UUID));
        type = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.TYPE));
        date = cursor.getLong(cursor.getColumnIndexOrThrow(MessageQueries.DATE));
        text = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.TEXT));
        // Booleans are stored as 1 or 0, and only 1 reads back as true.
        read = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.READ)) == 1;
        sent = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.SENT)) == 1;
        incoming = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.INCOMING)) == 1;
        remoteParticipantUuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.REMOTE_PARTICIPANT_UUID));
        eventUuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.EVENT_UUID));
        eventUuidAvailable = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.EVENT_UUID_AVAILABLE)) == 1;
        meetingUuid = cursor.getString(cursor.getColumnIndexOrThrow(MessageQueries.MEETING_UUID));
        meetingStatus = cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.MEETING_STATUS));
        // Clearing the cache stops an object reused for another row from keeping the previous
        // row's Event, which getEventUuid would otherwise prefer over the new uuid.
        event = null;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MessageQueries.UUID, uuid);
        values.put(MessageQueries.TYPE, type);
        values.put(MessageQueries.DATE, date);
        values.put(MessageQueries.TEXT, text);
        values.put(MessageQueries.READ, read ? 1 : 0);
        values.put(MessageQueries.SENT, sent ? 1 : 0);
        values.put(MessageQueries.INCOMING, incoming ? 1 : 0);
        values.put(MessageQueries.REMOTE_PARTICIPANT_UUID, remoteParticipantUuid);
        // Uses getEventUuid rather than the field, so the uuid of a set Event object is what gets
        // stored.
        values.put(MessageQueries.EVENT_UUID, getEventUuid());
        values.put(MessageQueries.EVENT_UUID_AVAILABLE, eventUuidAvailable ? 1 : 0);
        values.put(MessageQueries.MEETING_UUID, meetingUuid);
        values.put(MessageQueries.MEETING_STATUS, meetingStatus);
        return values;
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sending or receiving time in milliseconds.
     */
    public long getDate() {
        return date;
    }

    public void setDateTime(Date dateTime) {
        // A null date throws NullPointerException.
        this.date = dateTime.getTime();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public String getRemoteParticipantUuid() {
        return remoteParticipantUuid;
    }

    public void setRemoteParticipantUuid(String remoteParticipantUuid) {
        this.remoteParticipantUuid = remoteParticipantUuid;
    }

    /**
     * The event the message was sent in, looked up by its uuid; null when unknown here.
     */
    public Event getEvent() {
        // The lookup runs again on each call for as long as it finds nothing, so an event that
        // becomes known later is still found. A found event is cached from then on.
        if (event == null && eventUuid != null) {
            event = EventsManager.getInstance().getEventWithUuid(eventUuid);
        }
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
        // Setting null clears the cached object but keeps the previous uuid. getEventUuid then
        // falls back to that uuid, and getEvent may look the event up again.
        if (event != null) {
            this.eventUuid = event.getUuid();
        }
    }

    public String getEventUuid() {
        return event != null ? event.getUuid() : eventUuid;
    }

    public boolean isEventUuidAvailable() {
        return eventUuidAvailable;
    }

    public void setEventUuidAvailable(boolean eventUuidAvailable) {
        this.eventUuidAvailable = eventUuidAvailable;
    }

    public String getMeetingUuid() {
        return meetingUuid;
    }

    public void setMeetingUuid(String meetingUuid) {
        this.meetingUuid = meetingUuid;
    }

    public int getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingStatus(int meetingStatus) {
        this.meetingStatus = meetingStatus;
    }
}
