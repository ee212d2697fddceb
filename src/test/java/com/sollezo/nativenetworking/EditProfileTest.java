/*
 * Signs up through the app's screens and fills company and position in the profile form shown
 * after sign-up. It then waits for the save's toast and checks that the own profile, opened by its
 * link, shows the company.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditProfileTest extends AccountsTest {

    /** The form after sign-up saves the profile on the server; the own profile shows it. */
    @Test
    public void theSavedProfileIsShownOnTheOwnProfile() throws Exception {
        openFromMenu("Attendees");
        signUp("fay@example.org");
        host.waitFor("Edit profile", 30000);
        host.type("Company", "Acme Tools");
        host.type("Position", "Buyer");
        host.tap("Save");
        // Polls every 500 ms for up to 20 s, because the toast comes only after the server has
        // answered; the assert below then reports a toast that never came.
        for (int waited = 0; waited < 20000 && !"Your profile has been saved.".equals(ShadowToast.getTextOfLatestToast()); waited += 500) {
            host.run(500);
        }
        assertEquals("Your profile has been saved.", ShadowToast.getTextOfLatestToast());

        NetworkingManager networking = NetworkingManager.getInstance(host.current());
        open("meglink://networking/attendees/" + networking.getLoggedAttendee().getUuid());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Acme Tools"));
    }
}
