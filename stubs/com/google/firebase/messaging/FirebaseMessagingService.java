// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), which
// no registry here serves. A started service: an intent with the messaging event action carries
// one message in its extras and is handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_MESSAGING_EVENT.equals(intent.getAction())
                || ACTION_C2DM_RECEIVE.equals(intent.getAction()))) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
