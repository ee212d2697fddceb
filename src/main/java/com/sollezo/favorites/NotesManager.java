/*
 * Keeps the notes cache tied to one event: reads go through getCurrentNotes, which reloads from
 * the database whenever the current event identifier differs from the one loaded. Writes update
 * the row first and the cache second under this object's lock, then noteChanged raises the
 * per-event modified flag and, on request, broadcasts and starts a sync. For sync,
 * getNotesSyncJSON exports every row of the event, tombstones included, and updateNotesAfterSync
 * merges the server's entries in one transaction and then reloads the cache.
 */
package com.sollezo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notes of the current event, kept in the user database table {@code notes}
 * (uuid, entity, event, title, body, timestamp, deleted). A removed note keeps its row with
 * deleted = 1 and no body, so the removal reaches the sync server. The notes of the current event
 * are cached in memory (uuid -> Note).
 */
public class NotesManager {

    public static final String TABLE = "notes";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_ENTITY = "entity";
    public static final String COLUMN_EVENT = "event";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DELETED = "deleted";

    /**
     * Per-event preference flag that noteChanged sets after every local add or remove.
     */
    public static final String NOTES_MODIFIED_KEY = "NOTES_MODIFIED";

    /**
     * Created lazily by getInstance with the application context, not the caller's.
     */
    public static NotesManager instance;

    public final Context context;
    /**
     * Insertion order is timestamp order after loadNotes; a new uuid from addNote goes last, while
     * re-adding an existing uuid keeps its old position.
     */
    public final Map<String, Note> notes = new LinkedHashMap<>();
    /**
     * Null until the first load, so the first getCurrentNotes call always loads.
     */
    public String loadedEventIdentifier;

    public NotesManager(Context context) {
        this.context = context;
    }

    public static synchronized NotesManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotesManager(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public final synchronized void loadNotes() {
        notes.clear();
        // Recorded before the query so getCurrentNotes compares against the event this cache was
        // built for.
        loadedEventIdentifier = FavoritesManager.getCurrentEventIdentifier();

        Cursor cursor = getDatabase().query(TABLE,
                new String[]{COLUMN_UUID, COLUMN_ENTITY, COLUMN_TITLE, COLUMN_BODY, COLUMN_TIMESTAMP},
                COLUMN_EVENT + " = ? AND " + COLUMN_DELETED + " = 0", new String[]{loadedEventIdentifier},
                null, null, COLUMN_TIMESTAMP + " ASC");
        try {
            while (cursor.moveToNext()) {
                // Column indices follow the projection order above: uuid, entity, title, body,
                // timestamp.
                Note note = new Note(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4));
                notes.put(note.getUuid(), note);
            }
        } finally {
            cursor.close();
        }
    }

    public final synchronized Map<String, Note> getCurrentNotes() {
        // Switching events makes the next read reload, so callers never see another event's notes.
        if (loadedEventIdentifier == null || !loadedEventIdentifier.equals(FavoritesManager.getCurrentEventIdentifier())) {
            loadNotes();
        }
        return notes;
    }

    public Note getNote(String uuid) {
        // A null uuid returns null without loading the cache.
        return uuid != null ? getCurrentNotes().get(uuid) : null;
    }

    public boolean hasNote(String uuid) {
        return getNote(uuid) != null;
    }

    /**
     * Stores the note of one item. With notify the screens are told and the change is synced.
     */
    public void addNote(DatabaseEntityAliases alias, String uuid, String title, String body, long timestamp, boolean notify) {
        // Normalized stored name, e.g. SPEAKER is saved as "person", so lookups by any person
        // alias find it.
        String entity = FavoritesUtils.getEntityName(alias);

        synchronized (this) {
            // The row is written before the cache is read, so if getCurrentNotes reloads here the
            // reload already contains this note.
            writeNote(getDatabase(), FavoritesManager.getCurrentEventIdentifier(), uuid, entity, title, body, timestamp);
            getCurrentNotes().put(uuid, new Note(uuid, entity, title, body, timestamp));
        }
        // Called after leaving the lock, so broadcasting and starting a sync do not hold this
        // monitor.
        noteChanged(notify);
    }

    /**
     * Removes the note of one item. With notify the screens are told and the change is synced.
     */
    public void removeNote(String uuid, boolean notify) {
        Note note = getNote(uuid);
        // Unknown uuid: nothing is written and the modified flag is not set.
        if (note == null) {
            return;
        }

        synchronized (this) {
            // Null title and body turn the row into a tombstone; the current time makes it newer
            // than older server copies, so updateNotesAfterSync will not bring it back.
            writeNote(getDatabase(), FavoritesManager.getCurrentEventIdentifier(), uuid, note.getEntity(), null, null,
                    System.currentTimeMillis());
            getCurrentNotes().remove(uuid);
        }
        noteChanged(notify);
    }

