package com.sollezo.user_database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user's own data, kept across content updates in {@code <user data storage>/user_data.sqlite}:
 * favorites, notes and scans (per event), and the networking attendees, meetings and inbox
 * messages. Every table has an {@code _id} row id for cursor adapters. The view SCAN shows the
 * scans that are not deleted, so queries built for the SCAN entity run here unchanged (scans carry
 * an access column, always 1, for the access condition those queries add).
 * <p>
 * Screens listening to a query register a content observer on {@link #getNotificationUri(String)}
 * (or set it as the cursor's notification URI); {@link #notifyObserversOnUIThread(String)} wakes
 * them.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "user_data.sqlite";
    public static final int DATABASE_VERSION = 1;

    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    /** Table name -> column definitions; a table's last entry may be a table constraint. */
    public static final Map<String, String[]> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("favorites", new String[]{ID, "uuid TEXT", "entity TEXT", "event TEXT", "timestamp INTEGER",
                "favorited INTEGER DEFAULT 1", "UNIQUE (event, uuid)"});
        TABLES.put("notes", new String[]{ID, "uuid TEXT", "entity TEXT", "event TEXT", "title TEXT", "body TEXT",
                "timestamp INTEGER", "deleted INTEGER DEFAULT 0", "UNIQUE (event, uuid)"});
        TABLES.put("scans", new String[]{ID, "uuid TEXT", "event TEXT", "scan_id TEXT", "etag TEXT",
                "first_name TEXT", "last_name TEXT", "full_name TEXT", "first_letter TEXT", "academic_degree TEXT",
                "company_1 TEXT", "company_2 TEXT", "company_3 TEXT", "email TEXT", "website TEXT", "phone TEXT",
                "fax TEXT", "street TEXT", "zip TEXT", "city TEXT", "country TEXT", "category TEXT",
                "scan_timestamp INTEGER", "sync_category_timestamp INTEGER", "sync_deletion_timestamp INTEGER",
                "deleted INTEGER DEFAULT 0", "access INTEGER DEFAULT 1", "UNIQUE (event, uuid)"});
        TABLES.put("attendees", new String[]{ID, "UUID TEXT UNIQUE", "URL TEXT", "TITLE TEXT", "FULL_NAME TEXT",
                "FIRST_NAME TEXT", "LAST_NAME TEXT", "COMPANY TEXT", "POSITION TEXT", "TAGS TEXT",
                "TABLE_IMAGE_URL TEXT", "DETAIL_IMAGE_URL TEXT", "JABBER_ID TEXT", "ETAG TEXT",
                "HEADER_BACKGROUND TEXT", "ABOUT_ME TEXT", "ABOUT_MY_COMPANY TEXT", "EFN TEXT",
                "OPTED_OUT INTEGER DEFAULT 0", "HIDDEN INTEGER DEFAULT 0", "FAVORITED INTEGER DEFAULT 0",
                "EMAIL TEXT", "PHONE TEXT", "FAX TEXT", "WEBSITE TEXT", "FACEBOOK TEXT", "TWITTER TEXT",
                "LINKEDIN TEXT", "XING TEXT", "YOUTUBE TEXT", "INSTAGRAM TEXT", "STREET TEXT", "ZIP TEXT",
                "CITY TEXT", "COUNTRY TEXT"});
        TABLES.put("meetings", new String[]{ID, "UUID TEXT UNIQUE", "EVENT_UUID TEXT", "LOCATION TEXT",
                "REMOTE_ATTENDEE_UUID TEXT", "START_DATE INTEGER", "END_DATE INTEGER",
                "INITIATED_BY_REMOTE_ATTENDEE INTEGER DEFAULT 0", "STATUS INTEGER DEFAULT 0"});
        TABLES.put("messages", new String[]{ID, "UUID TEXT UNIQUE", "TYPE INTEGER", "DATE INTEGER", "TITLE TEXT",
                "TEXT TEXT", "LONG_TEXT TEXT", "URL TEXT", "DETAIL_IMAGE TEXT", "TABLE_IMAGE TEXT",
                "READ INTEGER DEFAULT 0", "DISPLAYED INTEGER DEFAULT 0", "DELETED INTEGER DEFAULT 0",
                "SENT INTEGER DEFAULT 0", "INCOMING INTEGER DEFAULT 0", "REMOTE_PARTICIPANT_UUID TEXT",
                "EVENT_UUID TEXT", "EVENT_UUID_AVAILABLE INTEGER DEFAULT 0", "MEETING_UUID TEXT",
                "MEETING_STATUS INTEGER DEFAULT 0"});
    }

    public static final String SCAN_VIEW = "CREATE VIEW IF NOT EXISTS SCAN AS SELECT * FROM scans WHERE deleted = 0";

    public static UserDatabaseHelper instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UserDatabaseHelper(Context context, String path) {
        super(context, path, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized UserDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            File directory = new File(StorageUtils.getInstance().getUserDataStoragePath());
            directory.mkdirs();
            instance = new UserDatabaseHelper(context.getApplicationContext(),
                    new File(directory, DATABASE_NAME).getAbsolutePath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ensureSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ensureSchema(db);
    }

    /**
     * Opens the database (running its version upgrade) and adds any table or column that an older
     * database file lacks.
     */
    public void checkAndUpgradeDatabaseVersion() {
        ensureSchema(getWritableDatabase());
    }

    /**
     * Creates the missing tables and adds the missing columns, keeping all stored rows.
     */
    public static void ensureSchema(SQLiteDatabase db) {
        for (Map.Entry<String, String[]> table : TABLES.entrySet()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + join(table.getValue()) + ")");
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table.getKey() + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US));
                }
            } finally {
                cursor.close();
            }
            for (String definition : table.getValue()) {
                String column = definition.split(" ")[0];
                if (definition.startsWith("UNIQUE") || definition.contains("PRIMARY KEY")
                        || existing.contains(column.toLowerCase(Locale.US))) {
                    continue;
                }
                // ALTER TABLE cannot add a UNIQUE column; uniqueness then comes from the index.
                db.execSQL("ALTER TABLE " + table.getKey() + " ADD COLUMN " + definition.replace(" UNIQUE", ""));
                if (definition.contains(" UNIQUE")) {
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + table.getKey() + "_" + column + " ON "
                            + table.getKey() + " (" + column + ")");
                }
            }
        }
        db.execSQL(SCAN_VIEW);
    }

    private static String join(String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The URI that stands for one query key, such as "allMeetings", "allConversations" or a
     * meeting uuid.
     */
    public Uri getNotificationUri(String queryKey) {
        return Uri.parse("content://" + context.getPackageName() + ".userdata/" + Uri.encode(queryKey));
    }

    /**
     * Tells the observers of a query key, on the main thread, that its data changed.
     */
    public void notifyObserversOnUIThread(final String queryKey) {
        final Uri uri = getNotificationUri(queryKey);
        mainHandler.post(() -> context.getContentResolver().notifyChange(uri, null));
    }
}
