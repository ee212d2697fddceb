/*
 * Checks two scan rules without the UI: how one scan is written out as JSON, XML and XLS text, and
 * how categories and deletions received from a sync are merged into the scan table. The merge test
 * starts from an empty table holding only the three scans from ScansTestSupport.storeScans. It
 * then gives scan "a" a local category change before feeding in server JSON. Timestamps are kept
 * locally in milliseconds and exchanged in seconds, so a local 5,000,000 ms is sent as 5000.
 */
package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    @Test
    public void exportFormatsHoldEveryFieldAndEscapeMarkup() throws Exception {
        // The last name holds an apostrophe, an ampersand and angle brackets to exercise escaping;
        // the email is never set.
        Scan scan = ScansTestSupport.scan("x", "Ann", "O'Neil & <Sons>", 0L, null);
        List<Scan> scans = Arrays.asList(scan);
        ScansExportManager export = ScansExportManager.getInstance(RuntimeEnvironment.getApplication());

        JSONObject json = new JSONArray(export.toJSON(scans)).getJSONObject(0);
        // One JSON entry per EXPORT_KEYS name, so fields that were never set still appear.
        assertEquals(ScansExportManager.EXPORT_KEYS.length, json.length());
        assertEquals("O'Neil & <Sons>", json.getString("last_name"));
        assertEquals("", json.getString("email"));

        String xml = export.toXML(scans);
        // All four markup characters are escaped: ' as &apos;, & as &amp;, < as &lt; and > as
        // &gt;.
        assertTrue(xml.contains("<last_name>O&apos;Neil &amp; &lt;Sons&gt;</last_name>"));
        assertTrue(xml.contains("<email></email>"));

        String xls = export.toXLS(scans);
        // The first XLS row is the header of key names, starting with the academic_degree cell.
        assertTrue(xls.contains("<Row><Cell><Data ss:Type=\"String\">academic_degree</Data></Cell>"));
        assertTrue(xls.contains("<Data ss:Type=\"String\">O&apos;Neil &amp; &lt;Sons&gt;</Data>"));
        // Splitting on "<Row>" yields one piece more than there are rows, so 2 means the header
        // plus one row for the single scan.
        assertEquals(2, xls.split("<Row>").length - 1);
    }

    @Test
    public void syncedCategoriesAndDeletionsMergeByTheNewerChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScansQueries queries = ScansQueries.getInstance(context);
        queries.getDatabase().delete(ScansQueries.TABLE, null, null);
        ScansTestSupport.storeScans(context);
        ScansManager manager = ScansManager.getInstance(context);
        Scan adams = queries.getScanFromUuid("a");
        adams.setSyncCategoryTimestamp(5_000_000L);
        queries.insertOrUpdateScan(adams);

        // Sent in seconds.
        assertEquals(5000, manager.getCategoriesSyncJSON().getJSONObject("a").getLong(ScansManager.TIMESTAMP_KEY));

        // The remote value for "a" at 4000 s (4,000,000 ms) is older than the local 5,000,000 ms,
        // so follow_up stays. The value for "b" is newer than b's unset timestamp, so competitor
        // wins and is stored as 6,000,000 ms. "z" has no local row and is added with its category.
        JSONObject categories = new JSONObject()
                .put("a", new JSONObject().put("timestamp", 4000).put("value", "client"))       // older than the local change
                .put("b", new JSONObject().put("timestamp", 6000).put("value", "competitor"))
                .put("z", new JSONObject().put("timestamp", 6000).put("value", "other"));       // scanned on another device
        assertTrue(manager.updateCategoriesAfterSync(categories));
        assertEquals("follow_up", queries.getScanFromUuid("a").getCategory());
        assertEquals("competitor", queries.getScanFromUuid("b").getCategory());
        assertEquals(6_000_000L, queries.getScanFromUuid("b").getSyncCategoryTimestamp());
        assertEquals("other", queries.getScanFromUuid("z").getCategory());

        JSONObject deletions = new JSONObject()
                .put("c", new JSONObject().put("timestamp", 7000).put("deleted", true))
                .put("unknown", new JSONObject().put("timestamp", 7000).put("deleted", true));
        // A deletion marks the known scan "c" as deleted but keeps its row; a deletion for an
        // unknown uuid adds nothing, unlike the category for "z".
        assertTrue(manager.updateDeletionsAfterSync(deletions));
        assertTrue(queries.getScanFromUuid("c").isDeleted());
        assertNull(queries.getScanFromUuid("unknown"));

        // An entry whose value is not a JSON object makes the merge return false.
        assertFalse(manager.updateCategoriesAfterSync(new JSONObject().put("a", "not an object")));
    }
}
