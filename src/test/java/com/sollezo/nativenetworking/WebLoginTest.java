package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebLoginTest extends AccountsTest {

    /** The sign-in service's addresses are the settings of app_config.json, on this machine's port 8080. */
    @Override
    protected int port() {
        return 8080;
    }

    /** "Log in with sollezo": the stand-in's sign-in page answers with a code, its callback link comes back to the app and logs in. */
    @Test
    public void theWebLoginsCallbackLogsTheAttendeeIn() throws Exception {
        openFromMenu("Attendees");
        host.tap("Log in");
        host.run(500);
        host.tap("Log in with sollezo");
        host.run(1000);
        assertTrue(host.browse().startsWith("meg-sollezo://networking/sollezo_callback?"));
        host.run(4000);
        assertTrue(NetworkingManager.getInstance(host.current()).isAttendeeLogged());
    }
}
