/*
 * Walks the event's lists in one app start through two helpers: open follows a link as the side
 * menu does, tap taps a shown text. Each then runs the app for 1500 ms and returns the visible
 * texts. assertInOrder checks those texts for expected entries in order, allowing other texts in
 * between. titleStyle and find read a shown title's typeface, so the news check can tell unread
 * (bold) from read entries. The second test writes a list-cells config into the event's files
 * before opening the event, which changes what the session rows show.
 */
package com.sollezo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The event's lists on Fair Expo 2038, opened by their links as the side menu and shortcuts do (one app start). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BrowseListsTest {

    private AppHost host;

    /**
     * Opens the list the same way a menu entry or shortcut does, then lets it load before reading
     * its texts.
     */
    private List<String> open(String link) throws InterruptedException {
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1500);
        return host.visibleTexts();
    }

    private List<String> tap(String text) throws InterruptedException {
        // The tapped text is the failure message, so a missing row is named in the report.
        assertTrue(text, host.tap(text));
        host.run(1500);
        return host.visibleTexts();
    }

    /**
     * Each expected text is searched only after the previous match. Example: texts [A, X, B, C]
     * and expected A, B: A is found at 0, so last = 0; B is searched in [X, B, C], found at 1, so
     * last = 0 + 1 + 1 = 2, its index in the whole list.
     */
    private static void assertInOrder(List<String> texts, String... expected) {
        int last = -1;
        for (String text : expected) {
            int index = texts.subList(last + 1, texts.size()).indexOf(text);
            assertTrue(text + " after " + (last == -1 ? "start" : expected[0]) + " in " + texts, index != -1);
            // Turns the index within the sublist into the absolute position of the match.
            last += index + 1;
        }
    }

    @Test
    public void eachListShowsItsHeadersFiltersAndLabelsAndItsRowsOpenTheirScreens() throws Exception {
        host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        // Lets the event's start-up work finish before the first list is opened.
        host.run(2000);

        // Speakers: recommended ones first, then by letter; position and company below the name.
        assertInOrder(open("meglink://speaker/collection"), "Speakers", "Recommended", "Anna Berg", "Head of Sales", "Acme Tools",
                "Dana Novak", "K", "Farah Khan", "L", "Chen Li", "Cobalt Safety");
        assertInOrder(tap("Dana Novak"), "Dana Novak", "Institute for Materials", "Description", "Dana researches durable and recyclable materials.");

        // Sessions: a day spinner narrows the list to one day's sessions and sub-sessions.
        List<String> texts = open("meglink://session/collection");
        assertInOrder(texts, "All days", "Recommended", "Opening Keynote: The Future of Supply", "10:00 AM - 11:00 AM", "Forum Stage", "Dana Novak, Erik Lund");
        // Only presence is checked here, not the row's position.
        assertTrue(texts.contains("Preview: Packaging Awards"));
        ((Spinner) host.current().findViewById(R.id.first_spinner)).setSelection(2);
        // Position 2 of the day spinner selects the single day checked below; the run lets the
        // list reload for it.
        host.run(1500);
        texts = host.visibleTexts();
        assertInOrder(texts, "Mar 11, 2038", "All times", "Safety Day", "Lighting Workshop", "Safety Day: Gloves and Helmets", "Safety Day: Panel");
        // The keynote is on another day, so the filtered list drops it.
        assertFalse(texts.contains("Opening Keynote: The Future of Supply"));
        assertInOrder(tap("Safety Day"), "Safety Day", "Description", "Sub sessions", "Safety Day: Gloves and Helmets");

        // Products, documents: recommended block, then by letter, with the exhibitor or file details.
        assertInOrder(open("meglink://product/collection"), "Products", "Recommended", "Cordless Drill CD-18", "Acme Tools", "E", "Eco Box M");
        assertInOrder(open("meglink://document/collection"), "Documents", "Recommended", "Acme Tools Catalogue", "48 pages, PDF, 2.3 MB",
                "B", "Brightline Product Sheet");

        // A brand opens the detail of its exhibitor's booth.
        assertInOrder(open("meglink://brand/collection"), "Brands", "A", "AcmeHome", "Acme Tools", "Hall 1", "AcmePro", "B", "Brightline");
        // A brand's row leads to the Exhibitors screen with its exhibitor and booth hall.
        assertInOrder(tap("CobaltGuard"), "Exhibitors", "Cobalt Safety", "Hall 1");

        // A category opens its sub-categories and exhibitors.
        assertInOrder(open("meglink://product_category/collection"), "Categories", "L", "Lighting", "Brightline Lighting", "T", "Tools");
        texts = tap("Tools");
        assertInOrder(texts, "Tools", "Power tools", "Acme Tools", "Delta Fasteners");
        // Lighting is a separate top-level category, so it must not show under Tools.
        assertFalse(texts.contains("Lighting"));

        // A list opens its items as their own entity's list, under the list's title.
        assertInOrder(open("meglink://lists/collection"), "Editor's Picks", "Must-see Talks");
        texts = tap("Editor's Picks");
        // The list's own title becomes the screen's title, not the entity list's.
        assertEquals("Editor's Picks", host.current().getTitle().toString());
        assertInOrder(texts, "Acme Tools", "Hall 1 and more locations", "Brightline Lighting", "Evergreen Packaging");
        assertFalse(texts.contains("Cobalt Safety"));

        // The locations of a booth (the list a booth's location label leads to).
        Bundle bundle = new Bundle();
        // The Bundle form of handleMeglink takes the link together with a query provider; the
        // booth's id as query narrows the locations to that booth's.
        bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://location/collection"));
        ListQueryProvider booth = new ListQueryProvider();
        booth.query = "fx-booth-1";
        bundle.putParcelable("QUERY_PROVIDER_BUNDLE", booth);
        FragmentLauncher.handleMeglink(host.current(), bundle);
        host.run(1500);
        assertInOrder(host.visibleTexts(), "Hall 1 / A12", "Hall 2 / B04");

        // News: unread titles are bold; opening one marks it read.
        open("meglink://event_news/collection");
        // Unread news titles are bold; a view without a typeface counts as normal in titleStyle.
        assertEquals(Typeface.BOLD, titleStyle("Keynote speaker announced"));
        assertInOrder(tap("Keynote speaker announced"), "Keynote speaker announced", "Dr. Dana Novak will give the opening keynote.");
        // Reopening the list shows the read state that the detail screen just set.
        open("meglink://event_news/collection");
        assertEquals(Typeface.NORMAL, titleStyle("Keynote speaker announced"));
        // An entry that was not opened stays bold.
        assertEquals(Typeface.BOLD, titleStyle("New hall plan"));
    }

    @Test
    public void sessionsWhoseOnlyLabelIsTheirSeparatedModeratorsShowThem() throws Exception {
        host = new AppHost();
        // A start without a link; the first start asks for consent before the events list shows.
        host.launch(null);
        assertTrue(host.waitFor("I agree", 30000));
        host.tap("I agree");
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        // The config is written after the events list shows and before the event is opened, so
        // opening the event reads it. It sets the session rows' bottom labels to people, listed
        // separately.
        File config = new File(EventsManager.getInstance().getEventFromIdentifier("fairexpo").getSubpackageDirectory("android_list_cells"), "config.json");
        Files.writeString(config.toPath(), "{version: 1, config: {bottom_labels_sessions: 'PEOPLE', bottom_labels_people_separated_enabled: true}}");
        host.tap("Fair Expo 2038");
        assertTrue(host.waitFor("I accept", 30000));
        host.tap("I accept");
        host.run(2000);

        // The session's label is its moderator with a country.
        assertInOrder(open("meglink://session/collection"), "Opening Keynote: The Future of Supply", "Dana Novak, Czech Republic");
    }

    private int titleStyle(String title) {
        TextView view = find(host.current().getWindow().getDecorView(), title);
        // A title that is not shown makes find return null, and the call then fails the test with
        // a NullPointerException.
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }

    /**
     * Depth-first search returning the first shown TextView whose text matches, or null.
     */
    private static TextView find(View view, String text) {
        // contentEquals compares contents, so a styled CharSequence matches its plain string.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
