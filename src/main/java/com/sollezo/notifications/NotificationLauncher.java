/*
 * Resolves the notification that the application object holds as pending into a link to open. It
 * logs the open, picks a target path from the notification's action, and marks the message read
 * both in MessageManager and on the notification. It then clears the pending notification so it is
 * handled once.
 */
package com.sollezo.notifications;

import android.content.Context;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.meglinks.MeglinkUtils;

public class NotificationLauncher {

    public Context context;
    public final MessageManager messageManager;


    public NotificationLauncher(Context context) {
        this.context = context;

        messageManager = MessageManager.getInstance(context);
    }


    /**
     * Returns null when nothing is pending. Otherwise it returns the path chosen below passed
     * through constructMeglinkWithEventIdentifier, which receives null for an unknown action.
     */
    public String launchNotification() {
        String notificationLaunchUrl = null;


        NotificationMessage notification = MultiEventsApplication.getInstance().getNotificationMessage();

        if (notification == null) {
            return null;
        }


        LoggingUtils.logEvent(context,null,"navigation","open_notification_link",notification.getNotificationUri());

        switch(notification.getAction()) {
            case NotificationMessage.ACTION_OPEN_MP_MESSAGE:
                String path = notification.getNotificationUri();
                notificationLaunchUrl = path;

                // The message is stored under the notification uuid; the path is where it leads.
                messageManager.markMessageAsRead(notification.getNotificationUuid());
                notification.markAsRead();

                break;

            case NotificationMessage.ACTION_OPEN_APP_SESSION:
                String uuid = notification.getNotificationUuid();
                String eventIdentifer = notification.getNotificationEventIdentifier();

                // A session action builds a detail-view link from the event identifier, the
                // SESSION alias and the notification uuid.
                notificationLaunchUrl = MeglinkUtils.getDetailViewWithIdentifierMeglink(eventIdentifer, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, uuid);

                messageManager.markMessageAsRead(uuid);
                notification.markAsRead();
                break;

            default: // Unknown action.
                break;
        }

        // Cleared after every action, unknown ones included, so a second call returns null until a
        // new notification is stored.
        MultiEventsApplication.getInstance().setNotificationMessage(null);

        return MeglinkUtils.constructMeglinkWithEventIdentifier(notificationLaunchUrl);
    }

}
