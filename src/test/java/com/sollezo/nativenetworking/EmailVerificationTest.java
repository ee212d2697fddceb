package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailVerificationTest extends AccountsTest {

    /** After an e-mail sign-up the app waits for the verification; "use another e-mail address" cancels it and logs out. */
    @Test
    public void changingTheEmailCancelsTheWaitAndTheSession() throws Exception {
        openFromMenu("Attendees");
        submitSignUp("jo@example.org");
        assertTrue(host.visibleTexts().contains("jo@example.org"));
        NetworkingManager networking = NetworkingManager.getInstance(host.current());
        String token = networking.getSessionToken();
        host.tap("Use another e-mail address");
        host.run(1500);
        assertFalse(networking.isAttendeeLogged());
        assertEquals(401, meStatus(token));
        assertTrue(host.visibleTexts().contains("Forgot your password?"));
    }
}
