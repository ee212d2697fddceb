/*
 * Reads and writes scan rows of the user database. Every query and write is tied to the current
 * event's identifier from FavoritesManager, which is bound as the first argument. scanFromCursor
 * turns a row into a Scan and toContentValues turns it back; both cover the same columns except
 * _id and event, which insertOrUpdateScan adds itself. getScansCursor hides rows marked deleted,
 * while getScanCursorFromUuid and getScans return them too, so the sync code can still find
 * deletions waiting for upload.
 */
package com.sollezo.scan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.favorites.FavoritesManager;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL on the user database table {@code scans}: the contacts scanned at the current event
 * (column {@code event}). A deleted scan keeps its row with deleted = 1 until the deletion is
 * synced, so every list query leaves those rows out.
 */
public class ScansQueries {

    /**
     * Table of the user database that holds scans of all events, told apart by the event column.
     */
    public static final String TABLE = "scans";
    /**
     * Alias of the table in list queries, so that WHERE clauses built for the SCAN entity
     * ("SCAN.uuid in (...)") apply.
     */
    public static final String TABLE_ALIAS = "SCAN";

    /**
     * Row id set by SQLite on insert; toContentValues never writes it, and getScansFromIds matches
     * on it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UUID = "uuid";
    /**
     * Holds the event identifier; every query and write in this class bound to the current one.
     */
    public static final String COLUMN_EVENT = "event";
    public static final String COLUMN_SCAN_ID = "scan_id";
    public static final String COLUMN_ETAG = "etag";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_FULL_NAME = "full_name";
    /**
     * storeScan writes null here whenever the server's details are stored.
     */
    public static final String COLUMN_FIRST_LETTER = "first_letter";
    public static final String COLUMN_ACADEMIC_DEGREE = "academic_degree";
    public static final String COLUMN_COMPANY_1 = "company_1";
    public static final String COLUMN_COMPANY_2 = "company_2";
    public static final String COLUMN_COMPANY_3 = "company_3";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_WEBSITE = "website";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_FAX = "fax";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_ZIP = "zip";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_CATEGORY = "category";
    /**
     * Milliseconds; storeScan converts the server's seconds.
     */
    public static final String COLUMN_SCAN_TIMESTAMP = "scan_timestamp";
    /**
     * Milliseconds of the last category change, local or from sync; values above 0 put the scan in
     * the category upload.
     */
    public static final String COLUMN_SYNC_CATEGORY_TIMESTAMP = "sync_category_timestamp";
    /**
     * Milliseconds of the last deletion change, compared with the server's time during sync.
     */
    public static final String COLUMN_SYNC_DELETION_TIMESTAMP = "sync_deletion_timestamp";
    /**
     * 1 for deleted and 0 for visible, as written by toContentValues.
     */
    public static final String COLUMN_DELETED = "deleted";

    /**
     * Created on the first getInstance call with the application context and kept for the process.
     */
    public static ScansQueries instance;

    public final Context context;

    public ScansQueries(Context context) {
        this.context = context;
    }

    /**
     * synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ScansQueries getInstance(Context context) {
        if (instance == null) {
            instance = new ScansQueries(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return UserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Visible scans of the current event; {@code where} may add a condition on the SCAN alias
     * (null for none).
     */
    public Cursor getScansCursor(String where, String orderBy) {
        // where is pasted into the SQL text, not bound; the parentheses keep an OR inside it from
        // escaping the event and deleted conditions. Example: where "SCAN.uuid in ('a')" with
        // orderBy "x" gives "SELECT * FROM scans AS SCAN WHERE SCAN.event = ? AND SCAN.deleted = 0
        // AND (SCAN.uuid in ('a')) ORDER BY x".
        String query = "SELECT * FROM " + TABLE + " AS " + TABLE_ALIAS
                + " WHERE " + TABLE_ALIAS + "." + COLUMN_EVENT + " = ? AND " + TABLE_ALIAS + "." + COLUMN_DELETED + " = 0"
                + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy);

