/*
 * Drives the app through AppHost from a cold start into the Fair Expo 2038 event, then checks what
 * the home screen, the search, the exhibitors list and their detail views show, plus the news date
 * formatting on its own. Each UI test first passes the welcome, event and licence screens in
 * startEvent and waits for the news, because the later steps need the loaded home screen.
 */
package com.sollezo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Browsing the sample event Fair Expo 2038 from the app's start: home screen, search, lists and detail views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseEventTest {

    /**
     * Taps through the welcome screen, the event list and the licence with fixed waits between
     * them.
     */
    private AppHost startEvent() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(3000);
        host.tap("I agree");
        host.run(1500);
        host.tap("Fair Expo 2038");
        host.run(3000);
        host.tap("I accept");
        // The home screen's news show after the loading screen, whose end also rebuilds the toolbar menu.
        waitFor(host, "Keynote speaker announced");
        host.run(1000);
        return host;
    }

    private static void waitFor(AppHost host, String text) throws Exception {
        // Polls at most 60 times for 250 ms each, about 15 seconds, and returns without failing
        // when the text never shows; the caller's assertions then report it.
        for (int i = 0; i < 60 && !host.visibleTexts().contains(text); i++) {
            host.run(250);
        }
    }

    @Test
    public void homeScreenNewsShowReadableTitlesAndDates() throws Exception {
        AppHost host = startEvent();
        assertTrue(host.visibleTexts().contains("Monday, Mar 1, 2038"));
        TextView title = host.current().findViewById(R.id.rowTitle);
        assertEquals("Keynote speaker announced", title.getText().toString());
        // Dark text on the list's white background.
        assertTrue(Color.luminance(title.getCurrentTextColor()) < 0.5f);
    }

    @Test
    public void searchShowsGroupedResultsAndATapOpensTheDetail() throws Exception {
        AppHost host = startEvent();
        host.run(3000); // the loading screen's end rebuilds the toolbar menu
        assertTrue(host.tapMenuItem(R.id.search_icon));
        host.run(300);
        // Goes into the focused text field, or else the first shown one.
        assertTrue(host.type("Cordless"));
        waitFor(host, "Cordless Drill CD-18");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Categories", "Power tools", "Products", "Cordless Drill CD-18")));

        assertTrue(host.tap("Cordless Drill CD-18"));
        host.run(1500);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Cordless Drill CD-18", "Hall 1", "Add to my plan")));
    }

    @Test
    public void exhibitorsListShowsRecommendedFirstAndATapOpensTheDetail() throws Exception {
        AppHost host = startEvent();
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://booth/collection"));
        host.run(2000);
        assertEquals("Exhibitors", host.current().getTitle().toString());
        List<String> texts = host.visibleTexts();
        // The != -1 check is needed because a missing heading's -1 would otherwise count as coming
        // first.
        assertTrue(texts.indexOf("Recommended") != -1 && texts.indexOf("Recommended") < texts.indexOf("Acme Tools"));

        assertTrue(host.tap("Cobalt Safety"));
        // The detail can take long to load, so this waits up to 30 seconds for its note entry.
        assertTrue(host.waitFor("My note", 30000));
        assertTrue(host.visibleTexts().contains("Cobalt Safety"));
    }

    @Test
    public void newsDatesInMillisecondsAreFormattedAndOtherTextIsKept() {
        // A numeric string is formatted as a long date; text that is not a number is returned
        // unchanged.
        assertEquals("Monday, Mar 1, 2038", CustomSimpleCursorAdapter.formatPubDate(RuntimeEnvironment.getApplication(), "2151043200000"));
        assertEquals("soon", CustomSimpleCursorAdapter.formatPubDate(RuntimeEnvironment.getApplication(), "soon"));
    }
}
