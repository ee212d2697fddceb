package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.sollezo.R;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The event's title-bar ads: hidden on the home screen, shown on the screens opened from it, flipping with their
 * durations and opening their links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TitleBarAdsTest {

    @Test
    public void aScreenOpenedWithinTheEventShowsTheAdsForTheirDurationsAndTheyOpenTheirLinks() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        ViewFlipper ads = host.current().findViewById(R.id.titleBarView);
        assertFalse(ads.isShown());

        host.current().findViewById(R.id.shortcut1).performClick();
        host.run(1000);
        assertTrue(ads.isShown());
        assertTrue(ads.isFlipping());
        // the first ad leads to the exhibitors
        ads.performClick();
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertEquals("Exhibitors", host.current().getTitle().toString());
        assertTrue(ads.isShown());
        // the first ad stays its 5 seconds; then the second, which leads to the sessions
        assertEquals(5000, ads.getFlipInterval());
        ads.showNext();
        ads.performClick();
        host.run(2000);
        assertEquals("Sessions", host.current().getTitle().toString());
    }
}
