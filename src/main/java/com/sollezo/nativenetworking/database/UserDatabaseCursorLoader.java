/*
 * Runs a subclass's query on a background thread and hands the cursor to the loader framework,
 * reloading whenever UserDatabaseHelper signals a notification URI built from one of the keys
 * given to the constructor. The class owns the cursor it holds: a replaced cursor is closed after
 * the new one is delivered, and cancelled or post-reset results are closed at once. Observers are
 * registered on the first start and removed only on reset.
 */
package com.sollezo.nativenetworking.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sollezo.user_database.UserDatabaseHelper;

/**
 * Loads a cursor over the user database in the background and loads again when
 * UserDatabaseHelper notifies one of the given observer keys.
 */
public abstract class UserDatabaseCursorLoader extends AsyncTaskLoader<Cursor> {

    private final String[] observerKeys;
    /**
     * The main-looper Handler makes onChange run on the main thread; onContentChanged reloads at
     * once while started and otherwise records the change for takeContentChanged.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private boolean observing;
    private Cursor cursor;

    protected UserDatabaseCursorLoader(Context context, String... observerKeys) {
        super(context);
        this.observerKeys = observerKeys;
    }

    protected abstract Cursor query();

    @Override
    public Cursor loadInBackground() {
        Cursor result = query();
        if (result != null) {
            // getCount makes the cursor run its query here, on the background thread, so the first
            // read on the main thread does not run it there.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The new cursor is delivered before the old one is closed, so a consumer never holds a
        // closed cursor; delivering the same cursor again leaves it open.
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // The observing flag keeps repeated start and stop cycles from registering the observer
        // more than once.
        if (!observing) {
            UserDatabaseHelper helper = UserDatabaseHelper.getInstance(getContext());
            for (String key : observerKeys) {
                getContext().getContentResolver().registerContentObserver(helper.getNotificationUri(key), false, observer);
            }
            observing = true;
        }
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when a change arrived while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // Results of a cancelled load never reach a consumer, so they are closed here.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        observing = false;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
