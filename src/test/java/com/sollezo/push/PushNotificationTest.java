/*
 * Sends pushes while the app is in the background and checks the notifications they leave. The
 * same push twice plus a silent one must give exactly one notification, not a group summary, and
 * firing its first action removes it. A further push's notification, when its content intent is
 * fired, opens the message screen and marks that message read in the database.
 */
package com.sollezo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.sollezo.host.AppHost;
import com.sollezo.nativenetworking.database.MessageQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void aPushInTheBackgroundIsOneNotificationThatItsDismissClosesAndItsTapOpens() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        host.home();
        // The same map is pushed twice, so both pushes share the uuid push-1 and only one
        // notification may result.
        Map<String, String> message = Map.of("uuid", "push-1", "title", "Fair Expo", "message", "Doors open at nine");
        host.push(message);
        host.push(message);
        // This push has the silent flag and no title or text, so it must add no notification.
        host.push(Map.of("uuid", "push-silent", "silent", "1"));
        host.run(1000);

        // The repeated push and the silent one show nothing more.
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Fair Expo", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a single notification is no group summary", 0, notifications.get(0).flags & Notification.FLAG_GROUP_SUMMARY);
        // The first action is the dismiss; after it runs, no notification may remain.
        notifications.get(0).actions[0].actionIntent.send();
        host.run(500);
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());

        host.push(Map.of("uuid", "push-2", "title", "Shuttle", "message", "Shuttles every ten minutes"));
        host.run(1000);
        // Index 0 is the only notification left, since the earlier one was dismissed.
        shadowOf(notificationManager()).getAllNotifications().get(0).contentIntent.send();
        assertTrue(host.waitFor("Shuttles every ten minutes", 30000));
        assertEquals("Message", host.current().getTitle().toString());
        try (Cursor cursor = MessageQueries.getInstance(host.current()).getMessageCursor("push-2")) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MessageQueries.READ)));
        }
    }

    /**
     * Each call looks the manager up again from the Robolectric application.
     */
    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
