package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptOutTest extends AccountsTest {

    /** The own profile's switch opts out after the warning; the attendees list then asks to join again, which opts back in. */
    @Test
    public void optOutOnTheProfileAndBackInFromTheList() throws Exception {
        openFromMenu("Attendees");
        signUp("gil@example.org");
        host.waitFor("Edit profile", 30000);
        NetworkingManager networking = NetworkingManager.getInstance(host.current());
        open("meglink://networking/attendees/" + networking.getLoggedAttendee().getUuid());
        host.toggle("Visible to other attendees");
        host.run(300);
        host.tap("Yes");
        host.run(2000);
        assertTrue(networking.isLoggedAttendeeOptedOut());

        openFromMenu("Attendees");
        host.tap("Join networking again");
        host.run(2000);
        assertFalse(networking.isLoggedAttendeeOptedOut());
        assertTrue(host.visibleTexts().contains("Ann Lee"));
    }
}
