/*
 * Checks two refusals through the UI: signing up again with an address that is already registered
 * shows the taken-identity message, and a wrong password at login shows the failure message and
 * leaves no attendee logged in.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefusedAnswersTest extends AccountsTest {

    /** The server's 422 (e-mail taken) on sign-up and 401 (wrong password) on login. */
    @Test
    public void takenEmailAndWrongPasswordAreRefusedWithTheirMessages() throws Exception {
        // The address has to be registered first, because the later sign-up reuses it to get the
        // refusal.
        NetworkingManager networking = signUpAndOpenOwnProfile("cy@example.org");
        host.tap("Log out");
        host.run(300);
        host.tap("Yes");
        host.run(500);

        openFromMenu("Attendees");
        submitSignUp("cy@example.org");
        assertTrue(host.waitFor("An account with this identity already exists.", 30000));
        host.tap("Log in");
        host.run(500);
        host.type("E-mail", "cy@example.org");
        host.type("Password", "wrong-password");
        host.tap("Log in", 1);
        assertTrue(host.waitFor("Login failed. Please check your details.", 30000));
        assertFalse(networking.isAttendeeLogged());
    }
}
