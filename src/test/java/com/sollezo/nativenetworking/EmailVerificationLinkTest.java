package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailVerificationLinkTest extends AccountsTest {

    /** The wait after an e-mail sign-up lasts until the mailed link is opened; then the profile form follows. */
    @Test
    public void theWaitEndsWhenTheMailedLinkIsOpened() throws Exception {
        openFromMenu("Attendees");
        submitSignUp("kim@example.org");
        // the screen has asked the server (at once and after 3 s): not verified yet
        assertFalse(host.waitFor("Edit profile", 5000));
        assertTrue(host.visibleTexts().contains("kim@example.org"));
        assertFalse(NetworkingManager.getInstance(host.current()).isAttendeeEmailAuthenticatedSuccessfully());

        openVerificationLink("kim@example.org");
        assertTrue(host.waitFor("Edit profile", 30000));
        assertTrue(NetworkingManager.getInstance(host.current()).isAttendeeEmailAuthenticatedSuccessfully());
    }
}
