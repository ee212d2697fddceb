/*
 * Locates the current event's content database and answers questions about it. It builds content
 * URIs, groups aliases into entity kinds, checks column and row existence through DBQuery.query,
 * and reads titles and map availability through DBQueriesProvider queries. The rest handles data
 * package updates. It checks that a database file opens and has tables, and finds every .sqlite
 * file in the update directory. It copies news rows and read flags by attaching a source file to
 * the target connection, and restores the backup directory after a failed update. Every path
 * depends on EventsManager's current event, so these methods yield null or false, or do nothing,
 * when no event is selected.
 */
package com.sollezo.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.provider.DatabaseHelper;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers around the content database of the current event:
 * {@code <storage>/events/<event>/android_data/content.sqlite}. A downloaded data package waits in
 * {@code android_data.update/} until it is applied; while it is applied the previous package is
 * kept as {@code android_data_tmp/}. User values kept in the content database (the event news
 * with their read flags and enclosures) are carried over into every new database.
 */
public class DatabaseUtils {

    /**
     * Directory name of the installed package; with the two suffixes below it also names the
     * update directory "android_data.update" and the backup "android_data_tmp".
     */
    public static final String DATA_PACKAGE = "android_data";
    public static final String DATABASE_FILE_NAME = "content.sqlite";

    private static final String UPDATE_SUFFIX = ".update";
    private static final String BACKUP_SUFFIX = "_tmp";

    //---------------------------------------------------------------------------------------------
    // Paths

    public static Uri getContentUri(DatabaseEntityAliases alias) {
        return getContentUri(DatabaseEntityHelper.getTableName(alias));
    }

    public static Uri getContentUri(String tableName) {
        if (tableName == null) {
            return null;
        }
        return Uri.parse("content://" + MultiEventsApplication.getInstance().getContentProvider() + "/" + tableName);
    }

    /**
     * Directory of one subpackage of the current event, or null when no event is selected.
     */
    public static File getCurrentEventPackageDirectory(String subpackage) {
        // The path is built but not checked for existence, e.g. subpackage "android_data.update"
        // gives <storage>/events/<event id>/android_data.update.
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        return new File(StorageUtils.getInstance().getStoragePath() + File.separator + "events"
                + File.separator + event.getIdentifier() + File.separator + subpackage);
    }

    /**
     * Path of the current event's content database, or null when no event is selected.
     */
    public static String getDatabasePath() {
        File directory = getCurrentEventPackageDirectory(DATA_PACKAGE);
        return directory == null ? null : new File(directory, DATABASE_FILE_NAME).getAbsolutePath();
    }

    //---------------------------------------------------------------------------------------------
    // Entity kinds

