/*
 * Marks an exhibitor as a favourite, then opens the favourites overview and forces an event
 * content update to data package version 2. After the update the favourite must still be set,
 * still be counted in the overview, and be copied back by CopyFavoritesFromDBWorker. The backend
 * is stored in a field so @After can stop it.
 */
package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sollezo.backend.Backend;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.workers.CopyFavoritesFromDBWorker;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.retrofit.NetworkingCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Favourites stay, and the open overview shows them, when a newer data package of the event is installed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend", qualifiers = "h2000dp")
public class FavoritesDataUpdateTest {

    private final AppHost host = new AppHost();
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aDataPackageUpdateKeepsTheFavourites() throws Exception {
        backend = AppHost.startBackend();
        host.launchEvent("Fair Expo 2038");
        Event event = EventsManager.getInstance().getCurrentEvent();
        open("meglink://events/fairexpo/booth/collection");
        assertTrue(host.tap("Acme Tools"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(host.tap("Add to my plan"));

        open("meglink://events/fairexpo/favorites_and_notes");
        assertTrue(host.waitFor("Exhibitors", 30000));
        // Resetting the stored package version before calling eventContentUpdate with true lets
        // the update install the package; it then has to report version 2.
        DatabaseUtils.resetDataPackageVersion();
        NetworkingCall.eventContentUpdate(event, true);
        // The wait's result is not checked here; the next assertion pins the version at exactly 2.
        host.waitUntil(() -> event.getConfiguration("android_data").getPackageVersion() >= 2, 30000);
        assertEquals(2, event.getConfiguration("android_data").getPackageVersion());
        host.run(2000);
        assertTrue(host.visibleTexts().contains("Exhibitors") && host.visibleTexts().contains("1"));
        assertTrue(FavoritesManager.getInstance(host.current()).isFavorited("fx-booth-1"));
        // The update's CopyFavoritesFromDBWorker ran and read them again.
        List<WorkInfo> copies = WorkManager.getInstance(host.current()).getWorkInfosByTag(CopyFavoritesFromDBWorker.class.getName()).get();
        assertFalse(copies.isEmpty());
        // The list was just checked to be non-empty, so at least one copy ran and every copy
        // succeeded.
        assertTrue(copies.stream().allMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
    }

    private void open(String link) throws InterruptedException {
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1000);
    }
}
