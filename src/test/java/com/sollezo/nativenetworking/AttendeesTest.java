package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sollezo.R;

import org.junit.Test;

import java.util.List;

/** Other attendees from the server: the list (searchable) and a detail view that refreshes from the server. */
public class AttendeesTest extends NetworkingTest {

    @Test
    public void listIsSearchableTheDetailShowsTheServersNewestDetailsAndAnOptedOutAttendeeIsGone() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        JsonObject fay = signUpElsewhere("fay@example.org", "Fay", "Moss");
        openAttendeesSignedUp("eve@example.org");
        assertTrue(host.visibleTexts().containsAll(List.of("Dan Berg", "Fay Moss")));
        assertTrue(host.tapMenuItem(R.id.search_icon));
        host.run(300);
        host.type("Moss");
        assertTrue(host.waitUntil(() -> host.visibleTexts().contains("Fay Moss") && !host.visibleTexts().contains("Dan Berg"), 30000));
        host.type("");
        assertTrue(host.waitFor("Dan Berg", 30000));

        call("PUT", "attendees/" + uuid(dan), dan, "{\"company\":\"Acme Tools\",\"position\":\"Buyer\"}");
        assertTrue(host.tap("Dan Berg"));
        assertTrue(host.waitFor("Acme Tools", 30000));

        // Fay opts out after the list was synced: her detail view is gone (404), and so is she from the list.
        call("PUT", "attendees/" + uuid(fay), fay, "{\"opted_out\":true}");
        openAttendees();
        assertTrue(host.tap("Fay Moss"));
        assertTrue(host.waitUntil(() -> host.visibleTexts().contains("Eve Lee") && !host.visibleTexts().contains("Fay Moss"), 30000));
    }
}
