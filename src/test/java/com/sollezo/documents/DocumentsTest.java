package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.host.FileServer;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import unnamed.ApiClientProvider;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** A PDF file of three pages. */
    static final byte[] PDF = ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3>> endobj\n3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n5 0 obj <</Type /Page /Parent 2 0 R>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n")
            .getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void aDocumentRowDownloadsItsFileAndOpensItFullScreen() throws Exception {
        try (FileServer server = new FileServer().serve("/content/events/fairexpo/documents/fx-doc-1.pdf", PDF)) {
            ApiClientProvider.setContentBaseUrl(server.address() + "content/");
            AppHost host = new AppHost();
            host.launch(null);
            host.run(3000);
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
            assertFalse(new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-2.pdf").exists());

            assertTrue(host.tap("Acme Tools Catalogue"));
            host.run(3000);
            assertTrue(server.requests.contains("/content/events/fairexpo/documents/fx-doc-1.pdf"));
            File local = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-1.pdf");
            assertEquals(PDF.length, local.length());
            assertEquals(PDFActivity.class, host.current().getClass());
            assertTrue(host.visibleTexts().contains("1/48"));

            // A tap at the page's lower edge turns the page; closing saves it and the document opens on it again
            View reader = ((ViewGroup) host.current().findViewById(R.id.viewContainer)).getChildAt(0);
            host.touch(reader, reader.getWidth() / 2f, reader.getHeight() - 2);
            host.run(500);
            assertTrue(host.visibleTexts().contains("2/48"));
            host.current().onBackPressed();
            host.run(1000);
            assertTrue(host.tap("Acme Tools Catalogue"));
            host.run(2000);
            assertEquals(PDFActivity.class, host.current().getClass());
            assertTrue(host.visibleTexts().contains("2/48"));
            assertEquals(1, server.requests.stream().filter(path -> path.endsWith("fx-doc-1.pdf")).count());
        }
    }
}
