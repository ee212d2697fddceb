package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollezo.R;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** Other attendees from the server: the list (searchable) and a detail view that refreshes from the server. */
public class AttendeesTest extends AccountsTest {

    @Test
    public void listIsSearchableTheDetailShowsTheServersNewestDetailsAndAnOptedOutAttendeeIsGone() throws Exception {
        JsonObject dan = signUpElsewhere("dan@example.org", "Dan", "Berg");
        JsonObject fay = signUpElsewhere("fay@example.org", "Fay", "Moss");
        openAttendeesSignedUp("eve@example.org");
        assertTrue(host.visibleTexts().containsAll(List.of("Dan Berg", "Fay Moss")));
        assertTrue(host.tapMenuItem(R.id.search_icon));
        host.run(300);
        host.type("Moss");
        host.run(1000);
        assertTrue(host.visibleTexts().contains("Fay Moss"));
        assertFalse(host.visibleTexts().contains("Dan Berg"));
        host.type("");
        host.run(1000);

        call("PUT", "attendees/" + uuid(dan), dan, "{\"company\":\"Acme Tools\",\"position\":\"Buyer\"}");
        assertTrue(host.tap("Dan Berg"));
        assertTrue(host.waitFor("Acme Tools", 5000));

        // Fay opts out after the list was synced: her detail view is gone (404), and so is she from the list.
        call("PUT", "attendees/" + uuid(fay), fay, "{\"opted_out\":true}");
        openAttendees();
        assertTrue(host.tap("Fay Moss"));
        for (int i = 0; i < 50 && host.visibleTexts().contains("Fay Moss"); i++) {
            host.run(200);
        }
        assertTrue(host.visibleTexts().contains("Eve Lee"));
        assertFalse(host.visibleTexts().contains("Fay Moss"));
    }

    /** Signs up in the app, then opens the attendees from the side menu. */
    protected void openAttendeesSignedUp(String email) throws Exception {
        open("meglink://networking/attendees");
        host.type("E-mail", email);
        host.type("First name", "Eve");
        host.type("Last name", "Lee");
        host.type(PASSWORD, "secret1");
        host.toggle(AGREE);
        host.tap("Sign up", 1);
        host.run(300);
        host.tap("Agree");
        host.waitFor("Edit profile", 20000);
        openAttendees();
    }

    /** Opens the attendees from the side menu. */
    protected void openAttendees() throws Exception {
        // The user swipes the side menu open and taps its entry.
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        // the menu's entry comes after the screen's title, when that is the same
        assertTrue(host.tap("Attendees", Collections.frequency(host.visibleTexts(), "Attendees") - 1));
        host.waitFor("Eve Lee", 5000);
        host.run(1000);
    }

    /** Another attendee signs up with the server from their own phone; the answer with their session token. */
    protected JsonObject signUpElsewhere(String email, String first, String last) throws Exception {
        JsonObject session = call("POST", "auth/email/signup", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"first_name\":\""
                + first + "\",\"last_name\":\"" + last + "\"}");
        JsonObject me = call("GET", "me", session, null);
        me.add("session_token", session.get("session_token"));
        return me;
    }

    protected static String uuid(JsonObject attendee) {
        return attendee.get("uuid").getAsString();
    }

    /** A call of another attendee's phone to the networking server. */
    protected JsonObject call(String method, String path, JsonObject session, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url("networking/" + path)).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("X-Session-Token", session.get("session_token").getAsString());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return answer.isBlank() ? new JsonObject() : JsonParser.parseString(answer).getAsJsonObject();
    }
}
