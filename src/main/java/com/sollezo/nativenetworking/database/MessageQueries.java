/*
 * Stores and reads inbox items in one user database table through a single lazily created shared
 * instance, turning NetworkingMessage and Message objects into column values. Inserts never
 * overwrite a stored row, and storeOrUpdateMessage merges so that read, displayed and deleted
 * marks only ever go from 0 to 1. Conversation queries select TYPE 1 rows by the remote
 * participant's uuid, while the flag setters, the unread counter and the push sync state work
 * across types. Methods returning a Cursor leave closing it to the caller; the others close their
 * own cursors.
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.inbox.message.Message;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.user_database.UserDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the user database table "messages", which holds every inbox item: conversation
 * messages (TYPE 1), meeting notices (2), push messages (3) and reminders (5).
 */
public class MessageQueries {

    public static final String TABLE = "messages";
    public static final String UUID = "UUID";
    public static final String TYPE = "TYPE";
    public static final String DATE = "DATE";
    public static final String TITLE = "TITLE";
    public static final String TEXT = "TEXT";
    public static final String LONG_TEXT = "LONG_TEXT";
    public static final String URL = "URL";
    public static final String DETAIL_IMAGE = "DETAIL_IMAGE";
    public static final String TABLE_IMAGE = "TABLE_IMAGE";
    public static final String READ = "READ";
    public static final String DISPLAYED = "DISPLAYED";
    public static final String DELETED = "DELETED";
    public static final String SENT = "SENT";
    public static final String INCOMING = "INCOMING";
    public static final String REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
    public static final String EVENT_UUID = "EVENT_UUID";
    public static final String EVENT_UUID_AVAILABLE = "EVENT_UUID_AVAILABLE";
    public static final String MEETING_UUID = "MEETING_UUID";
    public static final String MEETING_STATUS = "MEETING_STATUS";

    private static MessageQueries instance;

    private final Context context;

