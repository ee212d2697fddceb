/*
 * Marks three sessions as favourites directly through FavoritesManager and opens the favourite
 * sessions list. Each spinner choice must then show its group headers and titles in the expected
 * order. Only the relative order on screen is checked, through inOrder.
 */
package com.sollezo.favorites;

import static org.junit.Assert.assertTrue;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The favourite sessions' list and its filter spinner: by date, by location, alphabetically. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SessionFavoritesFilterTest {

    private static final String KEYNOTE = "Opening Keynote: The Future of Supply";
    private static final String TOOLS = "New Cordless Tools";
    private static final String SAFETY = "Safety Day";

    @Test
    public void theFilterSpinnerGroupsAndOrdersTheFavouriteSessions() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        FavoritesManager favorites = FavoritesManager.getInstance(host.current());
        // Marked in code rather than through the UI, each with the current time as its timestamp.
        for (String uuid : new String[]{"fx-session-1", "fx-session-2", "fx-session-5"}) {
            favorites.setFavorite(DatabaseEntityAliases.SESSION, uuid, true, System.currentTimeMillis(), true);
        }
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://events/fairexpo/favorites_and_notes/session"));
        assertTrue(host.waitFor("By date", 30000));
        inOrder(host, "Wednesday, Mar 10, 2038", KEYNOTE, TOOLS, "Thursday, Mar 11, 2038", SAFETY);
        assertTrue(host.choose("By location"));
        host.run(2000);
        inOrder(host, "Forum Stage", KEYNOTE, SAFETY, "Room 2", TOOLS);
        assertTrue(host.choose("Alphabetically"));
        host.run(2000);
        inOrder(host, "N", TOOLS, "O", KEYNOTE, "S", SAFETY);
    }

    /** The screen shows the texts in this order (each where it shows first). */
    private static void inOrder(AppHost host, String... texts) {
        // For each neighbouring pair, the earlier text's first index must exist and come before
        // the later text's first index. With shown [A, X, B] and texts A, B, the indices are 0 <
        // 2, so it passes. A missing later text has index -1 and fails. The failure message prints
        // the whole shown list.
        List<String> shown = host.visibleTexts();
        for (int i = 1; i < texts.length; i++) {
            int before = shown.indexOf(texts[i - 1]);
            assertTrue(shown.toString(), before >= 0 && before < shown.indexOf(texts[i]));
        }
    }
}
