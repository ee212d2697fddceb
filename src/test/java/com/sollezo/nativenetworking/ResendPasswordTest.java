/*
 * Walks through the forgotten-password screen. An address with no account shows the e-mail field's
 * error. After a registered address is typed, the request goes through, a toast confirms the mail
 * and the reset screen is no longer shown.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResendPasswordTest extends AccountsTest {

    /** "Forgot your password?": an unknown e-mail (404) shows the field's error, a known one is sent and the screen closes. */
    @Test
    public void unknownEmailIsRefusedAndAKnownOneGetsTheResetMail() throws Exception {
        openFromMenu("Attendees");
        // Registers the address that the reset has to find later; waiting for "Edit profile" marks
        // the end of sign-up before logging out.
        signUp("dan@example.org");
        host.waitFor("Edit profile", 30000);
        logOut();

        openFromMenu("Attendees");
        host.tap("Log in");
        host.run(500);
        host.tap("Forgot your password?");
        host.run(500);
        host.type("E-mail", "nobody@example.org");
        host.tap("Reset password");
        assertTrue(host.waitFor("Please enter a valid e-mail address.", 30000));

        host.type("E-mail", "dan@example.org");
        // Typing a new value already clears the field's error, before any new request is sent.
        assertFalse(host.visibleTexts().contains("Please enter a valid e-mail address."));
        host.tap("Reset password");
        host.run(2500);
        assertEquals("A link to reset your password has been sent to your e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.visibleTexts().contains("Reset password"));
    }
}