    private MessageQueries(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MessageQueries getInstance(Context context) {
        if (instance == null) {
            instance = new MessageQueries(context);
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * A NetworkingMessage supplies its own values; any other Inboxable is cast to Message.
     */
    private static ContentValues toContentValues(Inboxable message) {
        if (message instanceof NetworkingMessage) {
            return ((NetworkingMessage) message).toContentValues();
        }
        return ((Message) message).toContentValues();
    }

    /**
     * Stores a new message; a message whose uuid is already stored is left as it is.
     */
    public void storeMessage(Inboxable message) {
        // CONFLICT_IGNORE skips the insert when it clashes on a unique constraint, so a message
        // delivered again keeps its stored marks and content.
        getDatabase().insertWithOnConflict(TABLE, null, toContentValues(message), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores the message, or updates the stored one. A stored read, displayed or deleted mark is
     * kept unless the new values set it too.
     */
    public void storeOrUpdateMessage(Inboxable message) {
        ContentValues values = toContentValues(message);
        String uuid = values.getAsString(UUID);
        // Flags that are missing or 0 are dropped from the update so it cannot clear a stored
        // mark: a stored READ of 1 with new values carrying READ 0 stays 1, while new values
        // carrying READ 1 set it.
        for (String flag : new String[]{READ, DISPLAYED, DELETED}) {
            Integer value = values.getAsInteger(flag);
            if (value == null || value == 0) {
                values.remove(flag);
            }
        }
        // update returns the number of rows changed; 0 means no row has this uuid. The insert then
        // takes fresh values from toContentValues because the first set had its zero flags
        // removed, and CONFLICT_IGNORE keeps a row that appeared in between.
        if (getDatabase().update(TABLE, values, UUID + " = ?", new String[]{uuid}) == 0) {
            getDatabase().insertWithOnConflict(TABLE, null, toContentValues(message), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void updateNetworkingMessage(NetworkingMessage message) {
        // Unlike storeOrUpdateMessage, this writes every column the message produces, flags at 0
        // included, so it can clear a stored mark.
        getDatabase().update(TABLE, message.toContentValues(), UUID + " = ?", new String[]{message.getUuid()});
    }

    public void updateMessage(String uuid, ContentValues values) {
        getDatabase().update(TABLE, values, UUID + " = ?", new String[]{uuid});
    }

    /**
     * [{"uuid", "read", "deleted"}] for every stored push message (TYPE 3).
     */
    public JSONArray getPushMessagesSyncState() {
        JSONArray state = new JSONArray();
        Cursor cursor = getDatabase().rawQuery("SELECT " + UUID + ", " + READ + ", " + DELETED + " FROM " + TABLE
                + " WHERE " + TYPE + " = 3", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("uuid", cursor.getString(0));
                // A column value of 1 becomes true; any other value becomes false.
                item.put("read", cursor.getInt(1) == 1);
                item.put("deleted", cursor.getInt(2) == 1);
                state.put(item);
            }
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked; the finally block closes the cursor on both
            // paths.
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return state;
    }

    public Cursor getMessageCursor(String uuid) {
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + UUID + " = ?", new String[]{uuid});
    }

    /**
     * Outgoing conversation messages not yet sent to the messaging server, oldest first.
     */
    public Cursor getPendingConversations() {
        // The query does not test DELETED, so an unsent outgoing message is returned even when it
        // is marked deleted.
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + TYPE + " = 1 AND " + SENT
                + " = 0 AND " + INCOMING + " = 0 ORDER BY " + DATE, null);
    }

    /**
     * The conversation with a remote attendee (not deleted), oldest first.
     */
    public Cursor getConversationCursor(String remoteAttendeeUuid) {
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE " + TYPE + " = 1 AND "
                + REMOTE_PARTICIPANT_UUID + " = ? AND " + DELETED + " = 0 ORDER BY " + DATE, new String[]{remoteAttendeeUuid});
    }

    public void markAllIncomingConversationsAsDeleted(String remoteAttendeeUuid) {
        ContentValues values = new ContentValues();
        values.put(DELETED, 1);
        // Only incoming messages are marked; the user's own outgoing messages in the conversation
        // keep their DELETED value.
        getDatabase().update(TABLE, values, TYPE + " = 1 AND " + INCOMING + " = 1 AND " + REMOTE_PARTICIPANT_UUID + " = ?",
                new String[]{remoteAttendeeUuid});
    }

    /**
     * Marks the conversation read. Observers are not notified, so an open conversation does not
     * reload because of it.
     */
    public void markAllConversationsAsRead(String remoteAttendeeUuid) {
        ContentValues values = new ContentValues();
        values.put(READ, 1);
        // The READ = 0 condition leaves rows that are already read untouched.
        getDatabase().update(TABLE, values, TYPE + " = 1 AND " + READ + " = 0 AND " + REMOTE_PARTICIPANT_UUID + " = ?",
                new String[]{remoteAttendeeUuid});
    }

    public void markMessageAsDeleted(String uuid) {
        setFlag(uuid, DELETED);
    }

    public void markMessageAsDisplayed(String uuid) {
        setFlag(uuid, DISPLAYED);
    }

    public void markMessageAsRead(String uuid) {
        setFlag(uuid, READ);
    }

    /**
     * Only ever sets a flag to 1; a uuid with no stored row changes nothing.
     */
    private void setFlag(String uuid, String flag) {
        ContentValues values = new ContentValues();
        values.put(flag, 1);
        getDatabase().update(TABLE, values, UUID + " = ?", new String[]{uuid});
    }

    public boolean isMessageDisplayed(String uuid) {
        Cursor cursor = getDatabase().rawQuery("SELECT " + DISPLAYED + " FROM " + TABLE + " WHERE " + UUID + " = ?", new String[]{uuid});
        try {
            // False both when no row has the uuid and when DISPLAYED holds anything but 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Unread, not deleted items of one type (0: all types).
     */
    public int getUnreadMessagesCounter(int type) {
        String sql = "SELECT COUNT(*) FROM " + TABLE + " WHERE " + READ + " = 0 AND " + DELETED + " = 0";
        // Type 0 runs the count without a TYPE condition; type 3, for example, adds "TYPE = ?"
        // bound to "3".
        Cursor cursor = type == 0 ? getDatabase().rawQuery(sql, null)
                : getDatabase().rawQuery(sql + " AND " + TYPE + " = ?", new String[]{String.valueOf(type)});
        try {
            // COUNT(*) yields one row even when nothing matches, giving 0; the moveToFirst check
            // also returns 0 if no row comes back.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the conversation and meeting messages (on logout).
     */
    public void deleteAllNetworkingMessages() {
        // Push messages (TYPE 3) and reminders (TYPE 5) remain stored.
        getDatabase().delete(TABLE, TYPE + " IN (1, 2)", null);
    }
}
