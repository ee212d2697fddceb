package com.sollezo.scan.detail;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.ScansQueries;

/**
 * Loads the row of one scan from the user database for its detail view. A scan uuid not stored
 * yet comes straight from the scanner: it is stored first, with the current time as its scan
 * time, so the scan is kept even before its details arrive from the server.
 */
public class ScanDetailsLoader extends AsyncTaskLoader<Cursor> {

    public final String uuid;
    public Cursor cursor;

    public ScanDetailsLoader(Context context, String uuid) {
        super(context);
        this.uuid = uuid;
    }

    @Override
    public Cursor loadInBackground() {
        ScansManager.getInstance(getContext()).addScanIfMissing(uuid);

        Cursor result = ScansQueries.getInstance(getContext()).getScanCursorFromUuid(uuid);
        // Fills the cursor window here, off the main thread.
        result.getCount();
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
        if (cursor != null) {
            deliverResult(cursor);
        }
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
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
