/*
 * Checks that the news feed from the backend that AppHost starts ends up in the app's EVENT_NEWS
 * table and on the news list. The backend starts before each test, but the app launches inside
 * each test, so the second test can rewrite the served feed file before the launch reads it.
 * storedTitle polls the database for the item with one fixed link, giving the timer time to run.
 */
package com.sollezo.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sollezo.backend.Backend;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The event's news feed, served by the stand-in backend from its feed file, read by MainActivity's timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class NewsFeedTest {

    private final AppHost host = new AppHost();
    private Backend backend;

    @Before
    public void startBackendAndApp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theTimerStoresTheFeedsNewsItemsAndTheNewsListShowsThem() throws Exception {
        host.launchEvent("Fair Expo 2038");
        assertEquals("Hall 2 opens early", storedTitle());
        // Opens the news list by meglink; the title must then appear on screen within 30000 ms.
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://event_news/collection"));
        assertTrue(host.waitFor("Hall 2 opens early", 30000));
    }

    @Test
    public void anItemWithAGroupOfMediaElementsIsStoredWithTheOthers() throws Exception {
        // The feed file the backend serves for the event; it is changed in place.
        File feed = new File("target/backend/events/fairexpo/news.rss");
        String rss = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // String.replace changes every item where a description line is followed directly by
        // pubDate, inserting a media group with one image between them.
        Files.write(feed.toPath(), rss.replace("</description>\n      <pubDate>", "</description>\n"
                + "      <media:group><media:content url=\"https://example.org/hall2.jpg\" type=\"image/jpeg\"/></media:group>\n"
                + "      <pubDate>").getBytes(StandardCharsets.UTF_8));
        host.launchEvent("Fair Expo 2038");
        // The same item must still be stored with the media group present.
        assertEquals("Hall 2 opens early", storedTitle());
    }

    /** Title of the feed's item stored by the timer, after waiting for it up to 10 s; null when it is not stored. */
    private String storedTitle() throws Exception {
        String title = null;
        // Up to 100 rounds of 100 ms, 10 s in all. The host runs before each query so the timer
        // can fire.
        for (int i = 0; i < 100 && title == null; i++) {
            host.run(100);
            try (Cursor cursor = host.current().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS),
                    new String[]{EntityColumns.TITLE}, EntityColumns.LINK + " = ?", new String[]{"https://example.org/fairexpo/news/4"}, null)) {
                // A null cursor or an empty result leaves title null, so the loop tries again.
                title = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        return title;
    }
}
