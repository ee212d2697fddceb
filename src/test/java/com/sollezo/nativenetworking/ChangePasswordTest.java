/*
 * Signs up an attendee through the app's screens, then changes the password from the own profile
 * twice: first with a wrong current password, which must end in the failure toast, then with the
 * right one. Logging out and logging in again with the new password must then give a logged
 * attendee.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AccountsTest {

    /** From the own profile: a wrong current password is refused (403), the right one changes it for the next login. */
    @Test
    public void theRightCurrentPasswordChangesItForTheNextLogin() throws Exception {
        openFromMenu("Attendees");
        signUp("eve@example.org");
        host.waitFor("Edit profile", 30000);
        String uuid = NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid();
        open("meglink://networking/attendees/" + uuid);
        host.tap("Change password");
        host.run(500);
        host.type("Current password", "wrong-one");
        host.type("New password", "secret2");
        host.tap("Change password");
        host.run(1500);
        assertEquals("The request failed. Please try again.", ShadowToast.getTextOfLatestToast());

        host.tap("Change password");
        host.run(500);
        // secret1 is the password that submitSignUp typed at sign-up.
        host.type("Current password", "secret1");
        host.type("New password", "secret2");
        host.tap("Change password");
        host.run(1500);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

        logOut();
        openFromMenu("Attendees");
        host.tap("Log in");
        host.run(500);
        host.type("E-mail", "eve@example.org");
        host.type("Password", "secret2");
        // The second of the shown "Log in" texts is tapped: the form's button, not the entry
        // tapped above.
        host.tap("Log in", 1);
        host.run(2000);
        assertTrue(NetworkingManager.getInstance(host.current()).isAttendeeLogged());
    }
}
