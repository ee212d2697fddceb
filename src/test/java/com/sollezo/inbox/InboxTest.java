/*
 * Two tests drive the app's inbox through AppHost and read its unread count as the badge text
 * MenuManager gives for the inbox link. The first feeds two pushes into the opened event, then
 * opens one message, follows its link and deletes the other, checking after each step that the
 * badge falls from "2" to "1" to no text. The second takes its messages from a local Backend with
 * a stored login instead of from pushes. It checks that opening a message fetches its details, and
 * that a later sync sends the read state back as a PUT.
 */
package com.sollezo.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.menu.MenuManager;
import com.sollezo.scan.ScansTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void theInboxListsUnreadMessagesOpensTheirLinksAndDeletesThem() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        // Only this push carries a "uri"; that link is what the message screen's "View" follows to
        // the sessions list further down.
        host.push(Map.of("uuid", "push-1", "title", "Doors", "message", "Doors open at nine", "uri", "meglink://session/collection"));
        host.push(Map.of("uuid", "push-2", "title", "Shuttle", "message", "Shuttles every ten minutes"));
        host.run(1000);
        Meglink inbox = new Meglink("meglink://inbox");
        // Both pushes are unread, so the badge counts 2.
        assertEquals("2", MenuManager.getInstance(host.current()).getBadgeTextForMeglink(inbox, null));

        FragmentLauncher.handleMeglink(host.current(), inbox);
        assertTrue(host.waitFor("Doors open at nine", 30000));
        assertTrue(host.tap("Doors"));
        host.run(1000);
        assertEquals("Message", host.current().getTitle().toString());
        // Opening "Doors" marked it read, leaving only "Shuttle" unread.
        assertEquals("1", MenuManager.getInstance(host.current()).getBadgeTextForMeglink(inbox, null));
        assertTrue(host.tap("View"));
        host.run(1500);
        assertEquals("Sessions", host.current().getTitle().toString());

        FragmentLauncher.handleMeglink(host.current(), inbox);
        host.run(1000);
        // In edit mode, tapping a row selects it and "Delete" removes it, so the unread "Shuttle"
        // goes away.
        assertTrue(host.tap("Edit"));
        host.run(500);
        assertTrue(host.tap("Shuttle"));
        assertTrue(host.tap("Delete"));
        host.run(500);
        assertFalse(host.visibleTexts().contains("Shuttle"));
        // With no unread message left the badge has no text at all (null), not "0".
        assertEquals(null, MenuManager.getInstance(host.current()).getBadgeTextForMeglink(inbox, null));
    }

    @Test
    @Config(instrumentedPackages = "com.sollezo.backend")
    public void theInboxIsSyncedFromTheServerWithEtagsAndSendsBackTheReadState() throws Exception {
        Backend backend = new Backend(0, new File("."));
        // The finally block stops the backend even when an assertion fails.
        try {
            // The stored login lets the start-up sync ask the server for this user's inbox.
            ScansTestSupport.storeLogin(backend, "mia@example.org");
            AppHost host = new AppHost();
            host.launchEvent("Fair Expo 2038");
            host.run(2000);
            Meglink inbox = new Meglink("meglink://inbox");
            // The server's inbox holds one unread message.
            assertEquals("1", MenuManager.getInstance(host.current()).getBadgeTextForMeglink(inbox, null));
            FragmentLauncher.handleMeglink(host.current(), inbox);
            host.run(1000);
            assertTrue(host.tap("Welcome to Fair Expo 2038"));
            host.run(1000);
            assertEquals(null, MenuManager.getInstance(host.current()).getBadgeTextForMeglink(inbox, null));
            // Its details, fetched on opening.
            assertTrue(host.visibleTexts().contains("Find your way with the floor maps and plan your meetings in the app."));

            // Back in the app, the next sync sends the ETag; nothing new (304), so the read state goes up.
            host.home();
            // Leaving the app and bringing it back starts the next sync, which the 2000 ms run
            // lets finish.
            host.front();
            host.run(2000);
            // backend.requests holds one recorded text per request; the match needs both the PUT
            // line and a read flag set to true in it.
            assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("PUT /networking/push_messages ") && r.contains("\"read\":true")));
        } finally {
            backend.stop();
        }
    }
}
