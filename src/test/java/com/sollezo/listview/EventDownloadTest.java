/*
 * Four tests on the events list's content updates and event downloads, each with its own Backend,
 * started before and stopped after each test. startAndAgree passes the first start's consent
 * screen. installOlderAppPackage rewrites the stored app config to version 0 with only the first
 * event, so a refresh must bring back the second event. The content host is switched through
 * ApiClientProvider.setContentBaseUrl. Some tests also watch
 * BaseActivity.performingAppContentUpdate, a static flag, to tell when the start's update has
 * ended.
 */
package com.sollezo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.backend.Backend;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import unnamed.ApiClientProvider;

/**
 * An event whose content is not on the device is downloaded from the stand-in backend when tapped in the events list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class EventDownloadTest {

    /**
     * JUnit makes a new instance for each test, so each test drives its own host.
     */
    private final AppHost host = new AppHost();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        // Runs after every test, failed or not.
        backend.stop();
    }

    @Test
    public void pullingTheListDownToRefreshListsTheEventsOfTheNewerAppPackage() throws Exception {
        startAndAgree();
        installOlderAppPackage();
        // the content host is out of reach during the start, and back when the user pulls the list
        ApiClientProvider.setContentBaseUrl("http://127.0.0.1:9/");
        host.launch(null);
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        // the start's failed update ends before the user pulls; a pull during an update starts none
        assertTrue(host.waitUntil(() -> ((BaseActivity) host.current()).canPerformAppContentUpdate(), 60000));
        // The older package does not list the second event.
        assertFalse(host.visibleTexts().contains("Tech Week 2038"));

        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        // The pull runs with the content host reachable, so the refresh can fetch the newer
        // package.
        assertTrue(host.pullToRefresh());
        assertTrue(host.waitFor("Tech Week 2038", 60000));
    }

    @Test
    public void aCheckThatEndedWhileTheAppWasLeftDoesNotBlockTheReopenedListsPull() throws Exception {
        startAndAgree();
        installOlderAppPackage();
        // a content host that holds the start's check until the user has left the app
        try (ServerSocket slowContentHost = new ServerSocket(0)) {
            ApiClientProvider.setContentBaseUrl("http://127.0.0.1:" + slowContentHost.getLocalPort() + "/");
            host.launch(null);
            assertTrue(host.waitFor("Fair Expo 2038", 30000));
            // The flag is static, so it can be read without any screen of the app.
            assertTrue(BaseActivity.performingAppContentUpdate);
            // The app is left while the request is still open; it only ends after the socket
            // closes.
            host.home();
        }
        // the check ends while no screen of the app listens
        host.waitUntil(() -> !BaseActivity.performingAppContentUpdate, 30000);

        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        host.launch(null);
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        // The reopened list must be able to start an update even though the earlier check ended
        // while the app was left.
        assertTrue(host.waitUntil(() -> ((BaseActivity) host.current()).canPerformAppContentUpdate(), 60000));
        assertTrue(host.pullToRefresh());
        assertTrue(host.waitFor("Tech Week 2038", 60000));
    }

    @Test
    public void tappingAnEventNotOnTheDeviceDownloadsItAndOpensIt() throws Exception {
        startAndAgree();
        Event event = EventsManager.getInstance().getEventFromIdentifier("techweek");
        // With its package directory gone, the event stays listed but its row shows "Tap to
        // download".
        FileUtils.deleteRecursive(event.getPackageDirectory());
        host.launch(null);
        assertTrue(host.waitFor("Tap to download", 30000));
        assertFalse(event.isContentOnDevice());

        assertTrue(host.tap("Tech Week 2038"));
        assertTrue(host.waitFor("Highlights", 30000));
        // The download opens the event's main screen directly, under the event's title.
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("Tech Week 2038", host.current().getTitle().toString());
        assertTrue(event.isContentOnDevice());
    }

    @Test
    public void anArchiveThatDoesNotExtractIsAFailedDownloadAndTheEventStaysToDownload() throws Exception {
        startAndAgree();
        Event event = EventsManager.getInstance().getEventFromIdentifier("techweek");
        // Removing the content database leaves the event to be downloaded.
        assertTrue(new File(event.getSubpackageDirectory("android_data"), "content.sqlite").delete());
        // The file the backend serves for this event is replaced with bytes that are not an
        // archive.
        Files.write(new File("target/backend/android_events_content/techweek.tar.gz").toPath(), "not an archive".getBytes());
        host.launch(null);
        assertTrue(host.waitFor("Tap to download", 30000));

        assertTrue(host.tap("Tech Week 2038"));
        // The failure shows only as a toast, so the latest toast text is polled.
        assertTrue(host.waitUntil(() -> "The event content could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()), 30000));
        host.run(2000);
        assertEquals(EventsListActivity.class, host.current().getClass());
        // After the failed extraction the status falls back to content not on device, so the row
        // offers the download again.
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, event.getContentStatus());
        assertTrue(host.visibleTexts().contains("Tap to download"));
    }

    /** The first start: the user agrees and the events list shows. */
    private void startAndAgree() throws Exception {
        host.launch(null);
        assertTrue(host.waitFor("I agree", 30000));
        host.tap("I agree");
        assertTrue(host.waitFor("Tech Week 2038", 30000));
        // Lets the start-up work end before a test changes files or links.
        host.run(3000);
    }

    /** The installed app package is an older one, which lists Fair Expo alone. */
    private static void installOlderAppPackage() throws Exception {
        File config = new File(StorageUtils.getInstance().getAppContentStoragePath(), "android_app/config.json");
        // Version 0 is written into the stored config.
        JSONObject older = new JSONObject(Files.readString(config.toPath())).put("version", 0);
        // Only the first entry of the events array is kept.
        older.getJSONObject("config").put("events", new JSONArray().put(older.getJSONObject("config").getJSONArray("events").get(0)));
        Files.writeString(config.toPath(), older.toString());
    }
}
