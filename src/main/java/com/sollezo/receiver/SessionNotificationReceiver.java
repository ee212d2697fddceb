/*
 * Turns a reminder broadcast into an inbox entry, followed by either an in-app dialog broadcast or
 * a system notification, and handles that notification's dismiss action. onReceive reads the
 * extras, builds a NotificationMessage linking to the session's detail view and stores a Message
 * before choosing how to show it. showNotification gives the notification a dismiss action that
 * sends the close action back to this receiver with the same id.
 */
package com.sollezo.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;

/**
 * Reminders of favourite sessions. The action PUSH_NOTIFICATION_ACTION_CLOSE removes the
 * reminder with the id NOTIFICATION_SESSION_ID; any other action shows one, from the extras
 * NOTIFICATION_SESSION_ID, NOTIFICATION_SESSION_UUID, Intent.EXTRA_TEXT,
 * NOTIFICATION_SESSION_EVENT_IDENTIFIER and NOTIFICATION_SESSION_EVENT_NAME. A reminder is kept
 * in the inbox (type 5, under the session uuid) and shown in the app while it is visible, as a
 * system notification otherwise.
 */
public class SessionNotificationReceiver extends BroadcastReceiver {

    /**
     * The same id names the Android channel and is passed to both NotificationMessage and the
     * builder. Changing it creates a separate channel.
     */
    private static final String CHANNEL_ID = "group_session_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra gives 0. The close branch cancels by this id and the show branch posts
        // under it, so a reminder and its dismissal must carry the same value.
        int notificationId = intent.getIntExtra("NOTIFICATION_SESSION_ID", 0);

        // Close is handled before anything else, so a dismiss broadcast needs only the id extra.
        if ("PUSH_NOTIFICATION_ACTION_CLOSE".equals(intent.getAction())) {
            notificationManager.cancel(notificationId);
            return;
        }

        String sessionUuid = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
        String eventIdentifier = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");
        String eventName = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_NAME");
        // Without an event name, the app title serves as both the notification title and the
        // stored message title.
        String title = eventName != null ? eventName : MainUtils.getAppTitle();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sessionMeglink = MeglinkUtils.getDetailViewWithIdentifierMeglink(eventIdentifier,
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUuid);

        NotificationMessage notificationMessage = new NotificationMessage(notificationId,
                NotificationMessage.ACTION_OPEN_APP_SESSION, sessionUuid, title, text, sessionMeglink,
                CHANNEL_ID, "session_reminder");
        notificationMessage.setNotificationEventIdentifier(eventIdentifier);
        notificationMessage.setNotificationEventName(eventName);

        // The reminder is stored as unread before either way of showing it, so it reaches the
        // inbox even when it is only shown as a dialog.
        MessageManager.getInstance(context).storeMessage(new Message(sessionUuid, 5, System.currentTimeMillis(),
                title, text, sessionMeglink, false, null));

        // While an activity is visible, only the dialog broadcast is sent and no system
        // notification is posted.
        if (MainUtils.isAnyActivityVisible(context)) {
            BroadcastUtils.sendShowSessionPushNotificationDialogBroadcast(context, notificationMessage);
        } else {
            showNotification(context, notificationManager, notificationMessage);
        }
    }

    private static void showNotification(Context context, NotificationManager notificationManager,
                                         NotificationMessage notificationMessage) {
        // Channels exist only from Android O on. Creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    LocalizationManager.getString("session_reminder_channel_title"), NotificationManager.IMPORTANCE_HIGH));
        }

        Intent contentIntent = new Intent(context, EventsListActivity.class);
        contentIntent.setAction("NOTIFICATION_INTENT");
        contentIntent.putExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE", notificationMessage);
        // NEW_TASK with CLEAR_TASK starts EventsListActivity in a fresh task and drops any
        // existing back stack.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent closeIntent = new Intent(context, SessionNotificationReceiver.class);
        closeIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
        closeIntent.putExtra("NOTIFICATION_SESSION_ID", notificationMessage.getNotificationID());

        // Distinct request codes keep the pending intents of several reminders apart.
        int requestCode = (int) System.currentTimeMillis();
        // Both pending intents are immutable, which newer Android versions require a pending
        // intent to declare.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(notificationMessage.getNotificationTitle())
                .setContentText(notificationMessage.getNotificationContent())
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon))
                .setContentIntent(PendingIntent.getActivity(context, requestCode, contentIntent,
                        PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"),
                        PendingIntent.getBroadcast(context, requestCode, closeIntent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(ColorUtils.getPrimaryColor());
        // Posting again with an id that is already shown replaces that notification instead of
        // adding another.
        notificationManager.notify(notificationMessage.getNotificationID(), builder.build());
    }
}
