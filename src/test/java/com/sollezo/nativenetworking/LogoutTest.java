/*
 * Walks one account through its session's life. Logging out from the own profile clears the token,
 * logging in with the sign-up password brings the session back, and deleting the profile ends it,
 * after which the attendees entry shows the sign-up form again.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class LogoutTest extends AccountsTest {

    @Test
    public void logoutClearsTheSessionLoginOpensItAgainAndDeleteEndsIt() throws Exception {
        NetworkingManager networking = signUpAndOpenOwnProfile("bob@example.org");
        host.tap("Log out");
        host.run(300);
        host.tap("Yes");
        host.run(500);
        assertFalse(networking.isAttendeeLogged());
        assertNull(networking.getSessionToken());

        openFromMenu("Attendees");
        host.tap("Log in");
        host.run(500);
        host.type("E-mail", "bob@example.org");
        // secret1 is the password that submitSignUp set.
        host.type("Password", "secret1");
        host.tap("Log in", 1);
        host.run(2000);
        assertTrue(networking.isAttendeeLogged());

        open("meglink://networking/attendees/" + networking.getLoggedAttendee().getUuid());
        host.tap("Delete profile");
        host.run(300);
        // Confirms the deletion in the dialog that the first tap opened.
        host.tap("Delete profile", 2);
        host.run(2000);
        assertFalse(networking.isAttendeeLogged());
        openFromMenu("Attendees");
        assertTrue(host.visibleTexts().contains(FORM));
    }

}
