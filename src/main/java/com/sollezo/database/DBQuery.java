package com.sollezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One query on the event data: the entity alias, the selected columns, the WHERE part and the
 * ORDER BY part. An order of "raw" (or a WHERE part that is itself a SELECT statement) marks the
 * WHERE part as a complete SQL statement. Content tables are read through
 * {@link com.sollezo.provider.MultiEventContentProvider}; the ATTENDEES and SCAN tables live in
 * the user database and are read from {@link UserDatabaseHelper}.
 */
public class DBQuery {

    public static final String RAW = "raw";

    private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bfrom\\s+([A-Za-z_][A-Za-z_0-9]*)");

    public DatabaseEntityAliases alias;
    public String[] selectPart;
    public String wherePart;
    public String orderByPart;

    public DBQuery() {
    }

    public DBQuery(DatabaseEntityAliases alias, String[] projection, String selection, String orderBy) {
        this.alias = alias;
        this.selectPart = projection;
        this.wherePart = selection;
        this.orderByPart = orderBy;
    }

    public boolean isRaw() {
        return RAW.equals(orderByPart)
                || (wherePart != null && wherePart.trim().toLowerCase(Locale.US).startsWith("select "));
    }

    /**
     * The table that the query reads: the alias's table, or for a statement without alias the
     * first table after FROM.
     */
    public String getTableName() {
        if (alias != null) {
            return DatabaseEntityHelper.getTableName(alias);
        }
        if (wherePart != null) {
            Matcher matcher = FROM_TABLE.matcher(wherePart);
            if (matcher.find()) {
                return matcher.group(1).toUpperCase(Locale.US);
            }
        }
        return null;
    }

    /**
     * Several aliases share one table (SPEAKER and PEOPLE read PERSON, MAP reads LOCATION, ...),
     * but conditions are qualified with the alias name. The alias qualifier is replaced by the
     * table name unless the statement itself declares the alias.
     */
    public String normalizeQualifiers(String sql) {
        if (sql == null || alias == null) {
            return sql;
        }
        String table = DatabaseEntityHelper.getTableName(alias);
        String name = alias.name();
        if (table == null || table.equals(name)) {
            return sql;
        }
        Pattern declared = Pattern.compile("(?i)(\\bas\\s+" + name + "\\b)|(\\b(from|join)\\s+\\w+\\s+" + name + "\\b)");
        if (declared.matcher(sql).find()) {
            return sql;
        }
        return sql.replaceAll("\\b" + name + "\\.", Matcher.quoteReplacement(table + "."));
    }

    /**
     * Runs the query. Null when the database is not open, the alias has no table or the SQL fails.
     */
    public Cursor toCursor(Context context) {
        String table = getTableName();
        if (table == null) {
            return null;
        }
        String where = normalizeQualifiers(wherePart);
        if (isRaw()) {
            return query(context, table, null, where, null, RAW);
        }
        return query(context, table, selectPart, where, null, normalizeQualifiers(orderByPart));
    }

    /**
     * A loader over {@link #toCursor(Context)} that reloads when the cursor's data changes.
     */
    public CursorLoader toCursorLoader(Context context) {
        return new CursorLoader(context) {
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = toCursor(getContext());
                if (cursor != null) {
                    cursor.getCount();
                    cursor.registerContentObserver(observer);
                }
                return cursor;
            }
        };
    }

    /**
     * The first row of the result, or null when there is none.
     */
    public ContentValues toContentValues(Context context) {
        Cursor cursor = toCursor(context);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? fromCursorToContentValues(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor's current row; a cursor not yet moved is read at its first row. Null for a null
     * or empty cursor.
     */
    public static ContentValues fromCursorToContentValues(Cursor cursor) {
        if (cursor == null || (cursor.isBeforeFirst() && !cursor.moveToFirst()) || cursor.isAfterLast()) {
            return null;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, values);
        return values;
    }

    public static boolean isUserDatabaseTable(String table) {
        return EntityColumns.Entities.ATTENDEES.name().equalsIgnoreCase(table)
                || EntityColumns.Entities.SCAN.name().equalsIgnoreCase(table);
    }

    /**
     * Reads one table, or with order "raw" runs the selection as a complete statement. The
     * ATTENDEES and SCAN tables are read from the user database, all others through the content
     * provider.
     */
    static Cursor query(Context context, String table, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        try {
            if (isUserDatabaseTable(table)) {
                SQLiteDatabase database = UserDatabaseHelper.getInstance(context).getReadableDatabase();
                String sql = RAW.equals(orderBy) ? selection
                        : SQLiteQueryBuilder.buildQueryString(false, table, projection, selection, null, null, orderBy, null);
                return database.rawQuery(sql, selectionArgs);
            }
            Uri uri = DatabaseUtils.getContentUri(table);
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    TextUtils.isEmpty(orderBy) ? null : orderBy);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
