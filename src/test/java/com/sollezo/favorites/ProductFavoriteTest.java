package com.sollezo.favorites;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A product's detail view marks the product itself, also after its booth's locations were looked up (part-C F6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProductFavoriteTest {

    @Test
    public void aProductIsMarkedAfterItsBoothLocationsWereShown() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2027");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://events/fairexpo/product/collection"));
        assertTrue(host.waitFor("Cordless Drill CD-18", 10000));
        assertTrue(host.tap("Cordless Drill CD-18"));
        assertTrue(host.waitFor("Add to my plan", 5000));

        // Acme Tools' two halls are offered; the user leaves the choice with the back key.
        assertTrue(host.tap("Location"));
        assertTrue(host.waitFor("Hall 2 / B04", 3000));
        ShadowDialog.getLatestDialog().cancel();
        host.run(500);
        assertTrue(host.tap("Add to my plan"));
        assertTrue(host.waitFor("Remove from my plan", 2000));
        FavoritesManager favorites = FavoritesManager.getInstance(host.current());
        assertTrue(favorites.isFavorited("fx-product-1"));
        assertFalse(favorites.isFavorited("fx-booth-1"));
    }
}
