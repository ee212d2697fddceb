/*
 * Checks three things: an incomplete address shows the e-mail error while the form is filled in, a
 * valid sign-up logs the attendee in, and the session survives ending the process and relaunching
 * the app.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class SignUpTest extends AccountsTest {

    @Test
    public void signUpByEmailLogsInAndTheSessionOutlivesARestart() throws Exception {
        openFromMenu("Attendees");
        host.type("E-mail", "ann@example");
        host.type("First name", "Ann");
        assertTrue(host.visibleTexts().contains("Please enter a valid e-mail address."));
        signUp("ann@example.org");
        assertTrue(host.waitFor("Edit profile", 30000));

        endProcess();
        host.launch(null);
        host.waitFor("Fair Expo 2038", 30000);
        host.tap("Fair Expo 2038");
        host.run(1500);
        assertTrue(NetworkingManager.getInstance(host.current()).isAttendeeLogged());
        // After the relaunch the attendee list replaces the FORM text, so no new sign-up is asked
        // for.
        openFromMenu("Attendees");
        assertFalse(host.visibleTexts().contains(FORM));
        assertTrue(host.visibleTexts().contains("Ann Lee"));
    }

}
