/*
 * Exercises the scans list's multi-select mode: giving all stored scans a category, deleting a
 * selected row only after confirmation, and exporting one selected scan to a JSON file handed to
 * an email chooser. Each test starts from openEvent with no scans, stores Baker, Adams and Cole,
 * and opens the list. The host.run calls give the UI time to settle between steps.
 */
package com.sollezo.scan.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.ScansTestSupport;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.StorageUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanMultiChoiceModeListenerTest {

    @Test
    public void selectedScansGetACategoryAndAreDeletedOnlyOnceConfirmed() throws Exception {
        AppHost host = ScansTestSupport.openEvent();
        ScansTestSupport.storeScans(host.current());
        ScansTestSupport.openScans(host);

        // The edit menu item enters selection mode; select_all then selects the three rows, shown
        // as "3 selected".
        assertTrue(shadowOf(host.current()).clickMenuItem(R.id.edit));
        host.run(300);
        assertTrue(host.current().findViewById(R.id.select_all).performClick());
        assertTrue(host.waitFor("3 selected", 30000));
        // In selection mode the edit button opens the category choice, and Competitor with OK
        // applies it to every selected scan.
        assertTrue(host.current().findViewById(R.id.edit).performClick());
        host.run(300);
        assertTrue(host.tap("Competitor"));
        assertTrue(host.tap("OK"));
        host.run(500);
        // getScans(null, null) returns every stored scan. Each must now be competitor with a
        // positive sync category timestamp, which marks the change for upload.
        for (Scan scan : ScansQueries.getInstance(host.current()).getScans(null, null)) {
            assertEquals("competitor", scan.getCategory());
            assertTrue(scan.getSyncCategoryTimestamp() > 0);
        }
        assertTrue(ScansManager.getInstance(host.current()).isScansCategoryModified());

        // A long press selects that row for deleting; "No" keeps it.
        ListView list = host.current().findViewById(android.R.id.list);
        // Row 0 is Cole, the newest scan, as the remaining Adams then Baker order shows later on.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        host.run(300);
        assertTrue(host.current().findViewById(R.id.delete).performClick());
        assertTrue(host.waitFor("Delete the selected scans?", 30000));
        assertTrue(host.tap("No"));
        host.run(300);
        // Answering No keeps all three scans and leaves the one row selected.
        assertEquals(3, ScansTestSupport.names(host).size());
        assertTrue(host.visibleTexts().contains("1 selected"));

        assertTrue(host.current().findViewById(R.id.delete).performClick());
        host.run(300);
        assertTrue(host.tap("Yes"));
        host.run(500);
        assertEquals(Arrays.asList("Al Adams", "Bea Baker"), ScansTestSupport.names(host));
        // Kept as deleted until the deletion is synced.
        assertTrue(ScansQueries.getInstance(host.current()).getScanFromUuid("c").isDeleted());
        // The deletion waits for upload in the deletions sync JSON under uuid "c".
        assertTrue(ScansManager.getInstance(host.current()).getDeletionsSyncJSON().has("c"));
    }

    @Test
    public void selectedScansAreExportedToAFileSharedByEmail() throws Exception {
        AppHost host = ScansTestSupport.openEvent();
        ScansTestSupport.storeScans(host.current());
        ScansTestSupport.openScans(host);

        assertTrue(shadowOf(host.current()).clickMenuItem(R.id.export));
        // Waits in 250 ms steps, up to 10000 ms of host time, for the export selection list to
        // appear.
        for (int waited = 0; waited < 10000 && host.current().findViewById(android.R.id.list) == null; waited += 250) {
            host.run(250);
        }
        ListView list = host.current().findViewById(android.R.id.list);
        // Position 1 is Adams, the second newest, as the exported last name confirms.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.run(300);
        assertTrue(host.current().findViewById(R.id.export).performClick());
        host.run(300);
        assertTrue(host.tap("JSON"));
        host.run(500);

        // The last handed-on intent is the chooser, which wraps the email intent carrying the
        // file.
        Intent chooser = host.handedOn.get(host.handedOn.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        // The shared URI uses the content scheme, so its last path segment is mapped back into the
        // exports folder of the user data storage to read the file.
        File exported = new File(StorageUtils.getInstance().getUserDataStoragePath(), "exports/" + file.getLastPathSegment());
        JSONArray scans = new JSONArray(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        // Only the one selected scan is exported, and it keeps its follow_up category.
        assertEquals(1, scans.length());
        assertEquals("Adams", scans.getJSONObject(0).getString("last_name"));
        assertEquals("follow_up", scans.getJSONObject(0).getString("category"));
    }
}
