/*
 * Sends app-internal notifications two ways: BroadcastEvent objects posted on the default
 * EventBus, and Android broadcast intents for push messages and session reminders. The EventBus
 * methods wrap an action, and optionally a Bundle, in a new BroadcastEvent and all end in
 * EventBus.getDefault().post, which delivers it to subscribers registered for that event type. The
 * intent methods copy fields from a NotificationMessage into extras under fixed keys and call
 * Context.sendBroadcast; they return quietly on a null context or message.
 */
package com.sollezo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.constants.NetworkingConstants;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.receiver.SessionNotificationReceiver;

import org.greenrobot.eventbus.EventBus;

public class BroadcastUtils {

    public static void sendBroadcastEvent(BroadcastEvent.BroadcastEventAction action) {
        BroadcastEvent broadcastEvent = new BroadcastEvent(action);
        EventBus.getDefault().post(broadcastEvent);
    }

    /**
     * Every other EventBus helper here ends in this post, so subscribers see identical events
     * regardless of the entry point.
     */
    public static void sendBroadcastEvent(BroadcastEvent broadcastEvent) {
        EventBus.getDefault().post(broadcastEvent);
    }

    public static void sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction action, Bundle bundle) {
        BroadcastEvent broadcastEvent = new BroadcastEvent(action);
        broadcastEvent.setBundle(bundle);

        sendBroadcastEvent(broadcastEvent);
    }

    /**
     * Receivers read the value under the single key BROADCAST_PARAM, whichever of the three
     * supported types it has.
     */
    public static void sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction action, Object param) {
        BroadcastEvent broadcastEvent = new BroadcastEvent(action);
        Bundle bundle = new Bundle();

        // A null param, an empty string or any unsupported type leaves the bundle empty, but an
        // empty bundle is still attached, so receivers get a non-null bundle without that key.
        if (param != null) {
            // Meglink goes in as a Parcelable and NetworkResult as a Serializable, so receivers
            // must use the matching getter.
            if (param instanceof Meglink) {
                bundle.putParcelable("BROADCAST_PARAM", (Meglink) param);
            } else if (param instanceof NetworkingConstants.NetworkResult) {
                bundle.putSerializable("BROADCAST_PARAM", (NetworkingConstants.NetworkResult) param);
            } else if (param instanceof String) {
                String value = (String) param;
                if (!TextUtils.isEmpty(value)) {
                    bundle.putString("BROADCAST_PARAM", value);
                }
            }
        }
        broadcastEvent.setBundle(bundle);

        sendBroadcastEvent(broadcastEvent);
    }

    /**
     * To show in-app push message
     */
    public static void sendPushNotificationDialogBroadcast(Context context, NotificationMessage notificationMessage) {
        if (context == null) {
            return;
        }
        if (notificationMessage == null) {
            return;
        }
        Bitmap icon = notificationMessage.getNotificationImage();
        // This intent names only an action, so it reaches any receiver registered for that action
        // string.
        Intent pushNotificationIntent = new Intent("PUSH_NOTIFICATION_INTENT_ACTION");
        pushNotificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA", notificationMessage.getNotificationContent());
        pushNotificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_IMAGE_EXTRA", icon);
        pushNotificationIntent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK",
                "meglink://message/" + notificationMessage.getNotificationUuid());
        pushNotificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA", notificationMessage.getNotificationUri());

        // The event UUID extra is added only when the message has an event, so receivers must
        // allow it to be absent.
        if (notificationMessage.getNotificationEvent() != null) {
            pushNotificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA",
                    notificationMessage.getNotificationEvent().getUuid());
        }
        context.sendBroadcast(pushNotificationIntent);
    }

    /**
     * Sends the close action for the given session notification to SessionNotificationReceiver
     */
    public static void sendSessionReminderBroadcast(Context context, int sessionId) {
        if (context == null) {
            return;
        }
        // An explicit intent to SessionNotificationReceiver, so only that receiver gets this close
        // action for the given session id.
        Intent sessionNotificationIntent = new Intent(context, SessionNotificationReceiver.class);
        sessionNotificationIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
        sessionNotificationIntent.putExtra("NOTIFICATION_SESSION_ID", sessionId);
        sessionNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.sendBroadcast(sessionNotificationIntent);
    }

    /**
     * To show in-app session reminder
     */
    public static void sendShowSessionPushNotificationDialogBroadcast(Context context, NotificationMessage notificationMessage) {
        if (context == null) {
            return;
        }
        if (notificationMessage == null) {
            return;
        }
        // Unlike the push message broadcast, the text goes under the standard Intent.EXTRA_TEXT
        // key and the session details go under their own keys, with no image or meglink.
        Intent pushNotificationIntent = new Intent("SESSION_NOTIFICATION_INTENT_ACTION");
        pushNotificationIntent.putExtra(Intent.EXTRA_TEXT,
                notificationMessage.getNotificationContent());
        pushNotificationIntent.putExtra("NOTIFICATION_SESSION_UUID",
                notificationMessage.getNotificationUuid());
        pushNotificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_NAME",
                notificationMessage.getNotificationEventName());
        pushNotificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER",
                notificationMessage.getNotificationEventIdentifier());
        context.sendBroadcast(pushNotificationIntent);
    }
}
