package com.sollezo.main.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.main.MainActivity;
import com.sollezo.map.MapUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Downloads the map floor files of the current event that are not on the device yet, so the maps
 * open without waiting. A floor is a LOCATION row shown as a map with a floor number; its ROW_TOP
 * is the address the floor file (MapUtils.getMapFilePath) is fetched from, and the file is saved in
 * the event's assets folder.
 */
public class DownloadMapAssetsTask extends AsyncTask<Void, Void, Integer> {

    public final WeakReference<MainActivity> activityReference;

    public DownloadMapAssetsTask(MainActivity activity) {
        activityReference = new WeakReference<>(activity);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        MainActivity activity = activityReference.get();
        if (activity == null || DatabaseUtils.getDatabasePath() == null) {
            return 0;
        }
        int downloaded = 0;
        try (Cursor cursor = activity.getContentResolver().query(DatabaseUtils.getContentUri("LOCATION"), null,
                EntityColumns.MAPFLOOR + " IS NOT NULL AND " + EntityColumns.DISPLAY_AS_MAP + " = 1", null, EntityColumns.MAPFLOOR)) {
            if (cursor == null) {
                return 0;
            }
            while (cursor.moveToNext() && !isCancelled()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, values);
                String mapFile = MapUtils.getMapFilePath(activity, values);
                String baseUrl = values.getAsString(EntityColumns.ROW_TOP);
                if (TextUtils.isEmpty(mapFile) || TextUtils.isEmpty(baseUrl)
                        || !(baseUrl.startsWith("http://") || baseUrl.startsWith("https://"))) {
                    continue;
                }
                File localFile = DocumentUtils.getLocalFile(mapFile);
                if (localFile.exists() && localFile.length() > 0) {
                    continue;
                }
                localFile.getParentFile().mkdirs();
                String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + (mapFile.startsWith("/") ? mapFile.substring(1) : mapFile);
                if (FileUtils.downloadToFile(activity, url, localFile)) {
                    downloaded++;
                }
            }
        } catch (RuntimeException e) {
            OnScreenLogging.logOnScreen("Map assets download failed: " + e.getMessage());
        }
        return downloaded;
    }

    @Override
    protected void onPostExecute(Integer downloaded) {
        OnScreenLogging.logOnScreen("Map assets downloaded: " + downloaded);
    }
}
