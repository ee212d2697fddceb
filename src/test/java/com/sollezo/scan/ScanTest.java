/*
 * Scans one badge while no server is reachable, then checks that the scan is stored with the
 * current time and that its detail view opens.
 */
package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollezo.host.AppHost;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void aScannedBadgeIsKeptAndOpensInItsDetailViewWhileTheServerIsUnreachable() throws Exception {
        AppHost host = ScansTestSupport.openEvent();
        ScansTestSupport.openScans(host);
        // The empty-list text confirms that openEvent left no scans behind.
        assertTrue(host.visibleTexts().contains("You have not scanned any badges yet."));

        ScansTestSupport.scanBadge(host, "badge-42");

        // Back in the event: the scan's detail view (its details stay empty, the server is not reachable).
        assertTrue(host.visibleTexts().contains("Category"));
        Scan kept = ScansQueries.getInstance(host.current()).getScanFromUuid("badge-42");
        // The scan time is in milliseconds and falls within the last minute, so it was set when
        // the badge was scanned.
        assertTrue(System.currentTimeMillis() - kept.getScanTimestamp() < 60_000);
    }
}
