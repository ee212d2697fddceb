/*
 * Drives the session schedule grid through the app's own navigation: a meglink opens the sessions
 * list, its floating button opens the schedule, and the test reads the ScheduleView straight from
 * the last fragment on the stack. Box positions come from each event's rectangle, which boxOf
 * finds only after the grid has been drawn, so showSchedule draws it with a screenshot before any
 * boxOf call. Touches on a box then wait for the session detail's text. The last two tests check
 * that the floating button shows again after side-menu and back navigation.
 */
package com.sollezo.scheduleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.host.AppHost;
import com.sollezo.listview.SessionsScheduleViewFragment;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The session schedule of Fair Expo 2038, opened from the session list's floating button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ScheduleTest {

    /**
     * Returns the bounds of the first event named title that has a rectangle. Events whose
     * rectangle is null are skipped, so an undrawn session ends in the AssertionError rather than
     * a null return.
     */
    private static RectF boxOf(ScheduleView view, String title) {
        for (ScheduleViewEvent event : view.scheduleViewEvents) {
            if (event.getName().equals(title) && event.getEventRect() != null) {
                return event.getEventRect().bounds;
            }
        }
        throw new AssertionError("no box for " + title);
    }

    private final AppHost host = new AppHost();

    /** Opens the sessions list, then the schedule from its floating button. */
    private ScheduleView openSchedule() throws Exception {
        host.launchEvent("Fair Expo 2038");
        // Runs the host for 2000 ms so the launch completes before the meglink is handled.
        host.run(2000);
        return showSchedule();
    }

    private ScheduleView showSchedule() throws Exception {
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://session/collection"));
        host.run(1500);
        // performClick returns true only when the button has a click listener, so this also checks
        // that the button is wired.
        assertTrue(((BaseActivity) host.current()).getFloatingActionButton().performClick());
        host.run(1500);
        // The title confirms that the schedule, not the list, is on top before the fragment cast
        // below.
        assertEquals("Schedule", host.current().getTitle().toString());
        ScheduleView view = ((SessionsScheduleViewFragment) FragmentUtils.getLastFragmentFromStack(host.current())).scheduleView;
        host.screenshot("target/schedule.png"); // draws the grid
        return view;
    }

    @Test
    public void sessionsArePlacedByRoomAndTimeAndATapOpensTheSession() throws Exception {
        ScheduleView view = openSchedule();

        // Rooms are rows, time runs left to right: the 10:00 keynote on the Forum Stage, 11:30 in Room 2 and
        // 14:00 in Room 10, the same workshop a day later further right.
        RectF keynote = boxOf(view, "Opening Keynote: The Future of Supply");
        RectF tools = boxOf(view, "New Cordless Tools");
        RectF panel = boxOf(view, "Safety Day: Panel");
        // The keynote box ends above and to the left of the tools box: a room row above it and an
        // earlier time.
        assertTrue(keynote.bottom <= tools.top && keynote.right <= tools.left);
        // The panel starts at the keynote's row top, so it is in the same room, and lies right of
        // the tools box, later in time.
        assertTrue(panel.top == keynote.top && panel.left > tools.right);

        // Touches the box's centre in view coordinates; the detail text must appear within 30000
        // ms.
        host.touch(view, tools.centerX(), tools.centerY());
        assertTrue(host.waitFor("Acme Tools presents its new line of cordless tools.", 30000));
        assertTrue(host.visibleTexts().contains("New Cordless Tools"));
    }

    @Test
    public void aSessionEndingOnTheHourHasItsBoxAndATapOpensIt() throws Exception {
        ScheduleView view = openSchedule();
        RectF safetyDay = boxOf(view, "Safety Day"); // 10:00-12:00
        // Touches 5 px inside the box's left edge rather than its centre.
        host.touch(view, safetyDay.left + 5, safetyDay.centerY());
        assertTrue(host.waitFor("A morning on workplace safety with short talks and a panel.", 30000));
    }

    @Test
    public void aSessionInThePlanWhoseBoxIsNarrowerThanItsIconAndTitleIsDrawnAndOpens() throws Exception {
        host.launchEvent("Fair Expo 2038");
        host.run(2000);
        // New Cordless Tools lasts 45 minutes, a box narrower than the plan's icon beside a title.
        FavoritesManager.getInstance(host.current()).setFavorite(DatabaseEntityAliases.SESSION, "fx-session-2", true, 1L, true);

        ScheduleView view = showSchedule(); // draws the grid
        RectF tools = boxOf(view, "New Cordless Tools");
        host.touch(view, tools.centerX(), tools.centerY());
        assertTrue(host.waitFor("Acme Tools presents its new line of cordless tools.", 30000));
    }

    @Test
    public void theSessionsListOpenedFromTheSideMenuOverADetailShowsTheScheduleButton() throws Exception {
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://session/fx-session-1"));
        // Waits for the detail of fx-session-1 before the drawer opens over it.
        host.run(1500);
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        // Taps the side menu's Sessions entry while the detail is shown.
        assertTrue(host.tap("Sessions"));
        host.run(1500);
        // isShown needs the button and every ancestor to be visible, not only its own visibility
        // flag.
        assertTrue(((BaseActivity) host.current()).getFloatingActionButton().isShown());
    }

    @Test
    public void backFromASessionsDetailShowsTheListsScheduleButtonAgain() throws Exception {
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://session/collection"));
        host.run(1500);
        assertTrue(host.tap("New Cordless Tools"));
        assertTrue(host.waitFor("Acme Tools presents its new line of cordless tools.", 30000));
        // Back from the detail must return to the list, whose button then opens the schedule
        // again.
        host.current().onBackPressed();
        host.run(2000);
        assertTrue(((BaseActivity) host.current()).getFloatingActionButton().isShown());
        assertTrue(((BaseActivity) host.current()).getFloatingActionButton().performClick());
        host.run(1500);
        assertEquals("Schedule", host.current().getTitle().toString());
    }
}
