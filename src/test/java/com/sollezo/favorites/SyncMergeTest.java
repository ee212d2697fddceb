/*
 * Runs the favorites merge worker directly on a to_sync.json file written into the user data
 * directory, then reads back through the favorites, notes and sync managers what it applied. Each
 * test starts with the manager singletons cleared, so the managers and their database are rebuilt
 * for that test's process.
 */
package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.favorites.workers.MergeFavoritesWorker;
import com.sollezo.scan.ScansManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/** The merge of the sync server's answer (to_sync.json), as NetworkingCall.syncFavoritesDownload hands it on. */
@RunWith(RobolectricTestRunner.class)
public class SyncMergeTest {

    private Context context;

    @Before
    public void freshProcess() {
        context = RuntimeEnvironment.getApplication();
        // The tests share one class loader: no manager of an earlier test's process (and its database) is reused.
        FavoritesManager.instance = null;
        NotesManager.instance = null;
        SyncManager.instance = null;
        ScansManager.instance = null;
        UserDatabaseHelper.instance = null;
    }

    /**
     * Writes the answer as UTF-8 to to_sync.json under the user data path, then runs the worker
     * once on the calling thread and returns its result; a null answer writes no file.
     */
    private ListenableWorker.Result merge(String json) throws Exception {
        if (json != null) {
            File file = new File(StorageUtils.getInstance().getUserDataStoragePath(), "to_sync.json");
            // Creates the user data directory when the fresh storage lacks it, since Files.write
            // fails on a missing parent.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        Data input = new Data.Builder().putBoolean("triggered_by_user", false).build();
        // Runnable::run as the task executor runs any task handed to it on the calling thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new MergeFavoritesWorker(context, parameters).doWork();
    }

    @Test
    public void serverStateReplacesOlderLocalStateAndNewerLocalChangesStay() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance(context);
        NotesManager notes = NotesManager.getInstance(context);
        // Local changes at 3000_000 and 1000_000: the expected results only hold if the server's
        // timestamp 2000 ranks between them, so newer-here keeps its local value and older-here
        // takes the server's false.
        favorites.setFavorite(DatabaseEntityAliases.BOOTH, "newer-here", true, 3000_000L, true);
        favorites.setFavorite(DatabaseEntityAliases.BOOTH, "older-here", true, 1000_000L, true);
        // A local note that the server's entry with an empty value is expected to remove.
        notes.addNote(DatabaseEntityAliases.BOOTH, "noted", null, "local text", 1000_000L, false);

        // The answer sets favorites and notes by id, each with timestamp, value and type, plus the
        // last sync time and the device name that the sync manager then reports.
        ListenableWorker.Result result = merge("{\"favorites\": {"
                + "\"newer-here\": {\"timestamp\": 2000, \"value\": false, \"type\": \"booth\"},"
                + "\"older-here\": {\"timestamp\": 2000, \"value\": false, \"type\": \"booth\"},"
                + "\"from-server\": {\"timestamp\": 2000, \"value\": true, \"type\": \"product\"}},"
                + "\"notes\": {\"noted\": {\"timestamp\": 2000, \"value\": \"\", \"type\": \"booth\"},"
                + "\"server-note\": {\"timestamp\": 2000, \"value\": \"from the server\", \"type\": \"session\"}},"
                + "\"last_sync\": 1800000000000, \"device\": \"Tablet\"}");

        assertEquals(ListenableWorker.Result.success(), result);
        assertTrue(favorites.isFavorited("newer-here"));
        assertFalse(favorites.isFavorited("older-here"));
        assertEquals(1, favorites.getFavoritesCount(DatabaseEntityAliases.PRODUCT));
        // An empty note value from the server leaves no note for noted.
        assertNull(notes.getNote("noted"));
        assertEquals("from the server", notes.getNote("server-note").getBody());
        assertEquals(1, notes.getNotesCount(DatabaseEntityAliases.SESSION));
        assertEquals(1800000000000L, SyncManager.getInstance(context).getLastSyncTimestamp());
        assertEquals("Tablet", SyncManager.getInstance(context).getSyncDevice());
    }

    @Test
    public void anAnswerWithoutFavoritesFailsAndNothingToMergeSucceeds() throws Exception {
        // With no file, the worker succeeds and records no sync time, which stays 0.
        assertEquals(ListenableWorker.Result.success(), merge(null));
        assertEquals(0L, SyncManager.getInstance(context).getLastSyncTimestamp());

        // An answer without a favorites object fails as a whole: its note is not applied and the
        // sync time is not set.
        assertEquals(ListenableWorker.Result.failure(), merge("{\"notes\": {\"a\": {\"timestamp\": 1, \"value\": \"x\", \"type\": \"booth\"}}}"));
        assertFalse(NotesManager.getInstance(context).hasNote("a"));
        assertEquals(0L, SyncManager.getInstance(context).getLastSyncTimestamp());
    }
}
