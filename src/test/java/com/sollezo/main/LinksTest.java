/*
 * Checks two ways into the app from outside its own screens while the sample event is open. One is
 * the content intent of a session reminder posted for a different event. The other is a
 * SWITCH_EVENT intent carrying an event link. Both tests expect the other event's content inside
 * MainActivity.
 */
package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sollezo.host.AppHost;
import com.sollezo.receiver.SessionNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links into the app from outside its screens: a notification's link and a switch to another event.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private final AppHost host = new AppHost();

    @Test
    public void aTappedSessionReminderOfAnotherEventOpensItsSession() throws Exception {
        host.launchEvent("Fair Expo 2038");
        // The app is sent home before the alarm, so the final checks show that the reminder's
        // intent itself brings MainActivity back with the other event's session.
        host.home();
        Context app = RuntimeEnvironment.getApplication();
        // the reminder's alarm goes off
        new SessionNotificationReceiver().onReceive(app, new Intent().putExtra("NOTIFICATION_SESSION_ID", 7)
                .putExtra("NOTIFICATION_SESSION_UUID", "tw-session-1").putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", "techweek")
                .putExtra("NOTIFICATION_SESSION_EVENT_NAME", "Tech Week 2038").putExtra(Intent.EXTRA_TEXT, "Starts in 15 minutes"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on the receiver's notification being the first one posted in this test;
        // sending its content intent does what a tap on the notification does.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        assertTrue(host.waitFor("Keynote: Building for Scale", 30000));
        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void aSwitchEventLinkOpensTheOtherEvent() throws Exception {
        host.launchEvent("Fair Expo 2038");
        // The link names the other event by its identifier, so the title check proves the switch
        // reached that event's home and not just the list.
        host.start(new Intent("SWITCH_EVENT").putExtra("SWITCH_EVENT_MEGLINK", "meglink://events/techweek"));
        assertTrue(host.waitFor("Highlights", 30000));
        assertEquals("Tech Week 2038", host.current().getTitle().toString());
    }
}
