/*
 * Signs up, opens Settings from the side menu and taps the e-mail notifications row twice. After
 * each tap it checks, through the events manager, that the setting went off and then came back on.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.eventsmanager.EventsManager;

import org.junit.Test;

public class EmailNotificationsTest extends AccountsTest {

    /** The settings' e-mail notifications row opts the logged attendee out on the server and back in. */
    @Test
    public void theSettingsRowOptsOutOfEmailsAndBackIn() throws Exception {
        openFromMenu("Attendees");
        signUp("hal@example.org");
        host.waitFor("Edit profile", 30000);
        openFromMenu("Settings");
        assertTrue(EventsManager.getInstance().isEmailNotificationsEnabled());
        host.tap("E-mail notifications");
        // The 1.5 s let the server's answer arrive before the flag is read.
        host.run(1500);
        assertFalse(EventsManager.getInstance().isEmailNotificationsEnabled());
        host.tap("E-mail notifications");
        host.run(1500);
        assertTrue(EventsManager.getInstance().isEmailNotificationsEnabled());
    }
}
