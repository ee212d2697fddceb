package com.sollezo.nativenetworking;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ApiClientProvider;

/** The logged attendee asks for a copy of their data from their profile's actions. */
public class DataDownloadTest extends NetworkingTest {

    @Test
    public void theRequestIsConfirmedAndAFailedOneSaysSo() throws Exception {
        openAttendeesSignedUp("eve@example.org");
        open("meglink://networking/attendees/" + NetworkingManager.getInstance(host.current()).getLoggedAttendee().getUuid());
        assertTrue(host.tap("Download my data"));
        assertTrue(host.waitFor("Your data has been requested. You will receive it by e-mail.", 30000));
        host.tap("OK");

        // the server cannot be reached
        ApiClientProvider.setNetworkingBaseUrl("http://127.0.0.1:1/networking/");
        assertTrue(host.tap("Download my data"));
        assertTrue(host.waitFor("Your data could not be requested. Please try again later.", 30000));
    }
}
