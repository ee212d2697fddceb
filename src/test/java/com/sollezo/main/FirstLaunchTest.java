/*
 * Drives one cold start with no link through the first-launch prompts in order: the
 * usage-statistics consent, the sample event's entry in the events list, and that event's licence.
 * Each step waits up to 30 seconds for the text it taps next. The final checks expect MainActivity
 * titled with the event's name, showing its highlights, a visible shortcuts bar and a side drawer.
 */
package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollezo.R;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstLaunchExtractsTheBundledContentAndReachesTheEventHomeScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        assertTrue(host.waitFor("Help us improve this app: may we collect anonymous usage statistics?", 30000));

        assertTrue(host.tap("I agree"));
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        assertTrue(host.tap("Fair Expo 2038"));
        assertTrue(host.waitFor("I accept", 30000));
        assertTrue(host.tap("I accept"));
        host.run(1000);

        // One second after the licence is accepted, the current activity must already be the
        // event's main screen and not the events list.
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("Fair Expo 2038", host.current().getTitle().toString());
        assertTrue(host.visibleTexts().contains("Highlights"));
        assertTrue(host.current().findViewById(R.id.shortcutsBar).isShown());
        assertTrue(host.current().findViewById(R.id.leftDrawer) != null);
    }
}
