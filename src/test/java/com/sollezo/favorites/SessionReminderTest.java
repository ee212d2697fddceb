/*
 * Marks the keynote session as a favourite, checks that exactly one alarm is scheduled, and checks
 * that unmarking clears it. After marking again, it fires the due alarms and expects the reminder
 * text both on screen and as the inbox's item.
 */
package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SessionReminderTest {

    @Test
    public void aFavouriteSessionsAlarmBringsItsReminderToTheAppAndTheInbox() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://session/fx-session-1"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(host.tap("Add to my plan"));
        assertTrue(host.waitFor("Remove from my plan", 30000));
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Marking schedules exactly one alarm in Robolectric's AlarmManager shadow.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Unmarked, the session has no reminder; marked again, it has.
        assertTrue(host.tap("Remove from my plan"));
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(host.tap("Add to my plan"));

        // The device's clock comes to 15 minutes before the keynote (10:00 on Mar 10, 2038).
        host.fireAlarmsDueBy(2151828000000L - 15 * 60_000L);
        String reminder = "Opening Keynote: The Future of Supply starts in 15 minutes";
        assertTrue(host.waitFor(reminder, 30000));
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://inbox"));
        host.run(1000);
        // The inbox item's text must equal the reminder exactly, not just contain it.
        assertEquals(reminder, ((TextView) host.shown(R.id.inbox_item_text)).getText().toString());
    }
}
