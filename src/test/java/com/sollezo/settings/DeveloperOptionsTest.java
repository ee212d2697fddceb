/*
 * Walks the real navigation from the side menu to SettingsActivity and unlocks the developer
 * options with long presses on its list. It then turns on localization keys before starting data
 * deletion. The keys setting must take effect before the dialog opens, which is why the dialog's
 * buttons are found by their keys. Success is read from Robolectric's ActivityManager shadow,
 * which records the request to clear the app's data.
 */
package com.sollezo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.R;
import com.sollezo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The developer options, which three long presses on the settings list show.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    private final AppHost host = new AppHost();

    @Test
    public void threeLongPressesOnTheSettingsShowTheDeveloperOptionsWhoseKeysAndDataDeletionWork() throws Exception {
        host.launchEvent("Fair Expo 2038");
        ((DrawerLayout) host.current().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        ExpandableListView menu = host.current().findViewById(R.id.menu_list);
        // Scrolls the menu to its last entry so the Settings row is laid out and can be tapped.
        menu.setSelection(menu.getCount() - 1);
        host.run(500);
        assertTrue(host.tap("Settings"));
        host.run(2000);
        // Settings opens a separate activity, so host.current() must now be SettingsActivity.
        assertEquals(SettingsActivity.class, host.current().getClass());
        ListView list = (ListView) host.shown(android.R.id.list);
        for (int i = 0; i < 3; i++) {
            host.longPress(list);
        }
        // the entry comes last
        list.setSelection(list.getCount() - 1);
        host.run(500);
        assertTrue(host.tap("Developer options"));
        host.run(1000);

        assertTrue(host.tap("Show localization keys"));
        assertTrue(host.tap("Delete all data"));
        host.run(500);
        // the dialog's buttons show their localisation keys
        assertTrue(host.visibleTexts().contains("cancel"));
        assertTrue(host.tap("continue"));
        host.run(500);
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric records the clearApplicationUserData call, so this checks that the request
        // was made, not that any files were removed.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
    }
}
