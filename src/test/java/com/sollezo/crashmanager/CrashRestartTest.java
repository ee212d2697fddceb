package com.sollezo.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception on the main thread: the app restarts itself once, a repeated one goes to the system. */
@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    private final AppHost host = new AppHost();
    private final List<Throwable> toSystem = new ArrayList<>();

    /**
     * Android's default handler is in place before the app starts (Robolectric's process has none), and the app wraps
     * it as at its start; the process exit that follows a crash is stopped.
     */
    @Before
    public void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> toSystem.add(throwable));
        CrashHandler.INSTANCE.setupCrashHandler(RuntimeEnvironment.getApplication());
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void noHandler() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The same uncaught exception each time, as Android hands it on; the restart the app starts (or null). */
    private Intent crash() {
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("fault"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            // the process ends here
        }
        return shadowOf(host.current()).getNextStartedActivity();
    }

    /** Tech Week's screen of this link, a crash, and the new process started with the app's restart intent. */
    private void crashAndRestartOn(String link) throws InterruptedException {
        host.launchEvent("Tech Week 2038");
        FragmentLauncher.handleMeglink(host.current(), new Meglink(link));
        host.run(1500);
        Intent restart = crash();
        EventsManager.getInstance().setCurrentEvent(null); // the new process has no event open
        host.start(restart);
    }

    @Test
    public void theRestartOpensTheEventAndScreenWhereItCrashed() throws Exception {
        crashAndRestartOn("meglink://booth/tw-booth-2");
        // Quark Devices' detail in Tech Week.
        assertTrue(host.waitFor("Add to my plan", 30000));
        assertTrue(host.visibleTexts().contains("Quark Devices"));
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("techweek", EventsManager.getInstance().getCurrentEvent().getIdentifier());
        assertTrue(toSystem.isEmpty());
    }

    @Test
    public void theSameCrashAfterTheRestartGoesToTheSystemHandler() throws Exception {
        crashAndRestartOn("meglink://booth/collection");
        assertTrue(host.waitFor("Quark Devices", 30000));
        assertEquals(MainActivity.class, host.current().getClass());
        assertNull(crash());
        assertEquals(1, toSystem.size());
    }
}
