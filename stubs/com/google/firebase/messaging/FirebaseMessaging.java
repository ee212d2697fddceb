// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging), which no
// registry here serves. No push service can be reached here, so the registration token is the
// device's installation id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.sollezo.Installation;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The registration token of this device (its installation id), as an already completed task.
     */
    public Task<String> getToken() {
        return Tasks.forResult(Installation.id(FirebaseApp.getInstance().getApplicationContext()));
    }
}
