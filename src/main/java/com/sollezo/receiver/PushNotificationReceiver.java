/*
 * Turns incoming push broadcasts into stored inbox messages and system notifications, or into a
 * data refresh when the payload is flagged silent. onReceive saves the context,
 * NotificationManager, action and extras into public fields that the later methods read, so those
 * methods rely on onReceive having run first on the same instance. After the channel is created
 * and a NotificationMessage is built from the extras, an optional image is downloaded in the
 * background, and dispatchNotification then chooses by action whether to cancel, store and show,
 * or only show. Showing either hands the message to a visible activity as a dialog broadcast or
 * posts a notification, optionally followed by a group summary that folds the texts of the group's
 * active notifications together.
 */
package com.sollezo.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BitmapCompat;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.PushPayload;

/**
 * The close intent built here targets this same class, so tapping Dismiss re-enters onReceive with
 * the close action and the notification ID as an extra.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
    /**
     * These four fields are written by onReceive and act as shared state for every helper below;
     * calling a helper on a fresh instance would find them null.
     */
    public NotificationManager notificationManager;
    public String action;
    public Bundle extras;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        action = intent.getAction();
        extras = intent.getExtras();
        // Returning here means every PushPayload getter and buildNotificationMessage below always
        // receive a non-null bundle.
        if (extras == null) return;

        // silent pushes only trigger a data refresh
        boolean silent = PushPayload.getSilentUpdateFlag(extras).equals("1")
                || PushPayload.getSilentUpdateFlag(extras).equals("true");
        // Only the exact strings "1" and "true" count as silent; any other value falls through to
        // the normal notification path.
        if (silent) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_ALL);
            return;
        }

        // The channel has to exist before anything is posted on Android O and later, so it is set
        // up before the message is built or shown.
        createNotificationChannel();
        NotificationMessage message = buildNotificationMessage(intent);
        // A close broadcast from createCloseIntent carries no image URL; downloadNotificationImage
        // catches any exception and returns null, so such cases end with the app icon.
        String imageUrl = intent.getExtras().getString("imageUrl");
        // The image is downloaded off the calling thread. The message is shown only once the
        // download finishes, and a null bitmap falls back to the app icon. The broadcast is kept
        // open until then, so the process is not ended before the message is stored and shown.
        PendingResult pendingResult = goAsync();
        new AsyncJob.AsyncJobBuilder<Bitmap>()
                .doInBackground(() -> downloadNotificationImage(context, imageUrl))
                .doWhenFinished(bitmap -> {
                    applyImageAndShow(message, context, bitmap);
                    // finish() runs only after the message has been handled, releasing the
                    // broadcast kept open by goAsync.
                    pendingResult.finish();
                })
                .create()
                .start();
    }

    /**
     * Returns null in three cases: the loader gave no bitmap, the bitmap's allocation exceeds
     * 1,000,000 bytes, or any exception was thrown; callers treat null as "use the app icon".
     */
    public static Bitmap downloadNotificationImage(Context context, String url) {
        try {
            Bitmap bitmap = ImageUtils.getBitmapFromUrl(context, url);
            if (bitmap == null) return null;

            // For example, a 600x600 bitmap at 4 bytes per pixel allocates 1,440,000 bytes and is
            // rejected, while 500x500 allocates exactly 1,000,000 and is kept because the test is
            // strictly greater.
            if (BitmapCompat.getAllocationByteCount(bitmap) > 1000 * 1000) {
                // the notification image is too large to display as a Bitmap,
                // so let's set it to null.
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void applyImageAndShow(final NotificationMessage notificationMessage,
                                   final Context context,
                                   Bitmap notificationImage) {
        // buildNotificationMessage returns null only for a null intent, which onReceive already
        // filtered out, so this guard does not trigger from onReceive.
        if (notificationMessage == null) {
            return;
        }

        // Exactly one of image or icon is set; showSingleNotification later prefers the image and
        // falls back to this icon for the large icon.
        if (notificationImage != null) {
            notificationMessage.setNotificationImage(notificationImage);
        } else {
            notificationMessage.setNoticationIcon(BitmapFactory.decodeResource(context
                    .getResources(), R.mipmap.icon));
        }
        dispatchNotification(context, notificationMessage);
    }

    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The same ID string is used as the channel, as the group name on every notification and
        // as the builder channel, so all of them must change together.
        String channelId = "group_push_notifications";
        CharSequence channelName =
                LocalizationManager.getString("push_notification_channel_title");
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

        // Configuration below is applied only when the list of existing channels does not contain
        // this channel object.
        if (!notificationManager.getNotificationChannels().contains(mChannel)) {
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context, R.color.red_color));
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // Android vibration patterns alternate off and on durations in milliseconds: start at
            // once, vibrate 1000 ms, then stay off 1000 ms.
            long[] vibrationPattern = {0, 1000, 1000};
            mChannel.setVibrationPattern(vibrationPattern);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public final PendingIntent createCloseIntent(NotificationMessage notificationMessage) {
        // The broadcast is addressed to this receiver, so it reaches dispatchNotification, which
        // matches the action string set here.
        Intent closeIntent = new Intent(context, com.sollezo.receiver.PushNotificationReceiver.class);
        closeIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
        closeIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", notificationMessage
                .getNotificationID());
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current time truncated to int serves as the request code, so successive
        // PendingIntents get different codes and do not match one another.
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), closeIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    public final NotificationMessage buildNotificationMessage(Intent intent) {
        if (intent == null) {
            return null;
        }

        // A push without an ID gets a random value from 0 to 999, which is also the ID used later
        // to post and cancel the notification.
        int notificationID = intent.getIntExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", new Random().nextInt(1000));
        String title = PushPayload.getTitle(extras);
        if (TextUtils.isEmpty(title)) {
            // An empty or missing title is replaced by the app title so the notification never
            // shows a blank heading.
            title = MainUtils.getAppTitle();
        }

        // The group is always the channel ID string, which showGroupSummary uses to find sibling
        // notifications.
        NotificationMessage notificationMessage = new NotificationMessage(notificationID, 3,
                PushPayload.getUuid(extras), title, PushPayload.getContent(extras),
                PushPayload.getUri(extras),
                "group_push_notifications", PushPayload.getType(extras));
        notificationMessage.setNotificationEventUuid(PushPayload.getEventUuid(extras));
        // The flag is true if either the plain key or the broadcast-style key is present,
        // regardless of its value.
        boolean hasEventUuidExtra = extras.containsKey("event_uuid")
                || extras.containsKey("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA");
        notificationMessage.setEventUuidAvailable(hasEventUuidExtra);
        return notificationMessage;
    }

    public final PendingIntent createContentIntent(NotificationMessage notificationMessage,
                                                   boolean isSummary) {
        // Tapping opens EventsListActivity with the message's ID, content, image, links and the
        // whole message object as extras.
        final Intent notificationIntent = new Intent(context, EventsListActivity.class);
        notificationIntent.setAction("NOTIFICATION_INTENT");
        notificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID",
                notificationMessage.getNotificationID());
        notificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA",
                notificationMessage.getNotificationContent());
        notificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_IMAGE_EXTRA",
                notificationMessage.getNotificationImage());

        // this is the meglink to the notification message in the Inbox
        String messageMeglink = "meglink://message/" + notificationMessage.getNotificationUuid();
        String meglink = isSummary ? MeglinkUtils.MEGLINK_INBOX : messageMeglink;
        notificationIntent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK", meglink);

        notificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA",
                notificationMessage.getNotificationUri());

        // The event UUID extra is added only when an event object is attached, so receivers must
        // handle its absence.
        if (notificationMessage.getNotificationEvent() != null) {
            notificationIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA",
                    notificationMessage.getNotificationEvent().getUuid());
        }
        notificationIntent.putExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE", notificationMessage);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The time-based request code keeps each content intent distinct, matching the approach in
        // createCloseIntent.
        return PendingIntent.getActivity(context, (int)
                System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    public final void dispatchNotification(Context context, NotificationMessage notificationMessage) {
        // A close action only cancels by ID (the summary by its group tag and ID). A receive action
        // stores and shows the message. Any other action shows it only while an activity is
        // visible, otherwise nothing is shown.
        if (isCloseAction()) {
            notificationManager.cancel(notificationMessage.getNotificationID());
            // -1000 under the group tag is the tag and ID that showGroupSummary posts the summary
            // with, so this removes the summary too.
            notificationManager.cancel(notificationMessage.getNotificationGroup(), -1000);
        } else if (isReceiveAction()) {
            storeAndShowNotification(notificationMessage);
        } else if (MainUtils.isAnyActivityVisible(context)) {
            showNotification(notificationMessage);
        }
    }

    public final void storeAndShowNotification(NotificationMessage notificationMessage) {
        // A message whose UUID is already marked displayed is dropped, so a repeated push with the
        // same UUID shows nothing.
        if (notificationMessage == null) {
            return;
        }

        MessageQueries messageQueries = MessageQueries.getInstance(context);
        boolean isMessageDisplayed =
                messageQueries.isMessageDisplayed(notificationMessage.getNotificationUuid());

        if (isMessageDisplayed) {
            return;
        }

        try {
            Message message = storeNotificationMessage(notificationMessage);

            if (message != null) {
                // The URI is replaced before showNotification runs because createContentIntent
                // reads it when building the click intent.
                if (isXmppNotification(notificationMessage)) {
                    // for XMPP notifications the click intent shows the corresponding message,
                    // so we override the content Uri
                    notificationMessage.setNotificationUri(message.getDetailViewMeglink());
                }

                MessageManager messageManager = MessageManager.getInstance(context);
                messageManager.markMessageAsDisplayed(message.getUuid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showNotification(notificationMessage);
    }

    public final Message storeNotificationMessage(NotificationMessage pushNotificationMessage) {
        if (pushNotificationMessage == null) {
            return null;
        }

        // The stored timestamp is the moment of receipt, not any time carried in the payload.
        Message message = new Message(pushNotificationMessage.getNotificationUuid(),
                3, Calendar.getInstance().getTimeInMillis(),
                pushNotificationMessage.getNotificationTitle(),
                pushNotificationMessage.getNotificationContent(),
                pushNotificationMessage.getNotificationUri(),
                false, pushNotificationMessage.getNotificationEvent());
        // The event-UUID flag computed in buildNotificationMessage is carried over so the stored
        // message keeps it.
        message.setEventUuidAvailable(pushNotificationMessage.isEventUuidAvailable());

        MessageManager messageManager = MessageManager.getInstance(context);
        messageManager.storeMessage(message);
        return message;
    }

    public final boolean isCloseAction() {
        // Comparisons are null-safe because intents may arrive without an action.
        return (action != null) && action.equals("PUSH_NOTIFICATION_ACTION_CLOSE");
    }

    public final boolean isReceiveAction() {
        return (action != null) && action.equals("PUSH_NOTIFICATION_ACTION_RECEIVE");
    }

    public final boolean isXmppNotification(NotificationMessage pushNotificationMessage) {
        if (pushNotificationMessage == null) {
            return false;
        }

        // The type match ignores case, so "XMPP_NOTIFICATION" also qualifies.
        return (pushNotificationMessage.getNotificationType() != null) &&
                (pushNotificationMessage.getNotificationType().equalsIgnoreCase("xmpp_notification"));
    }

    public final void showGroupSummary(NotificationMessage notificationMessage) {
        List<StatusBarNotification> notificationList = new ArrayList<>();

        // Only active notifications whose group equals the message's group are collected; this can
        // include a previously posted summary.
        for (StatusBarNotification statusBarNotification : notificationManager
                .getActiveNotifications()) {
            if (notificationMessage.getNotificationGroup() != null) {
                String notificationGroup =
                        statusBarNotification.getNotification().getGroup();
                if (notificationMessage.getNotificationGroup().equals(notificationGroup)) {
                    notificationList.add(statusBarNotification);
                }
            }
        }

        // A summary is built only when at least two grouped notifications are active.
        if (notificationList.size() <= 1) return;

        // The summary also requires an inbox menu item, app-level login and a logged-in attendee;
        // otherwise the single notifications stay as they are.
        if (!MenuManager.getInstance(context).hasInboxItem()
                || !AppConfigurationProvider.isAppLevelLoginEnabled()
                || !NetworkingManager.getInstance(context).isAttendeeLogged()) {
            return;
        }

        PendingIntent contentIntent = createContentIntent(notificationMessage, true);
        PendingIntent closeIntent = createCloseIntent(notificationMessage);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "group_push_notifications");

        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
        StringBuilder stringBuilder = new StringBuilder();

        for (StatusBarNotification statusBarNotification : notificationList) {
            Bundle extras = statusBarNotification.getNotification().extras;
            // "android.text" is the standard extra holding a notification's content text.
            String message = (String) extras.get("android.text");

            if (message != null) {
                // A text containing ":::" is an earlier summary's joined text, so it is split back
                // into lines, reversed, and at most three are shown plus a "more" line.
                if (!message.contains(":::")) {
                    notificationStyle.addLine(message);
                } else {
                    String[] messages = message.split(":::");
                    List<String> messagesList = new ArrayList<>();
                    Collections.addAll(messagesList, messages);
                    Collections.reverse(messagesList);

                    int inboxLinesCount = messagesList.size();
                    // For example, "Hi:::Hello:::" splits into ["Hi", "Hello"] because trailing
                    // empty strings are dropped, reverses to ["Hello", "Hi"], and both lines are
                    // added.
                    if (messagesList.size() > 3) {
                        inboxLinesCount = 3;
                    }
                    for (int i = 0; i < inboxLinesCount; i++) {
                        notificationStyle.addLine(messagesList.get(i).trim());
                    }

                    if (messagesList.size() > 3) {
                        notificationStyle.addLine("+ " + LocalizationManager.getString("more"));
                    }
                }
                // Each text is put at the front with a ":::" separator, so the content text lists
                // the last collected notification first; a later summary splits it again.
                stringBuilder.insert(0, message + ":::");
            }
        }

        builder.setStyle(notificationStyle);
        builder.setContentTitle(LocalizationManager.getString("new_message"));
        builder.setContentText(stringBuilder.toString());
        builder.setGroup(notificationMessage.getNotificationGroup());
        builder.setGroupSummary(true);
        builder.setChannelId("group_push_notifications");
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.icon));
        // This later call replaces the group set above, so the summary always uses the fixed
        // channel string as its group.
        builder.setGroup("group_push_notifications");
        builder.setColor(ColorUtils.getPrimaryColor());
        builder.addAction(R.drawable.action_cancel,
                LocalizationManager.getString("dismiss"), closeIntent);
        builder.addAction(R.drawable.action_done,
                LocalizationManager.getString("view"), contentIntent);
        builder.setContentIntent(contentIntent);

        Notification summary = builder.build();
        // The notification just posted for this message is removed, because the summary will stand
        // in for it.
        notificationManager.cancel(notificationMessage.getNotificationID());

        // With exactly two notifications, cancelAll also clears the other one before the summary
        // is posted.
        if (notificationList.size() == 2) {
            notificationManager.cancelAll();
        }

        // Posting under the group tag with ID -1000 means a new summary replaces the previous one
        // instead of stacking.
        notificationManager.notify(notificationMessage.getNotificationGroup(), -1000, summary);
    }

    public final void showNotification(NotificationMessage notificationMessage) {
        // When an activity is on screen the message goes to it as a dialog broadcast, and no
        // system notification is posted.
        if (MainUtils.isAnyActivityVisible(context)) {
            BroadcastUtils.sendPushNotificationDialogBroadcast(context, notificationMessage);
        } else {
            showSingleNotification(notificationMessage);
        }
    }

    public final void showSingleNotification(NotificationMessage notificationMessage) {
        PendingIntent contentIntent = createContentIntent(notificationMessage, false);
        PendingIntent closeIntent = createCloseIntent(notificationMessage);

        Bitmap notificationImage = notificationMessage.getNotificationImage();
        // The downloaded image is preferred; otherwise the icon set in applyImageAndShow is used.
        Bitmap largeIcon = notificationImage != null ? notificationImage : notificationMessage
                .getNoticationIcon();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "group_push_notifications")
                .setContentTitle(notificationMessage.getNotificationTitle())
                .setContentText(notificationMessage.getNotificationContent())
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setChannelId("group_push_notifications")
                .setGroup("group_push_notifications")
                .addAction(R.drawable.action_cancel,
                        LocalizationManager.getString("dismiss"), closeIntent)
                .addAction(R.drawable.action_done,
                        LocalizationManager.getString("view"), contentIntent)
                .setGroupSummary(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(ColorUtils.getPrimaryColor());

        Notification notification = builder.build();
        // The flags are added after build() so they combine with what the builder already set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // add sound and lights
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Posting with the message ID replaces any notification already shown under the same ID.
        notificationManager.notify(notificationMessage.getNotificationID(), notification);

        boolean isEventsListEnabled = AppConfigurationProvider.isEventsListEnabled();
        // The group summary is tried only when the events list is disabled in the app
        // configuration.
        if (!isEventsListEnabled) {
            showGroupSummary(notificationMessage);
        }
    }
}
