package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sollezo.R;

import org.junit.Test;

public class OfflineTest extends AccountsTest {

    /** Offline the login screen says so and its button is off; back online it is on again. */
    @Test
    public void theLoginWaitsForTheNetwork() throws Exception {
        openFromMenu("Attendees");
        host.tap("Log in");
        host.run(500);
        View login = host.current().findViewById(R.id.btnLogin);
        assertTrue(login.isEnabled());
        host.setOnline(false);
        assertTrue(host.waitFor("No internet connection.", 30000));
        assertFalse(login.isEnabled());
        host.setOnline(true);
        host.run(500);
        assertTrue(login.isEnabled());
    }
}
