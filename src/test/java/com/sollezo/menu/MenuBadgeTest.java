/*
 * Checks that the side menu's inbox row shows a badge after a push message arrives and hides it
 * once that message is opened. badgeOf opens the drawer and looks up the row by its title among
 * the menu's current row views. The test pushes one message, checks the badge, reads the message
 * through the inbox and checks the badge again.
 */
package com.sollezo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.host.AppHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The side menu's inbox entry carries the count of unread messages as its badge, and loses it once they are read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MenuBadgeTest {

    private final AppHost host = new AppHost();

    /** The visibility of the badge in the side menu's row with this title. */
    private int badgeOf(String title) throws Exception {
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        host.run(500);
        ExpandableListView menu = host.current().findViewById(R.id.menu_list);
        // getChildCount only covers the rows the list currently has views for, so the Inbox row
        // must be on screen; the class's h2000dp height gives it room.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return menu.getChildAt(i).findViewById(R.id.menu_badge).getVisibility();
            }
        }
        // A row that is not found fails with the title named, rather than returning a visibility
        // that could be mistaken for a hidden badge.
        throw new AssertionError(title + " is not in the menu");
    }

    @Test
    public void anUnreadMessageShowsTheInboxBadgeUntilItIsRead() throws Exception {
        host.launchEvent("Fair Expo 2038");
        // The message's title 'Doors' is what the inbox lists, and it is the text tapped later to
        // read the message.
        host.push(Map.of("uuid", "push-1", "title", "Doors", "message", "Doors open at nine"));
        host.run(1000);
        assertEquals(View.VISIBLE, badgeOf("Inbox"));

        assertTrue(host.tap("Inbox"));
        host.run(1000);
        assertTrue(host.tap("Doors"));
        host.run(1000);
        assertEquals(View.GONE, badgeOf("Inbox"));
    }
}
