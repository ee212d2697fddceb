/*
 * Drives the app against a locally started backend through first launch, event choice and the
 * documents list. It then checks that a document the server cannot serve gives a toast and no
 * file, that a served one is saved whole and shown in the PDF reader, and that the page reached
 * before closing is where it reopens, without a second download.
 */
package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sollezo.PDFActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class DocumentsTest {

    @Test
    public void aDocumentRowDownloadsItsFileAndOpensItFullScreen() throws Exception {
        Backend backend = AppHost.startBackend();
        try {
            // The stand-in lacks one document
            assertTrue(new File("target/backend/events/fairexpo/documents/fx-doc-2.pdf").delete());
            AppHost host = new AppHost();
            host.launch(null);
            host.run(3000);
            // The first screens are passed in order: the agreement, then the event list, then the
            // event's own acceptance, each followed by time for the next screen to load.
            host.tap("I agree");
            host.run(1500);
            host.tap("Fair Expo 2038");
            host.run(3000);
            host.tap("I accept");
            host.run(1000);
            FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://document/collection"));
            host.run(1500);

            // A file the server does not have is refused with a message, and the list stays
            assertTrue(host.tap("Brightline Product Sheet"));
            host.run(2000);
            assertEquals("The document could not be downloaded.", ShadowToast.getTextOfLatestToast());
            // A failed download leaves no file behind in the event's storage.
            assertFalse(new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-2.pdf").exists());

            assertTrue(host.tap("Acme Tools Catalogue"));
            host.run(3000);
            File local = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-1.pdf");
            // Equal lengths show the whole file was saved locally.
            assertEquals(new File("target/backend/events/fairexpo/documents/fx-doc-1.pdf").length(), local.length());
            assertEquals(PDFActivity.class, host.current().getClass());
            assertTrue(host.visibleTexts().contains("1/48"));

            // A tap at the page's lower edge turns the page; closing saves it and the document opens on it again
            View reader = ((ViewGroup) host.current().findViewById(R.id.viewContainer)).getChildAt(0);
            // Two pixels above the bottom edge, at mid width.
            host.touch(reader, reader.getWidth() / 2f, reader.getHeight() - 2);
            assertTrue(host.waitFor("2/48", 30000));
            host.current().onBackPressed();
            host.run(1000);
            assertTrue(host.tap("Acme Tools Catalogue"));
            host.run(2000);
            assertEquals(PDFActivity.class, host.current().getClass());
            assertTrue(host.visibleTexts().contains("2/48"));
            // A single request for this file shows the second open used the saved copy.
            assertEquals(1, backend.requests.stream().filter(request -> request.startsWith("GET /content/events/fairexpo/documents/fx-doc-1.pdf")).count());
        } finally {
            // Runs even when an assertion fails, so the started backend does not outlive this
            // test.
            backend.stop();
        }
    }
}
