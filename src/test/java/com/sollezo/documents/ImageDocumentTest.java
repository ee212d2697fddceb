/*
 * Walks from the app's first launch through its prompts into an event, opens the document list and
 * then an image document, and checks the whole lifecycle of that document. It checks that the
 * image was shown, shared by mail, added to the plan and then deleted. The backend is started
 * inside the test and stopped in finally, so it stops even when an assertion fails.
 */
package com.sollezo.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.sollezo.R;
import com.sollezo.backend.Backend;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.fragments.ImageFragment;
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

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class ImageDocumentTest {

    @Test
    public void anImageDocumentIsDownloadedShownSharedAndDeleted() throws Exception {
        Backend backend = AppHost.startBackend();
        try {
            AppHost host = new AppHost();
            host.launch(null);
            host.run(3000);
            host.tap("I agree");
            host.run(1500);
            host.tap("Fair Expo 2038");
            host.run(3000);
            host.tap("I accept");
            host.run(1000);
            // The collection is opened first so that it lies beneath the document; after Delete
            // the test expects to see its list again.
            FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://document/collection"));
            host.run(1500);
            FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://document/fx-doc-5"));
            host.run(2000);
            assertTrue(host.current().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ImageFragment);
            // A decoded drawable with an intrinsic width of 800 shows that the image file was
            // loaded into the expanded view.
            assertEquals(800, ((ImageView) host.current().findViewById(R.id.expanded_image)).getDrawable().getIntrinsicWidth());

            ((Toolbar) host.current().findViewById(R.id.base_toolbar)).showOverflowMenu();
            host.run(500);
            assertTrue(host.visibleTexts().containsAll(List.of("Add to my plan", "Share", "Delete")));
            assertTrue(host.tap("Share"));
            // The share step is read from the activity's next started intent, whose EXTRA_INTENT
            // holds the mail; one clip item is one attached file.
            Intent share = shadowOf(host.current()).getNextStartedActivity();
            Intent mail = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(1, mail.getClipData().getItemCount());

            ((Toolbar) host.current().findViewById(R.id.base_toolbar)).showOverflowMenu();
            host.run(500);
            assertTrue(host.tap("Add to my plan"));
            host.run(500);
            assertTrue(FavoritesManager.getInstance(host.current()).isFavorited("fx-doc-5"));

            File local = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), "documents/fx-doc-5.png");
            assertTrue(local.isFile());
            ((Toolbar) host.current().findViewById(R.id.base_toolbar)).showOverflowMenu();
            host.run(500);
            assertTrue(host.tap("Delete"));
            host.run(1000);
            assertFalse(local.exists());
            assertTrue(host.visibleTexts().contains("Acme Tools Catalogue"));
        } finally {
            backend.stop();
        }
    }
}
