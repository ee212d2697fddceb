package com.sollezo.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (README: "Start the app"): launches the launcher, optionally with a link as a
 * VIEW intent (system property "link"), lets the start-up work run, taps the views whose texts system property "tap"
 * names (comma-separated, one after the other), prints the screen's title and texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        AppHost host = new AppHost();
        host.launch(System.getProperty("link"));
        long millis = Long.getLong("seconds", 8) * 1000;
        Activity activity = host.run(millis);
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.isEmpty()) {
                System.out.println("Tap \"" + text + "\": " + (host.tap(text) ? "done" : "not shown"));
                activity = host.run(millis);
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : host.visibleTexts()) {
            System.out.println("  " + text);
        }
        host.screenshot("target/screenshot.png");
        System.out.println("Screenshot: target/screenshot.png");
    }
}
