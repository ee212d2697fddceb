/*
 * Exposes the app's SQLite tables through a ContentProvider whose URI paths are table names, with
 * the helper, matcher and pending-change list held in static fields shared by all instances.
 * openDatabase builds the matcher, whose match codes are indexes into tableNames, and obtains the
 * helper; closeDatabase closes the helper and nulls all three. Each CRUD method first checks
 * isDatabaseOpen and maps the URI to a table, then runs its statement. A write then either
 * notifies observers of the URI at once or, when deferChangeNotifications is set, records the URI
 * in changedUris.
 */
package com.sollezo.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;

import java.util.Vector;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link android.content.ContentProvider} to query information in the database. Can also be
 * queried directly through sql commands.
 */
public class MultiEventContentProvider extends ContentProvider
{
	static public DatabaseHelper databaseHelper;
	static public UriMatcher uriMatcher;
	/**
	 * Order matters: addContentProviderURI registers each name with its array index as its match
	 * code, and the CRUD methods index this array with the match result directly, so reordering or
	 * inserting entries changes which table a URI reaches.
	 */
	static public String[] tableNames = new String[]{
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BRAND),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.VERSION),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LISTS),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES),
			DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SCAN)
	};

	/**
	 * Shared by every provider instance and filled while notifications are deferred; writers check
	 * contains before adding, so each URI appears once. closeDatabase sets it to null and
	 * openDatabase replaces it with an empty vector.
	 */
	public static Vector<Uri> changedUris = new Vector<>();

	/**
	 * Per-instance switch: when true, writes queue their URI in changedUris instead of calling
	 * notifyChange.
	 */
	public boolean deferChangeNotifications = false;

	static public void addContentProviderURI() {
		// The matcher is built only once; after closeDatabase nulls it, the next call rebuilds it
		// with the authority from the application instance.
		if(uriMatcher == null)
		{
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

			for(int i=0;i<tableNames.length;i++)
			{
				uriMatcher.addURI(MultiEventsApplication.getInstance().getContentProvider(), tableNames[i], i);
			}
		}
	}

	public static void closeDatabase()
	{
		// close runs before reset, and both are skipped when there is no helper; the static fields
		// are cleared either way, so the next openDatabase starts fresh.
		if(databaseHelper!=null)
			databaseHelper.close();
		if(databaseHelper != null)
			databaseHelper.reset();

		uriMatcher = null;
		databaseHelper = null;
		changedUris = null;

	}

	/**
	 * Synchronized lazy getter: it reuses the static helper set by openDatabase, or creates one
	 * from this provider's context at the shared database path.
	 */
	public final synchronized DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = DatabaseHelper.getInstance(getContext(), DatabaseUtils.getDatabasePath());
		}
		return databaseHelper;
	}

	public static boolean isDatabaseOpen()
	{
		boolean databaseOpen = false;

		try {
			// Reports open only when a helper exists, its writable database is open and the
			// current thread does not hold the database lock; an exception from
			// getWritableDatabase is printed and the result stays false.
			databaseOpen = (databaseHelper!=null
					&& databaseHelper.getWritableDatabase()!=null
					&& !databaseHelper.getWritableDatabase().isDbLockedByCurrentThread()
					&& databaseHelper.getWritableDatabase().isOpen());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return databaseOpen;
	}

	public static void openDatabase(Context context)
	{
		changedUris = new Vector<>();
		addContentProviderURI();
		databaseHelper = DatabaseHelper.getInstance(context, DatabaseUtils.getDatabasePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public int delete(@NotNull final Uri uri, final String selection, final String[] selectionArgs) {

		// A one-element array lets the anonymous AsyncTask write the count; -1 is returned when
		// the database is closed or the delete throws.
		final int[] returnValue = {-1};

		if(isDatabaseOpen()) {
			// doInBackground is called directly rather than through execute, so the body runs on
			// the calling thread and returnValue is filled before the return below.
			new AsyncTask<Void, Void, Void>() {
				@Override
				public Void doInBackground(Void... params) {
					try {
						// An unknown URI gives match code -1, the array access throws, and the
						// catch leaves the count at -1.
						String table = tableNames[uriMatcher.match(uri)];

						SQLiteDatabase sqLiteDatabase = getDatabaseHelper().getWritableDatabase();
						returnValue[0] = sqLiteDatabase.delete(table, selection, selectionArgs);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					// Observers are notified only when at least one row was deleted; in deferred
					// mode the URI is queued even when nothing was deleted.
					if(!deferChangeNotifications && returnValue[0] > 0) {
						if (getContext() != null)
							getContext().getContentResolver().notifyChange(uri, null);
					}else if(deferChangeNotifications) {
						try {
							if (changedUris != null && !changedUris.contains(uri))
								changedUris.add(uri);
						}catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					return null;
				}
			}.doInBackground();
		}
		return returnValue[0];
	}

	@Override
	public String getType(@NotNull Uri uri) {
		return "";
	}

	@Override
	public Uri insert(@NotNull Uri uri, ContentValues values) {

		if(isDatabaseOpen())
		{
			try {

			// The insert works on a copy of the caller's values, and null becomes an empty set.
			ContentValues safeValuesCopy = (values != null) ? new ContentValues(values) : new ContentValues();

			String table = tableNames[uriMatcher.match(uri)];

			SQLiteDatabase sqLiteDatabase = getDatabaseHelper().getWritableDatabase();

			long rowID = sqLiteDatabase.insert(table, null, safeValuesCopy);
			/*-
			 * If record is added successfully
			 */
			if (rowID > 0) {
				final Uri _uri = ContentUris.withAppendedId(uri, rowID);
				if (deferChangeNotifications) {
					if(!changedUris.contains(uri))
						changedUris.add(uri);
				} else if (getContext() != null)
					getContext().getContentResolver().notifyChange(uri, null);
				return _uri;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		}
		// null means the database was closed, the insert did not return a positive row id, or an
		// exception was caught.
		return null;
	}

	@Override
	public Cursor query(@NotNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		if(!isDatabaseOpen())
			return null;
		Cursor cursor = null;

		try {
			SQLiteDatabase sqLiteDatabase = getDatabaseHelper().getWritableDatabase();

			// A sort order ending in "raw" marks the selection as a complete SQL statement.
			if(sortOrder != null && sortOrder.endsWith("raw"))
			{
				// Every "raw" is removed and the rest trimmed, so "name DESC raw" becomes "name
				// DESC" and the statement is selection + " order by name DESC"; a bare "raw" adds
				// no order clause, and the URI picks no table on this path.
				sortOrder = sortOrder.replace("raw","").trim();
				cursor = sqLiteDatabase.rawQuery(selection+((!TextUtils.isEmpty(sortOrder))?
						" order by " + sortOrder:""	), selectionArgs);
			}
			else {

				String table = tableNames[uriMatcher.match(uri)];

				// When the mapped table name equals the ATTENDEES alias name, ignoring case, a
				// non-raw query returns no cursor.
				if (table.equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name())) {
					return null;
				} else {
					cursor = sqLiteDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
				}
			}
		// Ties the cursor to the request URI so a notifyChange on that URI from the write methods
		// reaches it; any exception in this block is swallowed and whatever cursor was assigned,
		// possibly null, is returned.
		if (getContext()!=null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch(Exception e) {
		}

		return cursor;
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public int update(@NotNull Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

		// Returns 0, not -1 as delete does, when the database is closed or the update throws; the
		// update runs directly on the calling thread.
		if(!isDatabaseOpen())
			return 0;

		final int[] returnValue = {0};

			try {
				String table = tableNames[uriMatcher.match(uri)];

				returnValue[0] = getDatabaseHelper().getWritableDatabase().update(table, values, selection, selectionArgs);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		// Both notification paths need at least one changed row; in deferred mode the URI is
		// queued once in changedUris.
		if(returnValue[0] > 0 && !deferChangeNotifications) {
			if (getContext() != null)
				getContext().getContentResolver().notifyChange(uri, null);
		} else if(returnValue[0] > 0) {
			if(changedUris != null && !changedUris.contains(uri))
				changedUris.add(uri);
		}

		return returnValue[0];
	}

}
