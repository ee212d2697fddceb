/*
 * Runs as a background worker that takes a merged sync payload and writes it into the local
 * favorites, notes, scan categories and deletions stores. doWork reads to_sync.json from the user
 * data storage path. It falls back to the FAVORITES_SYNC_JSON event preference when the file is
 * missing, unreadable or empty, then parses the text into a JSONObject. A non-empty object goes to
 * applySyncData, which applies each section in a fixed order and then records the last sync time
 * and device. The boolean outcome picks either the success handler or a failed-sync broadcast, and
 * it also becomes the worker's result.
 */
package com.sollezo.favorites.workers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.retrofit.NetworkingCallUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MergeFavoritesWorker extends Worker
{

    /**
     * Context kept from construction, used by doWork for the preference fallback, the manager
     * singletons and the success or failure notifications.
     */
    public Context context;




    public MergeFavoritesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);

        this.context = context;
    }

    /**
     * Returns true only when the payload has a favorites section and every later section that is
     * present also reports success. Without favorites nothing else runs and the result is false. A
     * null payload, or any exception such as a section that is not a JSON object, also gives
     * false.
     */
    public final boolean applySyncData(Context context, JSONObject mergedJson)
    {
        boolean isMerged = false;

        if(mergedJson != null)
        {
            try
            {
                // Favorites

                if (mergedJson.has(SyncManager.FAVORITES_KEY_PARAMETER))
                {
                    JSONObject favoritesJSON = mergedJson.getJSONObject(SyncManager.FAVORITES_KEY_PARAMETER);

                    // This result gates every later section, so notes, categories, deletions and
                    // the sync stamp all depend on favorites succeeding first.
                    isMerged = FavoritesManager.getInstance(context).updateFavoritesAfterSync(favoritesJSON);
                }

                // Notes

                if (isMerged && mergedJson.has(SyncManager.NOTES_KEY_PARAMETER))
                {
                    JSONObject notesJSON = mergedJson.getJSONObject(SyncManager.NOTES_KEY_PARAMETER);

                    isMerged = NotesManager.getInstance(context).updateNotesAfterSync(notesJSON);
                }

                // Scans categories

                // UPDATE LOCAL SCANS CATEGORIES
                if (isMerged && mergedJson.has(SyncManager.CATEGORIES_KEY_PARAMETER))
                {
                    JSONObject categoriesJSON = mergedJson.getJSONObject(SyncManager.CATEGORIES_KEY_PARAMETER);

                    isMerged = ScansManager.getInstance(context).updateCategoriesAfterSync(categoriesJSON);
                }

                // UPDATE LOCAL DELETED ITEMS
                if(isMerged && mergedJson.has(SyncManager.DELETION_KEY_PARAMETER))
                {
                    JSONObject deletionJSON = mergedJson.getJSONObject(SyncManager.DELETION_KEY_PARAMETER);

                    isMerged = ScansManager.getInstance(context).updateDeletionsAfterSync(deletionJSON);
                }

                // SAVE TIME AND DEVICE OF LAST SYNC

                if(isMerged)
                {
                    // Local fallback device name, brand and model joined with no separator, used
                    // only when the payload carries no device entry.
                    final String device = Build.BRAND + Build.MODEL;

                    final long currentTime = System.currentTimeMillis();

                    // Defaults to now when the payload has no last-sync value.
                    long lastSync = currentTime;

                    if(mergedJson.has(SyncManager.LAST_SYNC_KEY_PARAMETER))
                    {
                        lastSync = mergedJson.getLong(SyncManager.LAST_SYNC_KEY_PARAMETER);
                    }

                    // The stamp is written only after all present sections succeeded, so a failed
                    // merge leaves the previous timestamp in place.
                    SyncManager.getInstance(context).setLastSyncTimestamp(lastSync);

                    String syncDevice = device;

                    if(mergedJson.has(SyncManager.DEVICE_KEY_PARAMETER))
                    {
                        syncDevice = mergedJson.getString(SyncManager.DEVICE_KEY_PARAMETER);
                    }

                    SyncManager.getInstance(context).setSyncDevice(syncDevice);
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();

                // Sections already written before the exception are not rolled back; only the
                // reported result turns false.
                isMerged = false;
            }
        }

        return isMerged;
    }


    @NotNull
    @Override
    public ListenableWorker.Result doWork()
    {
        Data data = getInputData();

        final Map<String, Object> dataMap = data.getKeyValueMap();

        final String storagePath = StorageUtils.getInstance().getUserDataStoragePath();

        // Fixed file name inside the user data directory; a file here takes priority over the
        // preference copy.
        final File filePath = new File(storagePath, "to_sync.json");

        boolean fileExists = filePath.exists();

        String mergedValue = null;

        if(fileExists)
        {
            try
            {
                String jsonString = null;

                // Reads with the platform default charset; the streams are closed only when
                // reading finishes without an exception.
                FileInputStream fileInputStream = new FileInputStream(filePath);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                {
                    // Line breaks are restored as newlines, which JSON parsing tolerates as
                    // whitespace.
                    stringBuilder.append(line).append("\n");
                }

                bufferedReader.close();
                fileInputStream.close();

                jsonString = stringBuilder.toString();

                mergedValue = jsonString;
            }
            catch (Exception e)
            {
                e.printStackTrace();

                final String mergedString = EventsManager.getEventSharedPreferences(this.context).getString("FAVORITES_SYNC_JSON", null);

                mergedValue = mergedString;
            }
        }

        // Also covers the case where the file never existed, so the preference copy is tried
        // whenever no file text was obtained.
        if(mergedValue == null || mergedValue.isEmpty())
        {
            final String mergedString = EventsManager.getEventSharedPreferences(this.context).getString("FAVORITES_SYNC_JSON", null);

            mergedValue = mergedString;
        }

        JSONObject mergedJSON = null;

        try
        {
            // If both sources are null, requireNonNull throws and an empty string fails parsing;
            // either way the exception is caught and mergedJSON stays null.
            mergedJSON = new JSONObject(Objects.requireNonNull(mergedValue));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Precondition: the input Data must hold a boolean under triggered_by_user, since the cast
        // unboxes it directly.
        final boolean isApiCall = (boolean)dataMap.get("triggered_by_user");

        // Nothing to merge counts as a successful sync
        boolean mergedSuccessful = true;

        // A null or empty object such as {} skips merging and keeps mergedSuccessful true, per the
        // note above.
        if(mergedJSON != null && mergedJSON.length() > 0)
        {
            // Write Data

            mergedSuccessful = applySyncData(this.context, mergedJSON);
        }

        if(mergedSuccessful)
        {
            NetworkingCallUtils.handleSuccessSyncFavorites(this.context, isApiCall);
        }
        else
        {
            SyncManager.getInstance(this.context).sendBroadcastSyncFailed(true, isApiCall);
        }

        // A failed merge reports failure rather than retry, so WorkManager does not rerun this
        // request.
        return mergedSuccessful ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }
}