    public final void noteChanged(boolean notify) {
        // Set even when notify is false, so a later sync still knows there are local changes.
        setNotesModified(true);

        if (notify) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED);
            SyncManager.getInstance(context).startSync(false);
        }
    }

    /**
     * Inserts or updates a note row; a null body marks the note deleted.
     */
    public static void writeNote(SQLiteDatabase db, String event, String uuid, String entity, String title, String body, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UUID, uuid);
        values.put(COLUMN_ENTITY, entity);
        values.put(COLUMN_EVENT, event);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_BODY, body);
        values.put(COLUMN_TIMESTAMP, timestamp);
        // Deletion is derived from the body alone; an empty string body is stored as not deleted
        // here, which is why updateNotesAfterSync turns empty values into null first.
        values.put(COLUMN_DELETED, body == null ? 1 : 0);

        // Update first, insert only when no row matches (event, uuid), so each note keeps one row
        // per event.
        int updated = db.update(TABLE, values, COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?", new String[]{event, uuid});
        if (updated == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public synchronized String[] getNoteEntityNames() {
        // Removes duplicates in first-seen order, e.g. notes on person, session, person give
        // ["person", "session"].
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Note note : getCurrentNotes().values()) {
            names.add(note.getEntity());
        }
        return names.toArray(new String[0]);
    }

    public synchronized List<String> getNoteUuidsForEntity(DatabaseEntityAliases alias) {
        String entity = FavoritesUtils.getEntityName(alias);
        List<String> uuids = new ArrayList<>();

        for (Note note : getCurrentNotes().values()) {
            // Compared against the stored name, so SPEAKER and PEOPLE both match notes saved as
            // "person".
            if (entity.equals(note.getEntity())) {
                uuids.add(note.getUuid());
            }
        }
        return uuids;
    }

    public int getNotesCount(DatabaseEntityAliases alias) {
        return getNoteUuidsForEntity(alias).size();
    }

    /**
     * WHERE clause matching the rows of an entity that have a note, e.g. {@code SESSION.uuid IN ('a')}.
     */
    public String getNoteUuidsQueryForEntity(DatabaseEntityAliases alias) {
        return FavoritesUtils.getUuidInQuery(alias, getNoteUuidsForEntity(alias));
    }

    public synchronized ArrayList<String> getNoteUuids() {
        // A copy, so callers can change it without touching the cache.
        return new ArrayList<>(getCurrentNotes().keySet());
    }

    public boolean isNotesModified() {
        return EventsManager.getEventSharedPreferences(context).getBoolean(NOTES_MODIFIED_KEY, false);
    }

    public void setNotesModified(boolean modified) {
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(NOTES_MODIFIED_KEY, modified).apply();
    }

    /**
     * All notes of the current event (removals included, with an empty value) for the sync
     * upload: {uuid: {timestamp (s), value (body), type (entity)}}.
     */
    public JSONObject getNotesSyncJSON() {
        JSONObject json = new JSONObject();
        // No deleted filter: tombstones are exported too, with an empty value.
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_UUID, COLUMN_ENTITY, COLUMN_TIMESTAMP, COLUMN_BODY},
                COLUMN_EVENT + " = ?", new String[]{FavoritesManager.getCurrentEventIdentifier()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                // Milliseconds to seconds, e.g. 12345678 becomes 12345; the fraction is dropped.
                item.put(SyncManager.TIMESTAMP_KEY, cursor.getLong(2) / 1000);
                item.put(SyncManager.VALUE_KEY, cursor.isNull(3) ? "" : cursor.getString(3));
                item.put(SyncManager.TYPE_KEY, cursor.getString(1));
                json.put(cursor.getString(0), item);
            }
        } catch (JSONException e) {
            // Entries added before the failing one stay in the returned object.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return json;
    }

    /**
     * Applies the merged notes from the sync server. An entry replaces the local one unless the
     * local change is newer; an empty value removes the note.
     */
    public boolean updateNotesAfterSync(JSONObject notesJSON) {
        SQLiteDatabase db = getDatabase();
        String event = FavoritesManager.getCurrentEventIdentifier();

        db.beginTransaction();
        try {
            Iterator<String> keys = notesJSON.keys();
            while (keys.hasNext()) {
                String uuid = keys.next();
                JSONObject item = notesJSON.getJSONObject(uuid);
                // Seconds back to milliseconds; a missing timestamp gives 0.
                long timestamp = item.optLong(SyncManager.TIMESTAMP_KEY, 0L) * 1000;

                Cursor cursor = db.query(TABLE, new String[]{COLUMN_ENTITY, COLUMN_TIMESTAMP, COLUMN_TITLE},
                        COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?", new String[]{event, uuid}, null, null, null);
                String storedEntity = null;
                String storedTitle = null;
                long storedTimestamp = 0L;
                try {
                    // With no local row, entity and title stay null and the stored time 0, so any
                    // server entry passes the time check.
                    if (cursor.moveToFirst()) {
                        storedEntity = cursor.getString(0);
                        storedTimestamp = cursor.getLong(1);
                        storedTitle = cursor.getString(2);
                    }
                } finally {
                    cursor.close();
                }

                // The local row wins only when strictly newer; equal times let the server
                // overwrite. Because the server keeps whole seconds, server 5 s becomes 5000 and a
                // local change at 5300 ms is kept.
                if (timestamp < storedTimestamp) {
                    continue;
                }

                // Without a server type and without a local row the entity is unknown, so the
                // entry is skipped; otherwise getEntityName normalizes it, e.g. "speakers" to
                // "person".
                String entity = item.optString(SyncManager.TYPE_KEY, storedEntity);
                if (entity == null) {
                    continue;
                }

                // A missing, JSON null or empty value becomes a null body, i.e. a tombstone; the
                // title is taken from the local row because the server sends none.
                String body = item.isNull(SyncManager.VALUE_KEY) ? null : item.optString(SyncManager.VALUE_KEY, null);
                writeNote(db, event, uuid, FavoritesUtils.getEntityName(entity), storedTitle,
                        TextUtils.isEmpty(body) ? null : body, timestamp);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure skips setTransactionSuccessful, so endTransaction rolls back every entry
            // of this merge and false is returned.
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            // Reloaded in finally so the cache matches the database after a commit or a rollback
            // alike.
            loadNotes();
        }
        return true;
    }
}
