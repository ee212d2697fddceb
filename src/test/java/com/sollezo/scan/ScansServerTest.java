package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.backend.Backend;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.host.AppHost;
import com.sollezo.scan.database.ScansQueries;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import unnamed.ApiClientProvider;

/**
 * Scans against the stand-in backend (stubs/com/sollezo/backend): a badge's details and the sync of categories and
 * deletions. A tall screen, so that a scan's detail view shows all its sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend", qualifiers = "h2000dp")
public class ScansServerTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0, new File("."));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aScannedBadgeGetsItsDetailsFromTheServerOnce() throws Exception {
        String ben = ScansTestSupport.signUp(backend, "ben@example.org", "Ben", "Badge");
        String badge = new JSONObject(ScansTestSupport.http("GET", backend.url("networking/me"), ben, null)).getString("uuid");
        ScansTestSupport.storeLogin(backend, "mia@example.org");
        AppHost host = ScansTestSupport.openEventAsStored();
        ScansTestSupport.openScans(host);

        ScansTestSupport.scanBadge(host, badge);
        assertTrue(host.waitFor("Ben Badge", 30000));
        assertTrue(host.visibleTexts().contains("ben@example.org"));

        // The answer reloads the view once; the reload asks with the ETag, is answered 304 and ends there.
        long asked = backend.requests.stream().filter(r -> r.contains("/scans/" + badge)).count();
        host.run(3000);
        assertEquals(asked, backend.requests.stream().filter(r -> r.contains("/scans/" + badge)).count());
    }

    @Test
    public void categoriesAndDeletionsGoToTheServerAndComeBackMerged() throws Exception {
        String token = ScansTestSupport.storeLogin(backend, "mia@example.org");
        AppHost host = ScansTestSupport.openEventAsStored();
        ScansTestSupport.storeScans(host.current());
        ScansQueries queries = ScansQueries.getInstance(host.current());
        ScansManager scans = ScansManager.getInstance(host.current());

        // Once the start's own sync has ended (on a loaded machine it can outlast the event's opening), so that the
        // changes below are uploaded by a sync of their own.
        assertTrue(host.waitUntil(() -> !SyncManager.getInstance(host.current()).isSyncRunning(), 30000));
        // As the multi-select's "set category" and "delete" do.
        scans.updateScansCategory(List.of(queries.getScanFromUuid("b")), "competitor");
        scans.deleteScans(List.of(queries.getScanFromUuid("c")));
        host.run(3000);
        String favorites = backend.url("networking/events/" + EventsManager.getInstance().getCurrentEvent().getUuid() + "/favorites");
        JSONObject server = new JSONObject(ScansTestSupport.http("GET", favorites, token, null));
        assertEquals("competitor", server.getJSONObject("categories").getJSONObject("b").getString("value"));
        assertTrue(server.getJSONObject("deletions").getJSONObject("c").getBoolean("deleted"));
        assertFalse(scans.isScansCategoryModified() || scans.isScansDeletionModified());

        // Another device of the attendee later makes Baker a client and deletes Adams.
        long later = System.currentTimeMillis() / 1000 + 60;
        server.getJSONObject("categories").put("b", new JSONObject().put("timestamp", later).put("value", "client"));
        server.getJSONObject("deletions").put("a", new JSONObject().put("timestamp", later).put("deleted", true));
        ScansTestSupport.http("PUT", favorites, token, server.toString());
        scans.performSync(true);
        host.run(3000);
        assertEquals("client", queries.getScanFromUuid("b").getCategory());
        ScansTestSupport.openScans(host);
        assertEquals(List.of("Bea Baker"), ScansTestSupport.names(host));
    }

    @Test
    public void aBadgeUnknownToTheServerLeavesItsDetailViewAndStaysKept() throws Exception {
        ScansTestSupport.storeLogin(backend, "mia@example.org");
        AppHost host = ScansTestSupport.openEventAsStored();
        ScansTestSupport.openScans(host);

        ScansTestSupport.scanBadge(host, "badge-of-nobody");
        host.run(2000);
        // The server answers 404: the detail view gives way to the attendees list (only the user so far).
        assertFalse(host.visibleTexts().contains("Category"));
        assertTrue(host.visibleTexts().contains("Mia Exhibitor"));
        assertTrue(ScansQueries.getInstance(host.current()).getScanFromUuid("badge-of-nobody") != null);
    }

    @Test
    public void aChangeTheServerDidNotGetGoesUpWithTheNextSync() throws Exception {
        String token = ScansTestSupport.storeLogin(backend, "mia@example.org");
        AppHost host = ScansTestSupport.openEventAsStored();
        ScansTestSupport.storeScans(host.current());
        ScansQueries queries = ScansQueries.getInstance(host.current());
        ScansManager scans = ScansManager.getInstance(host.current());

        // The server cannot be reached: the change stays marked and no sync is left running.
        ApiClientProvider.setNetworkingBaseUrl("http://127.0.0.1:1/networking/");
        scans.updateScansCategory(List.of(queries.getScanFromUuid("b")), "competitor");
        host.run(2000);
        assertTrue(scans.isScansCategoryModified());

        ApiClientProvider.setNetworkingBaseUrl(backend.url("networking/"));
        scans.performSync(true);
        host.run(3000);
        String favorites = backend.url("networking/events/" + EventsManager.getInstance().getCurrentEvent().getUuid() + "/favorites");
        JSONObject server = new JSONObject(ScansTestSupport.http("GET", favorites, token, null));
        assertEquals("competitor", server.getJSONObject("categories").getJSONObject("b").getString("value"));
        assertFalse(scans.isScansCategoryModified());
    }
}
