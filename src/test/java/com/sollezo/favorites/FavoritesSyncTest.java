package com.sollezo.favorites;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.nativenetworking.AccountsTest;
import com.sollezo.nativenetworking.NetworkingManager;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Sync of a logged-in attendee's favourites and notes with the stand-in backend, a server that does not answer, and the offline reminder. */
public class FavoritesSyncTest extends AccountsTest {

    private static final String OVERVIEW = "meglink://events/fairexpo/favorites_and_notes";

    @Test
    public void markedItemsGoUpTheServersComeDownMergedAndOfflineReminds() throws Exception {
        open("meglink://networking/attendees");
        signUp("ann@example.org");
        assertTrue(host.waitFor("Edit profile", 30000));
        // Ann's other device has synced Brightline Lighting with a note.
        String token = NetworkingManager.getInstance(host.current()).getSessionToken();
        long now = System.currentTimeMillis() / 1000;
        server("PUT", token, "{\"favorites\": {\"fx-booth-2\": {\"timestamp\": " + now + ", \"value\": true, \"type\": \"booth\"}},"
                + "\"notes\": {\"fx-booth-2\": {\"timestamp\": " + now + ", \"value\": \"Ask for a catalogue\", \"type\": \"booth\"}}}");

        // Marking Acme Tools syncs: the server's state comes down and is merged, the merged state goes up.
        open("meglink://events/fairexpo/booth/collection");
        assertTrue(host.tap("Acme Tools"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(host.tap("Add to my plan"));
        host.run(3000);
        open(OVERVIEW);
        assertTrue(host.waitFor("Exhibitors", 30000));
        assertTrue(host.visibleTexts().contains("2"));
        assertTrue(FavoritesManager.getInstance(host.current()).isFavorited("fx-booth-2"));
        assertTrue(NotesManager.getInstance(host.current()).hasNote("fx-booth-2"));
        // The overview's own sync runs ("Syncing..."), then the footer shows the time of the last sync.
        assertTrue(host.waitUntil(() -> host.visibleTexts().stream().anyMatch(text -> text.startsWith("Last sync: ")), 30000));
        JSONObject stored = new JSONObject(server("GET", token, null));
        assertTrue(stored.getJSONObject("favorites").getJSONObject("fx-booth-1").getBoolean("value"));
        assertTrue(stored.getJSONObject("notes").has("fx-booth-2"));
        assertTrue(stored.has("categories"));

        // A server that does not answer: a change stays marked for the next sync; the sync the user pulls for fails with a message.
        backend.stop();
        open("meglink://events/fairexpo/booth/collection");
        assertTrue(host.tap("Cobalt Safety"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(host.tap("Add to my plan"));
        host.run(2000);
        assertTrue(FavoritesManager.getInstance(host.current()).isFavoritesModified());
        open(OVERVIEW);
        assertTrue(host.waitFor("Exhibitors", 30000));
        host.run(1000);
        assertTrue(host.pullToRefresh());
        assertTrue(host.waitFor("Your favorites and notes could not be synced. Please try again later.", 30000));
        assertTrue(host.tap("OK"));

        // Offline, the overview reminds once; pulling to sync reminds again.
        host.setOnline(false);
        host.run(500);
        open(OVERVIEW);
        assertTrue(host.waitFor("Offline", 30000));
        assertTrue(host.tap("OK"));
        host.run(300);
        open(OVERVIEW);
        assertFalse(host.visibleTexts().contains("Offline"));
        assertTrue(host.pullToRefresh());
        assertTrue(host.waitFor("Offline", 30000));
    }

    /** A call to the backend's favourites of the sample event, as Ann's other device makes it; the answer's body. */
    private String server(String method, String token, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(backend.url("networking/events/fx-event/favorites")))
                .header("X-Session-Token", token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
