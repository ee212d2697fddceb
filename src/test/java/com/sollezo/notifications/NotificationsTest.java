/*
 * Launches the app with notifications turned off in the system, then checks that the
 * disabled-notifications dialog appears and can be cancelled. Next, with the app in the
 * background, it sends a session reminder to SessionNotificationReceiver and expects exactly one
 * notification carrying the reminder's text. Firing that notification's content intent must open
 * the session's details.
 */
package com.sollezo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sollezo.LocalizationManager;
import com.sollezo.host.AppHost;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.receiver.SessionNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void disabledNotificationsBringTheirDialogAndASessionReminderOpensItsSession() throws Exception {
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // This is set before the launch so that the dialog can appear as the event opens.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        assertTrue(host.waitFor(LocalizationManager.getString("notification_disabled_message"), 30000));
        assertTrue(host.tap("Cancel"));

        // The reminder arrives, as its alarm delivers it, while the app is in the background.
        host.home();
        Context context = RuntimeEnvironment.getApplication();
        // The extras name the session by its id and UUID and its event by identifier and name; the
        // EXTRA_TEXT value is what the notification has to show.
        context.sendBroadcast(new Intent(context, SessionNotificationReceiver.class)
                .putExtra("NOTIFICATION_SESSION_ID", 7).putExtra("NOTIFICATION_SESSION_UUID", "fx-session-1")
                .putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", "fairexpo").putExtra("NOTIFICATION_SESSION_EVENT_NAME", "Fair Expo 2038")
                .putExtra(Intent.EXTRA_TEXT, "Opening Keynote starts in 15 minutes"));
        host.run(500);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Opening Keynote starts in 15 minutes", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));

        notifications.get(0).contentIntent.send();
        // The date and time line belongs to the session's detail screen, so finding it shows that
        // the content intent opened the reminded session.
        assertTrue(host.waitFor("Wednesday, Mar 10, 2038, 10:00 AM - 11:00 AM", 30000));
        assertEquals(0, MessageQueries.getInstance(context).getUnreadMessagesCounter(5));
    }
}