    public static boolean isAttendeeEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.ATTENDEES;
    }

    public static boolean isPersonEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.PERSON || alias == DatabaseEntityAliases.PEOPLE
                || alias == DatabaseEntityAliases.SPEAKER || alias == DatabaseEntityAliases.MODERATOR
                || alias == DatabaseEntityAliases.RELATED_MODERATORS;
    }

    public static boolean isScanEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.SCAN || alias == DatabaseEntityAliases.SCANS;
    }

    public static boolean isEventNewsEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.EVENT_NEWS;
    }

    public static boolean isBoothEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.BOOTH || alias == DatabaseEntityAliases.BOOTHS
                || alias == DatabaseEntityAliases.TOP_SPONSOR;
    }

    public static boolean isProductEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.PRODUCT || alias == DatabaseEntityAliases.PRODUCTS
                || alias == DatabaseEntityAliases.PRODUCT_SPECIAL;
    }

    public static boolean isSessionEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.SESSION || alias == DatabaseEntityAliases.SESSIONS;
    }

    public static boolean isLocationEntity(DatabaseEntityAliases alias) {
        return alias == DatabaseEntityAliases.LOCATION || alias == DatabaseEntityAliases.LOCATIONS
                || alias == DatabaseEntityAliases.MAP || alias == DatabaseEntityAliases.SESSION_LOCATION;
    }

    //---------------------------------------------------------------------------------------------
    // Table lookups

    public static boolean columnInDBTableExists(Context context, DatabaseEntityAliases alias, String column) {
        String table = DatabaseEntityHelper.getTableName(alias);
        if (table == null || column == null) {
            return false;
        }
        Cursor cursor = DBQuery.query(context, table, null, "PRAGMA table_info(" + table + ")", null, DBQuery.RAW);
        if (cursor == null) {
            return false;
        }
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    public static boolean isTablePopulated(Context context, DatabaseEntityAliases alias) {
        String table = DatabaseEntityHelper.getTableName(alias);
        if (table == null) {
            return false;
        }
        // count(*) always returns one row, so moveToFirst only fails on an error; the table counts
        // as populated at one or more rows.
        Cursor cursor = DBQuery.query(context, table, null, "SELECT count(*) FROM " + table, null, DBQuery.RAW);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public static boolean uuidForEntityExistsInDB(Context context, DatabaseEntityAliases alias, String uuid) {
        String table = DatabaseEntityHelper.getTableName(alias);
        if (table == null || uuid == null) {
            return false;
        }
        // The uuid is bound as a "?" argument rather than pasted into the SQL; any returned row
        // means the uuid exists.
        Cursor cursor = DBQuery.query(context, table, null,
                "SELECT 1 FROM " + table + " WHERE " + EntityColumns.UUID + " = ?", new String[]{uuid}, DBQuery.RAW);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the cursor's current row, keeping each value's SQLite type.
     */
    public static void copyCursorToContentValues(Cursor cursor, ContentValues values) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            // Switching on getType keeps SQLite types: integers stay Long, floats Double, blobs
            // byte[], and text goes through the default branch. If two columns share a name, the
            // later one overwrites the earlier.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                default:
                    values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }

    /**
     * The display title of one row: the full name for people, the name for brands, else the title.
     */
    public static String getTitleFromDatabase(Activity activity, String uuid, DatabaseEntityAliases alias) {
        // People read FULL_NAME, BRAND reads NAME and every other alias reads TITLE. The result is
        // null when no row has the uuid or the query fails, because toContentValues then returns
        // null.
        String column = isPersonEntity(alias) ? EntityColumns.FULL_NAME
                : alias == DatabaseEntityAliases.BRAND ? EntityColumns.NAME : EntityColumns.TITLE;
        ContentValues values = DBQueriesProvider.getFirstRowQueryForEntity(activity, alias, EntityColumns.UUID, uuid, true)
                .toContentValues(activity);
        return values == null ? null : values.getAsString(column);
    }

    /**
     * Whether the entry can be shown on a map: a booth (or a product's booth) with a booth
     * location, a session whose location has an annotation, or a location with an annotation.
     */
    public static boolean hasLocations(Context context, DatabaseEntityAliases alias, String uuid) {
        if (uuid == null) {
            return false;
        }
        if (isBoothEntity(alias)) {
            return hasBoothLocations(context, uuid);
        }
        // A product has no map position of its own; its BOOTH column holds the booth uuid, whose
        // booth locations decide.
        if (isProductEntity(alias)) {
            ContentValues product = DBQueriesProvider.getFirstRowQueryForEntity(context, DatabaseEntityAliases.PRODUCT,
                    EntityColumns.UUID, uuid, true).toContentValues(context);
            String booth = product == null ? null : product.getAsString(EntityColumns.BOOTH);
            return !TextUtils.isEmpty(booth) && hasBoothLocations(context, booth);
        }
        // A session's LOCATION column holds a location uuid; the session is mappable only if that
        // location has an annotation.
        if (isSessionEntity(alias)) {
            ContentValues session = DBQueriesProvider.getFirstRowQueryForEntity(context, DatabaseEntityAliases.SESSION,
                    EntityColumns.UUID, uuid, true).toContentValues(context);
            String location = session == null ? null : session.getAsString(EntityColumns.LOCATION);
            return !TextUtils.isEmpty(location) && locationHasAnnotation(context, location);
        }
        if (isLocationEntity(alias)) {
            return locationHasAnnotation(context, uuid);
        }
        return false;
    }

    private static boolean hasBoothLocations(Context context, String boothUuid) {
        // Any row returned for the booth, matched on the BOOTH column, counts as a location; a
        // failed query counts as none.
        Cursor cursor = DBQueriesProvider.getBoothLocationQuery(context, boothUuid, EntityColumns.BOOTH, null).toCursor(context);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static boolean locationHasAnnotation(Context context, String locationUuid) {
        // A location is mappable only with a non-empty ANNOTATION; a missing row gives false.
        ContentValues location = DBQueriesProvider.getSessionLocationFirstRowQuery(context, locationUuid).toContentValues(context);
        return location != null && !TextUtils.isEmpty(location.getAsString(EntityColumns.ANNOTATION));
    }

    /**
     * Whether the session row under the cursor belongs to a series of recurring sessions.
     */
    public static boolean entityHasRecurringSessions(DatabaseEntityAliases alias, Cursor cursor) {
        // The cursor must sit on a row: a cursor before its first row or past its last gives false
        // rather than an exception. A non-empty RECURRING_SESSION value marks the series.
        if (!isSessionEntity(alias) || cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return false;
        }
        int index = cursor.getColumnIndex(EntityColumns.RECURRING_SESSION);
        return index != -1 && !TextUtils.isEmpty(cursor.getString(index));
    }

    /**
     * The content version from the VERSION table, or null when there is none.
     */
    public static String getDatabaseVersion(Context context) {
        ContentValues values = DBQueriesProvider.getVersionQuery().toContentValues(context);
        return values == null ? null : values.getAsString(EntityColumns.VERSION);
    }

    /**
     * Removes the cached news (and their enclosures) of the current event.
     */
    public static void deleteEventNewsTableContents(Context context) {
        // Null selections delete every row of both tables through the content provider; the
        // enclosures go first, then the news.
        context.getContentResolver().delete(getContentUri(DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES), null, null);
        context.getContentResolver().delete(getContentUri(DatabaseEntityAliases.EVENT_NEWS), null, null);
    }

    //---------------------------------------------------------------------------------------------
    // Data package updates

    public static boolean isDatabaseReadable(Context context) {
        // Inspects the file directly rather than through the content provider.
        return isDatabaseFileReadable(getDatabasePath());
    }

    private static boolean isDatabaseFileReadable(String path) {
        // A path that is not a regular file is rejected without trying to open it.
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        SQLiteDatabase database = null;
        try {
            // Opened read-only, so the check itself does not change the file.
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // A file that opens but has no tables is also unreadable; a zero-byte file, for
            // example, opens as an empty database and gives a count of 0.
            Cursor cursor = database.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'", null);
            try {
                return cursor.moveToFirst() && cursor.getInt(0) > 0;
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Whether a downloaded data package with a database waits in the update directory.
     */
    public static boolean downloadedDataPackageIsWaitingToBeInstalled() {
        // findDatabaseFiles also searches subdirectories, so a database anywhere under the update
        // directory counts.
        File updateDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE + UPDATE_SUFFIX);
        return updateDirectory != null && !findDatabaseFiles(updateDirectory).isEmpty();
    }

    /**
     * If the previous data package is still kept as backup, its user values are copied into the
     * current database.
     */
    public static void copyUserValuesFromPreviousToCurrentDatabase(Context context) {
        // User values flow from the backup's database into the current one; with no backup
        // directory or no readable backup database, nothing happens.
        File backupDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE + BACKUP_SUFFIX);
        String currentPath = getDatabasePath();
        if (backupDirectory == null || currentPath == null) {
            return;
        }
        File previous = new File(backupDirectory, DATABASE_FILE_NAME);
        if (!isDatabaseFileReadable(previous.getAbsolutePath())) {
            return;
        }
        // The current database is written through DatabaseHelper's instance for the current path.
        copyUserValues(previous, DatabaseHelper.getInstance(context, currentPath).getWritableDatabase());
    }

    /**
     * Copies the user values of the current database into every database of the downloaded data
     * package (one per language). False when there is none or a copy failed.
     */
    public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases(Context context) {
        File updateDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE + UPDATE_SUFFIX);
        String currentPath = getDatabasePath();
        if (updateDirectory == null || currentPath == null) {
            return false;
        }
        List<File> databases = findDatabaseFiles(updateDirectory);
        // success starts false for an empty list, so a missing package reports false. The &= keeps
        // it false after any failure, while the loop still processes every remaining language
        // database.
        boolean success = !databases.isEmpty();
        for (File database : databases) {
            SQLiteDatabase target = null;
            try {
                // Each target is opened read-write on its own and closed in finally, even when the
                // copy throws.
                target = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                // The current database file is attached to each target as the source of its user
                // values.
                success &= copyUserValues(new File(currentPath), target);
            } catch (RuntimeException e) {
                e.printStackTrace();
                success = false;
            } finally {
                if (target != null) {
                    target.close();
                }
            }
        }
        return success;
    }

    /**
     * Puts the previous data package back after a failed update and drops the downloaded one.
     */
    public static void restoreDataPackageAfterUnsuccessfulUpdate(Context context) {
        File backupDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE + BACKUP_SUFFIX);
        File dataDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE);
        File updateDirectory = getCurrentEventPackageDirectory(DATA_PACKAGE + UPDATE_SUFFIX);
        if (backupDirectory == null) {
            return;
        }
        // The provider's database is closed before its directory is replaced, and reopened at the
        // end even if no backup directory existed.
        MultiEventContentProvider.closeDatabase();
        if (backupDirectory.isDirectory()) {
            // The data directory is removed first so the backup can take its name. If the rename
            // fails, the backup is copied over and then deleted.
            FileUtils.deleteRecursive(dataDirectory);
            if (!backupDirectory.renameTo(dataDirectory)) {
                FileUtils.copyFolder(backupDirectory, dataDirectory);
                FileUtils.deleteRecursive(backupDirectory);
            }
        }
        // The downloaded package is dropped whether or not a backup was restored.
        FileUtils.deleteRecursive(updateDirectory);
        MultiEventContentProvider.openDatabase(context);
    }

    /**
     * Sets the installed data package version of the current event back to 0, so that the next
     * update check downloads the data package again.
     */
    public static void resetDataPackageVersion() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null && event.getConfiguration(DATA_PACKAGE) != null) {
            event.getConfiguration(DATA_PACKAGE).setPackageVersion(0);
        }
    }

    /**
     * Recurses into subdirectories. listFiles returns null for a path that is not a readable
     * directory, which gives an empty list. For example, de/content.sqlite and en/content.sqlite
     * give two files.
     */
    private static List<File> findDatabaseFiles(File directory) {
        List<File> result = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(findDatabaseFiles(file));
            } else if (file.getName().endsWith(".sqlite")) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Copies the news rows that the target lacks and the read flags of the news both have, plus
     * the missing news enclosures, from the source database file into the target database.
     */
    private static boolean copyUserValues(File source, SQLiteDatabase target) {
        String news = EntityColumns.Entities.EVENT_NEWS.name();
        String enclosures = EntityColumns.Entities.EVENT_NEWS_ENCLOSURES.name();
        // The flag makes the finally block detach only after ATTACH succeeded; detaching a schema
        // that was never attached would throw there.
        boolean attached = false;
        try {
            // The source path is bound as a parameter. The name prior_data is what
            // copyMissingRows, columnsOf and the READ update use for the source schema.
            target.execSQL("ATTACH DATABASE ? AS prior_data", new Object[]{source.getAbsolutePath()});
            attached = true;
            // The transaction starts after ATTACH, because SQLite refuses to attach a database
            // inside an open transaction.
            target.beginTransaction();
            try {
                // News rows are copied before their enclosures; each table only gains rows whose
                // uuid the target lacks.
                copyMissingRows(target, news);
                copyMissingRows(target, enclosures);
                // Read flags are copied only when both schemas have the READ column.
                if (columnsOf(target, "main", news).contains(EntityColumns.READ)
                        && columnsOf(target, "prior_data", news).contains(EntityColumns.READ)) {
                    // Each target news row takes the source row's READ value, matched by uuid. The
                    // WHERE limits this to uuids present in the source; without it, the subquery
                    // would set READ to NULL on the other rows.
                    target.execSQL("UPDATE main." + news + " SET " + EntityColumns.READ + " = (SELECT p." + EntityColumns.READ
                            + " FROM prior_data." + news + " p WHERE p." + EntityColumns.UUID + " = main." + news + "." + EntityColumns.UUID + ")"
                            + " WHERE " + EntityColumns.UUID + " IN (SELECT " + EntityColumns.UUID + " FROM prior_data." + news + ")");
                }
                // Without this call, endTransaction rolls back, so an exception leaves the target
                // unchanged and the method returns false.
                target.setTransactionSuccessful();
            } finally {
                target.endTransaction();
            }
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (attached) {
                target.execSQL("DETACH DATABASE prior_data");
            }
        }
    }

    private static void copyMissingRows(SQLiteDatabase target, String table) {
        // Only columns present in both schemas are copied. _ID is removed so that inserted rows
        // get new ids in the target instead of clashing with existing ones.
        Set<String> columns = columnsOf(target, "main", table);
        columns.retainAll(columnsOf(target, "prior_data", table));
        columns.remove(EntityColumns._ID);
        // The NOT IN filter needs a uuid column. A table missing from either schema gives an empty
        // set and is skipped here too.
        if (!columns.contains(EntityColumns.UUID)) {
            return;
        }
        String list = TextUtils.join(", ", columns);
        // With common columns a and b this runs INSERT INTO main.T (a, b) SELECT a, b FROM
        // prior_data.T WHERE uuid NOT IN (SELECT uuid FROM main.T), so rows already present are
        // never duplicated.
        target.execSQL("INSERT INTO main." + table + " (" + list + ") SELECT " + list + " FROM prior_data." + table
                + " WHERE " + EntityColumns.UUID + " NOT IN (SELECT " + EntityColumns.UUID + " FROM main." + table + ")");
    }

    private static Set<String> columnsOf(SQLiteDatabase database, String schema, String table) {
        Set<String> columns = new LinkedHashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA " + schema + ".table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase(java.util.Locale.US));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
