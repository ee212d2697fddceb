package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Back inside an event: it goes back through the event's screens, as Android pops the activity's fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BackNavigationTest {

    private final AppHost host = new AppHost();

    /** Side menu, Exhibitors, an exhibitor; back gives the list, the home screen, closes the side menu, then the events list. */
    @Test
    public void backGoesFromTheDetailToTheListTheHomeScreenAndTheEventsList() throws Exception {
        host.launchEvent("Tech Week 2038");
        DrawerLayout drawer = host.current().findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        host.run(500);
        assertTrue(host.tap("Exhibitors"));
        host.run(2000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(host.tap("Quark Devices"));
        assertTrue(host.waitFor("Company portrait", 30000));

        host.current().onBackPressed();
        assertTrue(host.waitFor("Vector Security", 30000));
        host.current().onBackPressed();
        assertTrue(host.waitFor("Highlights", 30000));
        drawer.openDrawer(GravityCompat.START, false);
        host.run(500);
        host.current().onBackPressed();
        host.run(2000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(MainActivity.class, host.current().getClass());
        host.current().onBackPressed();
        host.run(2000);
        assertEquals(EventsListActivity.class, host.current().getClass());
    }
}