        // Only the event identifier is bound. The caller owns the cursor and must close it.
        return getDatabase().rawQuery(query, new String[]{FavoritesManager.getCurrentEventIdentifier()});
    }

    /**
     * The stored scan of this uuid in the current event, deleted or not; null if none.
     */
    public Cursor getScanCursorFromUuid(String uuid) {
        // Rows marked deleted are included. When no row matches, the cursor has no rows; the
        // caller closes it.
        return getDatabase().rawQuery("SELECT * FROM " + TABLE + " AS " + TABLE_ALIAS
                        + " WHERE " + COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?",
                new String[]{FavoritesManager.getCurrentEventIdentifier(), uuid});
    }

    public Scan getScanFromUuid(String uuid) {
        // A null uuid returns null without running a query.
        if (uuid == null) {
            return null;
        }

        Cursor cursor = getScanCursorFromUuid(uuid);
        try {
            // Only the first row is read. insertOrUpdateScan inserts only when no row of that
            // event and uuid exists.
            return cursor.moveToFirst() ? scanFromCursor(cursor) : null;
        } finally {
            // The cursor is closed even when mapping the row throws.
            cursor.close();
        }
    }

    public List<Scan> getScans(String where, String[] whereArgs) {
        List<Scan> scans = new ArrayList<>();
        // Example: where "_id = ?" with whereArgs {"7"} gives selection "event = ? AND (_id = ?)"
        // and args {event, "7"}. The caller's arguments are shifted by one. Deleted rows are not
        // filtered out.
        String selection = COLUMN_EVENT + " = ?" + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
        String[] args = new String[(whereArgs != null ? whereArgs.length : 0) + 1];
        args[0] = FavoritesManager.getCurrentEventIdentifier();
        if (whereArgs != null) {
            System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        }

        // This query uses the plain table name without the SCAN alias, so a where clause written
        // for the alias does not fit here.
        Cursor cursor = getDatabase().query(TABLE, null, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                scans.add(scanFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return scans;
    }

    public List<Scan> getScansFromIds(List<Long> ids) {
        List<Scan> scans = new ArrayList<>();
        // One query per id. The result follows the order of ids, and an id with no row in the
        // current event adds nothing.
        for (Long id : ids) {
            scans.addAll(getScans(COLUMN_ID + " = ?", new String[]{String.valueOf(id)}));
        }
        return scans;
    }

    /**
     * Inserts the scan, or updates the stored one of the same uuid.
     */
    public void insertOrUpdateScan(Scan scan) {
        String event = FavoritesManager.getCurrentEventIdentifier();
        // Every column is overwritten, so the Scan must carry all its fields, normally as read
        // from its row. A new Scan holding only a uuid would blank the stored names and reset the
        // timestamps to 0.
        ContentValues values = toContentValues(scan);
        values.put(COLUMN_EVENT, event);

        // The update comes first and the insert runs only when no row of this event and uuid
        // changed.
        int updated = getDatabase().update(TABLE, values, COLUMN_EVENT + " = ? AND " + COLUMN_UUID + " = ?",
                new String[]{event, scan.getUuid()});
        if (updated == 0) {
            getDatabase().insert(TABLE, null, values);
        }
    }

    /**
     * _id and event are left out: SQLite assigns the first, and insertOrUpdateScan adds the
     * second.
     */
    public static ContentValues toContentValues(Scan scan) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UUID, scan.getUuid());
        values.put(COLUMN_SCAN_ID, scan.getScanID());
        values.put(COLUMN_ETAG, scan.getEtag());
        values.put(COLUMN_FIRST_NAME, scan.getFirstName());
        values.put(COLUMN_LAST_NAME, scan.getLastName());
        values.put(COLUMN_FULL_NAME, scan.getFullName());
        values.put(COLUMN_FIRST_LETTER, scan.getFirstLetter());
        values.put(COLUMN_ACADEMIC_DEGREE, scan.getAcademicDegree());
        values.put(COLUMN_COMPANY_1, scan.getCompany1());
        values.put(COLUMN_COMPANY_2, scan.getCompany2());
        values.put(COLUMN_COMPANY_3, scan.getCompany3());
        values.put(COLUMN_EMAIL, scan.getEmail());
        values.put(COLUMN_WEBSITE, scan.getWebSite());
        values.put(COLUMN_PHONE, scan.getPhone());
        values.put(COLUMN_FAX, scan.getFax());
        values.put(COLUMN_STREET, scan.getStreet());
        values.put(COLUMN_ZIP, scan.getZip());
        values.put(COLUMN_CITY, scan.getCity());
        values.put(COLUMN_COUNTRY, scan.getCountry());
        values.put(COLUMN_CATEGORY, scan.getCategory());
        values.put(COLUMN_SCAN_TIMESTAMP, scan.getScanTimestamp());
        values.put(COLUMN_SYNC_CATEGORY_TIMESTAMP, scan.getSyncCategoryTimestamp());
        values.put(COLUMN_SYNC_DELETION_TIMESTAMP, scan.getSyncDeletionTimestamp());
        values.put(COLUMN_DELETED, scan.isDeleted() ? 1 : 0);
        return values;
    }

    /**
     * Columns are looked up by name, so the mapping works for the aliased SELECT * as well as for
     * plain queries.
     */
    public static Scan scanFromCursor(Cursor cursor) {
        Scan scan = new Scan();
        scan.setUuid(getString(cursor, COLUMN_UUID));
        scan.setScanID(getString(cursor, COLUMN_SCAN_ID));
        scan.setEtag(getString(cursor, COLUMN_ETAG));
        scan.setFirstName(getString(cursor, COLUMN_FIRST_NAME));
        scan.setLastName(getString(cursor, COLUMN_LAST_NAME));
        scan.setFullName(getString(cursor, COLUMN_FULL_NAME));
        scan.setFirstLetter(getString(cursor, COLUMN_FIRST_LETTER));
        scan.setAcademicDegree(getString(cursor, COLUMN_ACADEMIC_DEGREE));
        scan.setCompany1(getString(cursor, COLUMN_COMPANY_1));
        scan.setCompany2(getString(cursor, COLUMN_COMPANY_2));
        scan.setCompany3(getString(cursor, COLUMN_COMPANY_3));
        scan.setEmail(getString(cursor, COLUMN_EMAIL));
        scan.setWebSite(getString(cursor, COLUMN_WEBSITE));
        scan.setPhone(getString(cursor, COLUMN_PHONE));
        scan.setFax(getString(cursor, COLUMN_FAX));
        scan.setStreet(getString(cursor, COLUMN_STREET));
        scan.setZip(getString(cursor, COLUMN_ZIP));
        scan.setCity(getString(cursor, COLUMN_CITY));
        scan.setCountry(getString(cursor, COLUMN_COUNTRY));
        scan.setCategory(getString(cursor, COLUMN_CATEGORY));
        scan.setScanTimestamp(getLong(cursor, COLUMN_SCAN_TIMESTAMP));
        scan.setSyncCategoryTimestamp(getLong(cursor, COLUMN_SYNC_CATEGORY_TIMESTAMP));
        scan.setSyncDeletionTimestamp(getLong(cursor, COLUMN_SYNC_DELETION_TIMESTAMP));
        // Any stored value other than 1, including a missing column, reads as not deleted.
        scan.setDeleted(getLong(cursor, COLUMN_DELETED) == 1);
        return scan;
    }

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column absent from the cursor (index -1) or holding SQL NULL gives null.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column absent from the cursor or holding SQL NULL gives 0, so its timestamps read as
        // unset.
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }
}
