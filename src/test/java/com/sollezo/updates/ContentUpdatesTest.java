/*
 * Exercises event content updates against the backend that AppHost starts, watching for results as
 * UPDATE_CONTENT broadcasts on EventBus. Setup waits until the launch's own update has installed
 * android_data version 2 and only then registers for broadcasts, so each test begins from that
 * installed package. Tests force a new update in three ways: by resetting the data package
 * version, by rewriting the served archive under target/backend, or through a local socket that
 * drops the download. The update helper clears the recorded broadcasts, starts a check and waits
 * for its result message.
 */
package com.sollezo.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.NetworkCapabilities;

import com.sollezo.backend.Backend;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.retrofit.NetworkingCall;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Event content updates from the stand-in backend, which holds android_general and android_data
 * one version newer than the bundled sample. One app start per test class: the app's static state
 * (the event's running package updates) outlives a start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class ContentUpdatesTest {

    private final AppHost host = new AppHost();
    private final List<BroadcastEvent> broadcasts = new ArrayList<>();
    private Backend backend;
    /**
     * The current event after launch. The tests read and change its configurations directly.
     */
    private Event event;

    @Subscribe
    public void onBroadcast(BroadcastEvent broadcast) {
        broadcasts.add(broadcast);
    }

    @Before
    public void startBackendAndApp() throws Exception {
        backend = AppHost.startBackend();
        host.launchEvent("Fair Expo 2038");
        event = EventsManager.getInstance().getCurrentEvent();
        // until the update of the start is in place
        host.waitUntil(() -> event.getConfiguration("android_data").getPackageVersion() >= 2, 30000);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopBackend() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Test
    public void startInstallsTheNewerDataPackageUpdatesKeepStoredNewsAndAFailedOneThePreviousPackage() throws Exception {
        assertEquals(2, event.getConfiguration("android_data").getPackageVersion());
        assertTrue(DatabaseUtils.isDatabaseReadable(host.current()));
        // No downloaded package may still be waiting to be installed once the start's update has
        // ended.
        assertFalse(DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled());

        ContentValues news = new ContentValues();
        news.put(EntityColumns.UUID, "news-1");
        news.put(EntityColumns.TITLE, "Hall 3 opens early");
        // A news row written locally and absent from the served package, to see whether it
        // survives a reinstall.
        host.current().getContentResolver().insert(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), news);
        // Sets the data package version to 0, as the cellular test's check after Later shows, so
        // the next check treats the served version 2 as new.
        DatabaseUtils.resetDataPackageVersion();
        update("BROADCAST_PARAM_EVENT_UPDATE_FINISHED");
        assertEquals(2, event.getConfiguration("android_data").getPackageVersion());
        // The local news row is still there after the same package was installed again.
        assertEquals(1, newsCount());

        // A broken archive, then a database that cannot be read, leave the installed package.
        File served = new File("target/backend/android_events_content/" + event.getIdentifier() + "/android_data.tar.gz");
        // The working archive is kept in memory and written back in finally, so later tests find
        // it unchanged.
        byte[] good = Files.readAllBytes(served.toPath());
        try {
            // Plain text under the archive's name cannot be unpacked, so this update ends in
            // error.
            Files.write(served.toPath(), "not an archive".getBytes());
            DatabaseUtils.resetDataPackageVersion();
            // android_general updates beside it and ends last: the update still fails as a whole
            event.getConfiguration("android_general").setPackageVersion(1);
            update("BROADCAST_PARAM_EVENT_UPDATE_ERROR");
            // The installed database is still readable after the failed update.
            assertTrue(DatabaseUtils.isDatabaseReadable(host.current()));

            File bad = Files.createTempDirectory("data").toFile();
            new File(bad, "android_data").mkdir();
            Files.writeString(new File(bad, "android_data/content.sqlite").toPath(), "not a database");
            // Packs an android_data folder whose content.sqlite is plain text, using the system
            // tar. waitFor blocks until the archive is written.
            new ProcessBuilder("tar", "-czf", served.getAbsolutePath(), "-C", bad.getPath(), "android_data").start().waitFor();
            // This archive unpacks, so the update reports finished, but the checks below require
            // the readable database and the local news row to remain.
            update("BROADCAST_PARAM_EVENT_UPDATE_FINISHED");
            assertTrue(DatabaseUtils.isDatabaseReadable(host.current()));
            assertFalse(DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled());
            assertEquals(1, newsCount());
        } finally {
            Files.write(served.toPath(), good);
        }
    }

    @Test
    public void theHomeScreenShowsTheUpdatedDataPackage() throws Exception {
        assertTrue(host.visibleTexts().contains("Keynote speaker announced"));
        File served = new File("target/backend/android_events_content/" + event.getIdentifier() + "/android_data.tar.gz");
        File unpacked = Files.createTempDirectory("data").toFile();
        // One shell run unpacks the served archive into the temporary folder ($0 is the archive,
        // $1 the folder), changes the title of row fx-news-3 with the sqlite3 tool and packs the
        // folder back over the archive. Each step runs only if the one before it succeeded, and
        // output goes to the test's console.
        new ProcessBuilder("sh", "-c", "tar -xzf \"$0\" -C \"$1\" && sqlite3 \"$1/android_data/content.sqlite\" "
                + "\"UPDATE EVENT_NEWS SET title = 'Keynote moved to hall 1' WHERE uuid = 'fx-news-3'\" && tar -czf \"$0\" -C \"$1\" android_data",
                served.getAbsolutePath(), unpacked.getPath()).inheritIO().start().waitFor();
        DatabaseUtils.resetDataPackageVersion();
        update("BROADCAST_PARAM_EVENT_UPDATE_FINISHED");
        // The home screen must show the changed title within 30000 ms, with no navigation by the
        // test.
        assertTrue(host.waitFor("Keynote moved to hall 1", 30000));
    }

    @Test
    public void offWifiALargeUpdateAsksFirstAndDownloadsOnlyWhenTheUserSaysYes() throws Exception {
        // Switches the host's network to a cellular transport, so the download is not on Wi-Fi.
        host.connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        // the event warns about every package of a byte or more
        event.getConfiguration("android_general").getValues().put("package_size_warning_limit", 1);
        // Version 0 makes the served package an update again.
        DatabaseUtils.resetDataPackageVersion();
        NetworkingCall.eventContentUpdate(event, true);
        assertTrue(host.waitFor("Content update", 30000));
        // Later declines, so nothing is downloaded and the version stays 0.
        assertTrue(host.tap("Later"));
        host.run(2000);
        assertEquals(0, event.getConfiguration("android_data").getPackageVersion());

        // A second check shows the dialog again even though Later was chosen before.
        NetworkingCall.eventContentUpdate(event, true);
        assertTrue(host.waitFor("Content update", 30000));
        assertTrue(host.tap("Yes"));
        // Yes lets the download run. The test waits up to 30000 ms for version 2.
        host.waitUntil(() -> event.getConfiguration("android_data").getPackageVersion() >= 2, 30000);
        assertEquals(2, event.getConfiguration("android_data").getPackageVersion());
    }

    @Test
    public void anInterruptedDownloadFailsTheUpdateAndLeavesTheInstalledPackage() throws Exception {
        File served = new File("target/backend/android_events_content/" + event.getIdentifier() + "/android_data.tar.gz");
        // Arrays.copyOf keeps the first 1000 bytes of the served archive.
        byte[] part = Arrays.copyOf(Files.readAllBytes(served.toPath()), 1000);
        // Port 0 lets the system pick a free loopback port, and the backlog of 1 admits the single
        // download connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the connection drops after the first 1000 bytes of the archive
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reads only the request line and ignores the rest of the request.
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    // The header announces the full archive length, so the client expects more
                    // than the 1000 bytes sent, and the body ends early when the socket closes.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + served.length() + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(part);
                } catch (IOException ignored) {
                    // the test fails on the missing result
                }
            }).start();
            broadcasts.clear();
            // Offers android_data version 3, newer than the installed 2, at the local socket with
            // the real archive size.
            event.downloadContentUpdates(host.current(), new JSONArray().put(new JSONObject().put("key", "android_data").put("version", 3)
                    .put("url", "http://127.0.0.1:" + server.getLocalPort() + "/android_data.tar.gz").put("package_size", served.length())), true, true);
            // The cut-off download must report the update error.
            assertEquals("BROADCAST_PARAM_EVENT_UPDATE_ERROR", awaitResult());
        }
        // Lets the app finish its handling of the error before the checks.
        host.run(500);
        // Version 2 and a readable database remain after the failed download.
        assertEquals(2, event.getConfiguration("android_data").getPackageVersion());
        assertTrue(DatabaseUtils.isDatabaseReadable(host.current()));
    }

    /**
     * Clears the broadcasts first so only this run's result counts, starts a check and requires
     * expected as the result message. It then runs the host 500 ms more before the caller's
     * checks.
     */
    private void update(String expected) throws Exception {
        broadcasts.clear();
        NetworkingCall.eventContentUpdate(event, true);
        assertEquals(expected, awaitResult());
        host.run(500);
    }

    private int newsCount() {
        try (Cursor cursor = host.current().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS),
                null, EntityColumns.UUID + " = ?", new String[]{"news-1"}, null)) {
            // A null cursor counts as no rows.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * The message of the first UPDATE_CONTENT broadcast that carries a result (the list of
     * updates travels in one without a message).
     */
    private Object awaitResult() throws InterruptedException {
        // Polls up to 100 times, running the host 100 ms between scans, 10 s in all.
        for (int i = 0; i < 100; i++) {
            for (BroadcastEvent broadcast : broadcasts) {
                if (broadcast.getBroadcastEventAction() == BroadcastEventAction.UPDATE_CONTENT && broadcast.getMessage() != null) {
                    return broadcast.getMessage();
                }
            }
            host.run(100);
        }
        // The failure message lists the event's running package updates and every recorded
        // broadcast with its message.
        throw new AssertionError("no update result " + event.packageUpdateInfos.keySet() + " " + broadcasts.stream().map(b -> b.getBroadcastEventAction() + ":" + b.getMessage()).collect(java.util.stream.Collectors.toList()));
    }
}
