/*
 * Covers the gates an event start passes before the home screen: password, licence, loading and
 * splash screens, and the welcome video. eventsList completes the first launch up to the events
 * list. It then merges the test's settings into the event's general config.json on the device
 * before the event is opened, so each test controls which gates apply. Each test then taps the
 * event and follows the gates in the order the app shows them.
 */
package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.widget.VideoView;

import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The gates an event's start passes before its home screen: the password, the licence, the welcome video, and the
 * loading and splash screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGatesTest {

    private final AppHost host = new AppHost();

    /** A first start up to the events list, with these settings in Fair Expo's general configuration on the device. */
    private void eventsList(String settings) throws Exception {
        host.launch(null);
        assertTrue(host.waitFor("I agree", 30000));
        host.tap("I agree");
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        // The device copy of the event's general configuration is only read after the events list
        // shows, when the bundled content has been extracted.
        File config = new File(EventsManager.getInstance().getEventFromIdentifier("fairexpo").getSubpackageDirectory("android_general"), "config.json");
        JSONObject general = new JSONObject(Files.readString(config.toPath()));
        JSONObject changes = new JSONObject(settings);
        // Each top-level key of the settings replaces or adds that key under 'config'; for example
        // {event_password: 'Expo'} sets config.event_password to "Expo". org.json parses
        // leniently, which is why single-quoted strings and bare keys are accepted.
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            general.getJSONObject("config").put(key, changes.get(key));
        }
        // The file is rewritten before the event is tapped, so the start reads the changed
        // settings.
        Files.writeString(config.toPath(), general.toString());
    }

    @Test
    public void aPasswordProtectedEventAsksForItsPasswordBeforeTheLicenceAndCancelLeavesIt() throws Exception {
        // The configured password is 'Expo' while the accepted entry is 'expo', so the test
        // expects the comparison to ignore case.
        eventsList("{event_password: 'Expo'}");
        host.tap("Fair Expo 2038");
        assertTrue(host.waitFor("Event access", 30000));
        assertTrue(host.tap("Cancel"));
        host.run(2000);
        assertEquals(EventsListActivity.class, host.current().getClass());
        assertFalse(host.visibleTexts().contains("Event access"));

        host.tap("Fair Expo 2038");
        assertTrue(host.waitFor("Event access", 30000));
        // A wrong entry must keep the dialog open with its error, and the licence only follows a
        // right one.
        host.type("Password", "wrong");
        host.tap("Verify");
        assertTrue(host.waitFor("The password is not correct.", 30000));
        host.type("Password", "expo");
        host.tap("Verify");
        assertTrue(host.waitFor("I accept", 30000));
        assertFalse(host.visibleTexts().contains("Event access"));
    }

    @Test
    public void theLoadingScreenGoesAfterTheStartAndTheSplashScreenOnAReturnOpensItsLink() throws Exception {
        eventsList("{splash_screen: {enabled: true, duration: 4, image: 'images/loading.png', link: 'meglink://booth/collection'}}");
        host.tap("Fair Expo 2038");
        assertTrue(host.waitFor("I accept", 30000));
        assertNotNull(host.shown(R.id.mainBackground));
        host.tap("I accept");
        // mainBackground is the loading screen during the first start; it must go once the licence
        // is accepted and the home screen is shown.
        host.waitUntil(() -> host.shown(R.id.mainBackground) == null, 30000);
        assertNull(host.shown(R.id.mainBackground));
        assertTrue(host.visibleTexts().contains("Highlights"));

        host.home();
        host.run(1000);
        host.front();
        // On a return from home the same view shows the splash image, and a click on it opens the
        // configured booth collection link.
        assertTrue(host.shown(R.id.mainBackground).performClick());
        assertTrue(host.waitFor("Acme Tools", 30000));
        assertEquals("Exhibitors", host.current().getTitle().toString());
    }

    @Test
    public void theWelcomeVideoPlaysAfterTheLicenceOnlyOnce() throws Exception {
        eventsList("{welcome_video_file: 'welcome.mp4'}");
        File video = new File(EventsManager.getInstance().getEventFromIdentifier("fairexpo").getSubpackageDirectory("android_general"), "welcome.mp4");
        // Only a file at the configured name is needed for the player to open; its 16 bytes are
        // never decoded here.
        Files.write(video.toPath(), new byte[16]);
        host.tap("Fair Expo 2038");
        assertTrue(host.waitFor("I accept", 30000));
        host.tap("I accept");
        host.run(4000);
        DialogFragment player = (DialogFragment) host.current().getFragmentManager().findFragmentByTag("EVENT_WELCOME_VIDEO_DISPLAYED");
        assertTrue(player.getDialog().isShowing());
        // the video plays to its end
        VideoView videoView = (VideoView) host.shown(R.id.video_view);
        // The completion listener is called directly, as the end of playback would call it; the
        // player must then be removed.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        host.run(500);
        assertFalse(player.isAdded());

        host.current().onBackPressed();
        host.run(2000);
        // The second start of the same event must reach MainActivity with no player fragment under
        // its tag, so the video plays only once.
        host.tap("Fair Expo 2038");
        host.run(5000);
        assertEquals(MainActivity.class, host.current().getClass());
        assertNull(host.current().getFragmentManager().findFragmentByTag("EVENT_WELCOME_VIDEO_DISPLAYED"));
    }
}
