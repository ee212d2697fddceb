/*
 * Runs closed-registration sign-up from an invitation. The access code is read from the mailed
 * text, a wrong code must be refused, and the right one opens a form without name fields. The test
 * ends with e-mail verification reaching the profile editor. closeRegistration changes the
 * networking setting both in the stored configuration and in the loaded values before the login
 * screen is used.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class AccessCodeTest extends AccountsTest {

    /** Closed networking: the invitation's access code, entered on the login screen, opens the closed sign-up (no name fields). */
    @Test
    public void theMailedAccessCodeOpensTheClosedSignUp() throws Exception {
        backend.invite("ida@example.org");
        // Only the text from 'access code' to the end of that line is replaced by the code, so the
        // mail must start with that phrase for code to hold the code alone; 'access code k3x9,
        // valid' becomes 'k3x9'.
        String code = Files.readString(new File("target/mail/ida@example.org").toPath()).replaceAll("access code (\\w+),.*", "$1");
        openFromMenu("Attendees");
        closeRegistration();
        host.tap("Log in");
        host.run(500);
        host.type("Access code", "00000x");
        host.tap("Use access code");
        assertTrue(host.waitFor("Please enter a valid access code.", 30000));

        host.type("Access code", code);
        host.tap("Use access code");
        assertTrue(host.waitFor(FORM, 30000));
        // type returns false because the closed form has no First name field.
        assertFalse(host.type("First name", "Ida"));
        host.type("E-mail", "ida@example.org");
        host.type(PASSWORD, "secret1");
        host.toggle(AGREE);
        host.tap("Sign up", 1);
        host.run(300);
        host.tap("Agree");
        host.run(500);
        openVerificationLink("ida@example.org");
        assertTrue(host.waitFor("Edit profile", 30000));
    }

    /** The event's networking set to closed registration, in the installed configuration and the loaded one. */
    private static void closeRegistration() throws Exception {
        // Both copies are changed: the file for any later load, and the values already in memory
        // for the screens about to open.
        File installed = new File(EventsManager.getInstance().getAppPackageDirectory(), "config.json");
        JSONObject config = new JSONObject(Files.readString(installed.toPath()));
        config.getJSONObject("config").getJSONObject("networking").put("registration", "closed");
        Files.writeString(installed.toPath(), config.toString());
        AppConfigurationProvider.getNetworkingValues().put("registration", "closed");
    }
}
