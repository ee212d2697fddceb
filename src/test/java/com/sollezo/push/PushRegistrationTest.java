/*
 * Checks push registration when the app starts. The first test waits until the event topic is
 * stored. It then checks the device token, the endpoint ARN's prefix, the registered flag and the
 * event's topic, and that an installed package update registers again when the stored topic
 * differs. The second test stores a login on its own backend before the launch. It then checks
 * that bringing the app to the front posts the saved endpoint to the networking server and sets
 * the device-token-registered flag.
 */
package com.sollezo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.sollezo.ApplicationManager;
import com.sollezo.Installation;
import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.scan.ScansTestSupport;
import com.sollezo.utils.BroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void startRegistersTheDeviceForTheAppAndEventTopics() throws Exception {
        AppHost host = new AppHost();
        host.launchEvent("Fair Expo 2038");
        // the registered mark is kept just before the topic
        assertTrue(host.waitUntil(() -> PushUtils.getEventSNSTopic(host.current()) != null, 30000));

        SharedPreferences preferences = ApplicationManager.getInstance(host.current()).getAppSharedPreferences();
        assertEquals(Installation.id(host.current()), preferences.getString("SHARED_PREFS_DEVICE_TOKEN", null));
        assertTrue(preferences.getString("SHARED_PREFS_KEY_ENDPOINT_ARN", "").startsWith("arn:aws:sns:eu-west-1:000000000000:endpoint/GCM/sollezo/"));
        assertTrue(PushUtils.isEventSNSTopicRegistered(host.current()));
        assertEquals("arn:aws:sns:eu-west-1:000000000000:fairexpo", PushUtils.getEventSNSTopic(host.current()));

        // An installed update of the event's configuration whose topic differs from the registered one registers again.
        PushUtils.setEventSNSTopic(host.current(), "arn:aws:sns:eu-west-1:000000000000:fairexpo-old");
        Bundle update = new Bundle();
        update.putString("BROADCAST_PARAM_PACKAGE_NAME", "android_general");
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED, update);
        // Waiting until the configured topic is stored again shows that the update ran the
        // registration anew rather than keeping the edited value.
        assertTrue(host.waitUntil(() -> "arn:aws:sns:eu-west-1:000000000000:fairexpo".equals(PushUtils.getEventSNSTopic(host.current())), 30000));
    }

    @Test
    @Config(instrumentedPackages = "com.sollezo.backend")
    public void aLoggedAttendeesDeviceIsRegisteredWithTheNetworkingServerWithItsEndpoint() throws Exception {
        // The backend is created before the launch so that the stored login can point at it. It is
        // stopped in finally so that a failed assertion does not leave it running.
        Backend backend = new Backend(0, new File("."));
        try {
            ScansTestSupport.storeLogin(backend, "mia@example.org");
            AppHost host = new AppHost();
            host.launchEvent("Fair Expo 2038");
            SharedPreferences preferences = ApplicationManager.getInstance(host.current()).getAppSharedPreferences();
            // the endpoint is kept before the event's topic, which ends the start's registration
            assertTrue(host.waitUntil(() -> PushUtils.getEventSNSTopic(host.current()) != null, 30000));
            // This is read after the wait, so it holds the value that the later device
            // registration must send.
            String arn = preferences.getString("SHARED_PREFS_KEY_ENDPOINT_ARN", null);

            // The screen that comes to the front next registers the device with its push endpoint.
            host.home();
            host.front();
            // The request log entry must match the method, the path and the JSON body exactly,
            // with the ARN inlined into the body.
            assertTrue(host.waitUntil(() -> backend.requests.contains("POST /networking/me/register_device {\"arn\":\"" + arn + "\"}"), 30000));
            assertTrue(host.waitUntil(() -> preferences.getBoolean("SHARED_PREFS_DEVICE_TOKEN_REGISTERED", false), 30000));
        } finally {
            backend.stop();
        }
    }
}
