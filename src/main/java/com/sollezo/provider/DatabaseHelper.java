package com.sollezo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one open connection to an event's content database file. Unlike an
 * SQLiteOpenHelper it never creates the file: the database comes ready-made with the event's
 * data package, and opening a missing file fails.
 */
public class DatabaseHelper {

    public static DatabaseHelper instance;

    public final Context context;
    public final String databasePath;
    public SQLiteDatabase database;

    public DatabaseHelper(Context context, String databasePath) {
        this.context = context;
        this.databasePath = databasePath;
    }

    /**
     * The helper of the given database file; a helper of another file is closed and replaced.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String databasePath) {
        if (instance != null && instance.databasePath != null && instance.databasePath.equals(databasePath)) {
            return instance;
        }
        if (instance != null) {
            instance.close();
        }
        instance = new DatabaseHelper(context.getApplicationContext(), databasePath);
        return instance;
    }

    /**
     * Opens the database on first use or after it was closed.
     *
     * @throws android.database.sqlite.SQLiteException when the file is missing or not a database
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
            if (databasePath == null) {
                throw new android.database.sqlite.SQLiteException("No event database selected");
            }
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    /**
     * Drops the shared instance, so the next getInstance opens the file again (after a data package
     * was swapped or the event changed).
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }
}
