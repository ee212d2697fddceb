package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollezo.host.AppHost;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scanner.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void aScannedBadgeIsKeptAndOpensInItsDetailViewWhileTheServerIsUnreachable() throws Exception {
        AppHost host = ScansTestSupport.openEvent();
        ScansTestSupport.openScans(host);
        assertTrue(host.visibleTexts().contains("You have not scanned any badges yet."));

        // The scan button asks for the camera: first the app's notice, then Android's request.
        assertTrue(host.current().getWindow().getDecorView().findViewWithTag("scan").performClick());
        host.run(300);
        assertTrue(host.tap("OK"));
        host.run(300);
        host.allowRequestedPermissions();
        host.run(1000);
        assertEquals(ScannerActivity.class, host.current().getClass());

        assertTrue(host.type("badge-42"));
        assertTrue(host.tap("OK"));
        host.run(3000);

        // Back in the event: the scan's detail view (its details stay empty, the server is not reachable).
        assertTrue(host.visibleTexts().contains("Category"));
        Scan kept = ScansQueries.getInstance(host.current()).getScanFromUuid("badge-42");
        assertTrue(System.currentTimeMillis() - kept.getScanTimestamp() < 60_000);
    }
}
