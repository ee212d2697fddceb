/*
 * Marks the techweek event as restricted on the backend. It then checks that a link into that
 * event, followed while logged out, shows the login prompt, and that logging in with the account's
 * credentials makes techweek the current event.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollezo.eventsmanager.EventsManager;

import org.junit.Test;

public class RestrictedEventTest extends AccountsTest {

    /** The organiser restricts Tech Week: its link asks for a login and opens the event after it. */
    @Test
    public void aRestrictedEventAsksForALoginAndOpensAfterIt() throws Exception {
        // This is set before any screen opens, so the restriction is already in place when the
        // link is followed.
        backend.restrictedEvents.add("techweek");
        openFromMenu("Attendees");
        signUp("ida@example.org");
        host.waitFor("Edit profile", 30000);
        logOut();

        open("meglink://events/techweek/booth/collection");
        assertTrue(host.visibleTexts().contains("Please log in to access this event."));
        host.tap("Log in");
        host.run(500);
        host.type("E-mail", "ida@example.org");
        host.type("Password", "secret1");
        host.tap("Log in");
        host.run(4000);
        assertEquals("techweek", EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }
}
