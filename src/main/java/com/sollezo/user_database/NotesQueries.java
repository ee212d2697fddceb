/*
 * Looks up the stored note of one item in the current event, reading the notes table through the
 * shared user database helper. A lazily created instance keeps the application context, which each
 * query uses to reach the database.
 */
package com.sollezo.user_database;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;

/**
 * Reads notes of the current event from the user database table {@code notes}.
 */
public class NotesQueries {

    public static NotesQueries instance;

    public final Context context;

    public NotesQueries(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls still create one instance; it keeps the application
     * context rather than the caller's.
     */
    public static synchronized NotesQueries getInstance(Context context) {
        if (instance == null) {
            instance = new NotesQueries(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The note of one item of the current event, or null when it has none (or it was removed).
     */
    public Note getNoteFromUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        // Matches event, uuid and not deleted; with the UNIQUE (event, uuid) constraint at most
        // one row comes back, and the columns are listed in the order read by index below.
        Cursor cursor = UserDatabaseHelper.getInstance(context).getReadableDatabase().query(NotesManager.TABLE,
                new String[]{NotesManager.COLUMN_UUID, NotesManager.COLUMN_ENTITY, NotesManager.COLUMN_TITLE,
                        NotesManager.COLUMN_BODY, NotesManager.COLUMN_TIMESTAMP},
                NotesManager.COLUMN_EVENT + " = ? AND " + NotesManager.COLUMN_UUID + " = ? AND " + NotesManager.COLUMN_DELETED + " = 0",
                new String[]{FavoritesManager.getCurrentEventIdentifier(), uuid}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Note(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
        } finally {
            // Runs on both the found and not-found returns, so the cursor is never left open.
            cursor.close();
        }
    }
}
