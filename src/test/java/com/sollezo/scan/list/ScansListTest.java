/*
 * Opens the sample event, stores test scans in it and opens the scans list, in that order, since
 * each ScansTestSupport step works on the activity that host.current() returns after the step
 * before. It then reads the row names after each choice in the sort spinner. It also checks the
 * category icon of two rows, the title built for a category type and the result for an unknown
 * type name.
 */
package com.sollezo.scan.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScansListTest {

    @Test
    public void theListSortsByDateEitherWayOrByNameWithCategoryIconsAndTitles() throws Exception {
        AppHost host = ScansTestSupport.openEvent();
        ScansTestSupport.storeScans(host.current());
        ScansTestSupport.openScans(host);
        // With no sort chosen, the list comes in the reverse of the order that Oldest first gives
        // below.
        assertEquals(Arrays.asList("Cy Cole", "Al Adams", "Bea Baker"), ScansTestSupport.names(host));

        ListView list = host.current().findViewById(android.R.id.list);
        assertNotNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.scan_category_icon)).getDrawable());
        // The third row shows no category icon, and its view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.scan_category_icon).getVisibility());

        assertTrue(host.current().findViewById(R.id.scan_sort_spinner).performClick());
        // Lets the spinner's popup open before its entry is tapped by its text.
        host.run(300);
        assertTrue(host.tap("Oldest first"));
        host.run(300);
        assertEquals(Arrays.asList("Bea Baker", "Al Adams", "Cy Cole"), ScansTestSupport.names(host));

        assertTrue(host.current().findViewById(R.id.scan_sort_spinner).performClick());
        host.run(300);
        assertTrue(host.tap("Alphabetically"));
        host.run(300);
        assertEquals(Arrays.asList("Al Adams", "Bea Baker", "Cy Cole"), ScansTestSupport.names(host));

        // The category's title, as the detail view and the category dialog show it.
        assertEquals("Follow up", new com.sollezo.scan.list.ScanCategory(host.current(), ScanUtils.toCategoryType("FOLLOW_UP")).getTitle());
        // A type name that matches no category maps to other.
        assertEquals(com.sollezo.scan.list.ScanCategory.CategoryType.other, ScanUtils.toCategoryType("unknown"));
    }
}
