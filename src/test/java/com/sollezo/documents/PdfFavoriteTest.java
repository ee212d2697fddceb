package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A document found by the search is marked and unmarked from the PDF viewer's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend", qualifiers = "h2000dp")
public class PdfFavoriteTest {

    @Test
    public void thePdfViewerMarksAndUnmarksItsDocument() throws Exception {
        Backend backend = AppHost.startBackend();
        try {
            AppHost host = new AppHost();
            host.launchEvent("Fair Expo 2038");
            // The start's content update (its news feed shows) and the loading screen's end rebuild the toolbar menu,
            // which closes a search opened before.
            assertTrue(host.waitFor("Hall 2 opens early", 30000));
            boolean found = false;
            for (int i = 0; i < 10 && !found; i++) {
                if (host.type("Catalogue")) {
                    found = host.waitFor("Acme Tools Catalogue", 15000);
                } else {
                    host.tapMenuItem(R.id.search_icon);
                    host.run(1000);
                }
            }
            assertTrue(found);
            assertTrue(host.tap("Acme Tools Catalogue"));
            // A viewer that did not open tells what showed instead (a download, another screen, the last toast).
            boolean opened = host.waitFor("1/48", 30000);
            assertTrue(host.current().getLocalClassName() + " " + host.visibleTexts() + ", last toast: "
                    + ShadowToast.getTextOfLatestToast(), opened);

            // The viewer's menu item marks the document, and then reads "Remove from my plan", which unmarks it.
            FavoritesManager favorites = FavoritesManager.getInstance(host.current());
            assertEquals("Add to my plan", favoriteItem(host).getTitle().toString());
            assertTrue(shadowOf(host.current()).clickMenuItem(R.id.favoriteIndicator));
            host.run(500);
            assertTrue(favorites.isFavorited("fx-doc-1"));
            assertEquals("Remove from my plan", favoriteItem(host).getTitle().toString());
            assertTrue(shadowOf(host.current()).clickMenuItem(R.id.favoriteIndicator));
            host.run(500);
            assertFalse(favorites.isFavorited("fx-doc-1"));
        } finally {
            backend.stop();
        }
    }

    private static MenuItem favoriteItem(AppHost host) {
        return shadowOf(host.current()).getOptionsMenu().findItem(R.id.favoriteIndicator);
    }
}
