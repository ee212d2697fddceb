package com.sollezo.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.receiver.PushNotificationReceiver;

import java.util.Map;

/**
 * Receives push messages (sent by Amazon SNS through FCM) and hands each one's data payload to
 * PushNotificationReceiver, which stores and shows it.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, PushNotificationReceiver.class);
        intent.setAction(AWSConfiguration.PUSH_NOTIFICATION_ACTION_RECEIVE);
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        sendBroadcast(intent);
    }
}
