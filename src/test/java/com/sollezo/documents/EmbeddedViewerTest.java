/*
 * Robolectric tests that open a product's document and check the embedded PDF viewer against a
 * local Backend. They cover the download, the page indicator and the remembered page, a single
 * fetch of the file, and the menu's favourite, share and delete items. They also cover full screen
 * by the floating button and by rotation, and the error shown for a file that is not a PDF. Each
 * test gets a fresh AppHost and a Backend that @Before starts and @After stops. The helpers read
 * the current activity's fragment container and toolbar menu, so callers first let host.run settle
 * the screen.
 */
package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.artifex.mupdf.MuPDFFragment;
import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A product's document row opens the PDF in the embedded viewer (MuPDFFragment through the MuPDF stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend", qualifiers = "h2000dp")
public class EmbeddedViewerTest {

    private final AppHost host = new AppHost();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Started before every test so the app's content and document downloads have a server;
        // @After stops it even when the test fails.
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aDetailsDocumentRowOpensThePdfInTheEmbeddedViewerWithItsActions() throws Exception {
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://product/fx-product-1"));
        host.run(2000);
        openCatalogue();
        File local = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-1.pdf");
        // The copy in the event's asset storage must have the same byte length as the backend's
        // file under target/backend, so a partial download fails here.
        assertEquals(new File("target/backend/events/fairexpo/documents/fx-doc-1.pdf").length(), local.length());
        assertTrue(host.visibleTexts().contains("1/48"));

        // A tap at the page's lower edge turns the page; leaving saves it and the viewer opens on it again
        View reader = ((ViewGroup) viewer().getView()).getChildAt(0);
        // The tap is centred horizontally and two pixels above the bottom edge of the reader, the
        // viewer's first child view.
        host.touch(reader, reader.getWidth() / 2f, reader.getHeight() - 2);
        assertTrue(host.waitFor("2/48", 30000));
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://product/fx-product-1"));
        host.run(2000);
        openCatalogue();
        assertTrue(host.visibleTexts().contains("2/48"));
        // Exactly one request for the PDF across both openings, so the second opening reads the
        // local copy; startsWith also matches a query string after the path.
        assertEquals(1, backend.requests.stream().filter(request -> request.startsWith("GET /content/events/fairexpo/documents/fx-doc-1.pdf")).count());

        // Favourite and e-mail share from the menu
        assertTrue(menu("Add to my plan"));
        assertTrue(FavoritesManager.getInstance(host.current()).isFavorited("fx-doc-1"));
        assertTrue(menu("Share"));
        // The last intent the host recorded as handed on carries the mail intent in
        // Intent.EXTRA_INTENT; one ClipData item is one attached file.
        Intent mail = host.handedOn.get(host.handedOn.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getClipData().getItemCount());

        // The floating button shows the document full screen on the same page; its close button comes back
        host.current().findViewById(R.id.floating_action_button).performClick();
        host.run(2000);
        assertEquals(PDFActivity.class, host.current().getClass());
        assertTrue(host.visibleTexts().contains("2/48"));
        host.current().findViewById(R.id.floating_action_button).performClick();
        host.run(1500);
        assertTrue(viewer() instanceof MuPDFFragment);

        // Delete removes the file and goes back to the product
        assertTrue(menu("Delete"));
        assertFalse(local.exists());
        assertTrue(host.visibleTexts().contains("Cordless Drill CD-18"));
    }

    @Test
    public void aFileThatIsNoPdfIsReportedAndADocumentNotToShareOffersNoShare() throws Exception {
        // The backend's file is overwritten with HTML before the launch, so the app downloads
        // content that is not a PDF under the .pdf name.
        Files.writeString(new File("target/backend/events/fairexpo/documents/fx-doc-3.pdf").toPath(), "<html>moved</html>");
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://product/fx-product-5"));
        host.run(2000);
        // Cleared just before the tap so the latest toast is the one the failed open shows.
        ShadowToast.reset();
        assertTrue(host.tap("Evergreen Sustainability Report"));
        host.run(2500);
        assertTrue(viewer() instanceof MuPDFFragment);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.visibleTexts().contains("1/16"));
        ((Toolbar) host.current().findViewById(R.id.base_toolbar)).showOverflowMenu();
        host.run(500);
        // This document's menu keeps favourite and delete but has no Share item.
        assertTrue(host.visibleTexts().containsAll(List.of("Add to my plan", "Delete")));
        assertFalse(host.visibleTexts().contains("Share"));
    }

    @Test
    public void turningTheDeviceShowsThePdfFullScreenAndTurningItBackClosesIt() throws Exception {
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://product/fx-product-1"));
        host.run(2000);
        openCatalogue();
        // Landscape must switch to PDFActivity, and portrait must bring back the embedded
        // fragment.
        host.rotate("land");
        host.run(2000);
        assertEquals(PDFActivity.class, host.current().getClass());
        host.rotate("port");
        host.run(2000);
        assertTrue(viewer() instanceof MuPDFFragment);
    }

    private void openCatalogue() throws Exception {
        assertTrue(host.tap("Acme Tools Catalogue"));
        host.run(2500);
        assertTrue(viewer() instanceof MuPDFFragment);
    }

    /**
     * Returns null when the container holds no fragment; instanceof on null is false, so callers'
     * assertions fail instead of throwing.
     */
    private Fragment viewer() {
        return host.current().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the toolbar overflow, taps the item by its text and lets the host run so the action
     * takes effect; it returns whether the tap found the item, and each caller asserts that.
     */
    private boolean menu(String item) throws Exception {
        ((Toolbar) host.current().findViewById(R.id.base_toolbar)).showOverflowMenu();
        host.run(500);
        boolean tapped = host.tap(item);
        host.run(1000);
        return tapped;
    }
}
