/*
 * Drives the event map through its shortcut and through booth links, checking which floor, labels
 * and pins are shown and which screen a tapped pin opens. openMap runs the first launch up to the
 * event's home. mapShortcut reopens the map from whatever screen is current. tapOnMap turns a
 * label's window position into a touch on the map's reader and then clicks the pin that appears.
 * Three recursive searches over the view tree find a shown text, a view of a type, or a pin by its
 * description. The floor-switch step points the content base URL at a local Backend that records
 * what is fetched.
 */
package com.sollezo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.artifex.mupdf.ReaderView;
import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import unnamed.ApiClientProvider;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class MapTest {

    private final AppHost host = new AppHost();

    /** Starts the app on the sample event and opens the map from its shortcut (the third one). */
    private Activity openMap() throws Exception {
        host.launch(null);
        host.run(3000);
        host.tap("I agree");
        host.run(1500);
        host.tap("Fair Expo 2038");
        host.run(3000);
        host.tap("I accept");
        host.run(1000);
        return mapShortcut();
    }

    private Activity mapShortcut() throws Exception {
        host.current().findViewById(R.id.shortcut2).performClick();
        // The third shortcut opens the map; run's returned activity is passed on as the map
        // screen.
        return host.run(2000);
    }

    /** Taps the map where the shown title (a booth number or a room) is, then the pin that tap puts there. */
    private void tapOnMap(String title) throws Exception {
        // The touch point is the label's centre relative to the reader. A label at window (300,
        // 820), 80 by 40 pixels, with the reader at (0, 200), gives (340, 640).
        View label = find(host.current().getWindow().getDecorView(), title);
        ReaderView reader = (ReaderView) ((ViewGroup) host.current().findViewById(R.id.mapViewContainer)).getChildAt(0);
        int[] at = new int[2];
        int[] origin = new int[2];
        label.getLocationInWindow(at);
        reader.getLocationInWindow(origin);
        host.touch(reader, at[0] - origin[0] + label.getWidth() / 2f, at[1] - origin[1] + label.getHeight() / 2f);
        host.run(500);
        // The pin carries the title as its content description; the assertion fails when the touch
        // placed no pin there.
        View pin = findPin(host.current().getWindow().getDecorView(), title);
        assertNotNull(pin);
        pin.performClick();
        host.run(1500);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theMapShowsFloorsFindsBoothsAndOpensWhatIsTapped() throws Exception {
        openMap();
        // The second hall's image exists after the map opens; the floor step later deletes it so
        // that switching floors has to fetch it.
        assertTrue(new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "maps/fx-hall-2.png").isFile());
        assertTrue(host.visibleTexts().containsAll(List.of("Maps", "Hall 1", "A12", "A20", "A31", "Forum Stage")));
        assertFalse(host.visibleTexts().contains("B04"));

        // A pin on one booth opens the booth, on a room the location
        tapOnMap("A20");
        assertEquals("meglink://booth/fx-booth-2", shownLink());
        mapShortcut();
        tapOnMap("Forum Stage");
        assertEquals("meglink://location/fx-room-1", shownLink());
        assertTrue(host.visibleTexts().contains("Forum Stage in Hall 1."));

        // The floor picker switches floors, fetching a floor file that is missing; two booths sharing a stand give a chooser
        File hall2 = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "maps/fx-hall-2.png");
        assertTrue(hall2.delete());
        // The Backend records the requests it receives, and making its url the content base means
        // a missing map file is requested from it.
        Backend backend = new Backend(0, new File("."));
        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
        mapShortcut();
        ((Spinner) host.current().findViewById(R.id.bottomActionBarSpinner)).setSelection(1);
        host.run(1500);
        assertTrue(host.visibleTexts().containsAll(List.of("Hall 2", "B04", "B10", "B22", "Room 2")));
        assertFalse(host.visibleTexts().contains("A12"));
        // Exactly one request is expected: switching floors fetched only the missing image, and
        // only once.
        assertEquals(List.of("GET /content/events/fairexpo/maps/fx-hall-2.png "), backend.requests);
        backend.stop();
        tapOnMap("B22");
        // B22 holds two booths, so its pin opens a chooser listing both instead of a booth screen.
        assertTrue(host.visibleTexts().containsAll(List.of("Evergreen Packaging", "Fjord Logistics")));
        assertTrue(host.tap("Fjord Logistics"));
        host.run(1500);
        assertEquals("meglink://booth/fx-booth-6", shownLink());

        // The search box finds a booth; tapping it goes to its floor and marks it
        mapShortcut();
        host.current().findViewById(R.id.search_icon).performClick();
        host.run(500);
        // The search box is found by its type, because after the search icon is clicked it is the
        // first SearchView in the tree.
        SearchView search = find(host.current().getWindow().getDecorView(), SearchView.class);
        search.setQuery("Delta", false);
        host.run(1000);
        assertTrue(host.tap("Delta Fasteners"));
        host.run(2000);
        assertTrue(host.visibleTexts().containsAll(List.of("Hall 2", "B10")));
        assertNotNull(findPin(host.current().getWindow().getDecorView(), "B10"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void locateInMapOpensTheBoothsFloorAndMarksIt() throws Exception {
        host.launchEvent("Fair Expo 2038");
        // The booth link opens the booth screen directly, without the map; its Location entry then
        // has to switch the map to the booth's floor.
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://booth/fx-booth-4"));
        host.run(2000);
        assertTrue(host.tap("Location"));
        host.run(2500);
        assertTrue(host.visibleTexts().containsAll(List.of("Hall 2", "B10")));
        assertNotNull(findPin(host.current().getWindow().getDecorView(), "B10"));

        // A booth with stands in both halls asks which one
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://booth/fx-booth-1"));
        host.run(2000);
        assertTrue(host.tap("Location"));
        host.run(1000);
        assertTrue(host.tap("Hall 2 / B04"));
        host.run(2500);
        assertTrue(host.visibleTexts().containsAll(List.of("Hall 2", "B04")));
        assertNotNull(findPin(host.current().getWindow().getDecorView(), "B04"));
    }

    private String shownLink() {
        // Reads the link of the fragment in the main container by casting it to BaseFragment, so a
        // fragment of any other type there throws ClassCastException.
        return ((com.sollezo.main.BaseFragment) host.current().getFragmentManager().findFragmentById(R.id.fragment_container)).getMegLink().getLink();
    }

    /**
     * Depth-first in child order, this returns the first shown TextView whose text equals the
     * given one. contentEquals compares the CharSequence, so styled text matches too. It returns
     * null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first view of the given class in depth-first order, with the root itself checked
     * first, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findPin(View view, String label) {
        // String.valueOf turns a missing description into the text "null", so views without a
        // description never match a booth or room label.
        if (view instanceof ImageView && label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findPin(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
