/*
 * Runs the app's content package update against the backend that AppHost starts, observing it
 * through EventBus broadcasts collected by this test instance. Each test starts the backend and
 * launches the event first, registers for broadcasts afterwards and unregisters before stopping
 * the backend. Update runs are tracked through the static BaseActivity.performingAppContentUpdate
 * flag, which both tests poll for up to 10 s at a time until a run ends.
 */
package com.sollezo.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.backend.Backend;
import com.sollezo.host.AppHost;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.utils.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * App content packages checked against the stand-in backend by the activities of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class AppPackagesUpdateTest {

    private final AppHost host = new AppHost();
    /**
     * Filled by onBroadcast. Each test clears it just before the call it checks, so earlier
     * broadcasts cannot satisfy the assertions.
     */
    private final List<BroadcastEvent> broadcasts = new ArrayList<>();
    private Backend backend;

    @Subscribe
    public void onBroadcast(BroadcastEvent broadcast) {
        broadcasts.add(broadcast);
    }

    @Before
    public void startBackendAndApp() throws Exception {
        backend = AppHost.startBackend();
        host.launchEvent("Fair Expo 2038");
        // Registration follows the launch, so broadcasts sent before it are not recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopBackend() {
        // Unregisters so the default bus, which outlives the test, keeps no reference to this
        // instance.
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Test
    public void aNewerAppPackageReplacesTheInstalledOne() throws Exception {
        // until the start's updates are done
        for (int i = 0; i < 100 && !((BaseActivity) host.current()).canPerformAppContentUpdate(); i++) {
            host.run(100);
        }
        // the installed package is older than the served one
        File config = new File(StorageUtils.getInstance().getAppContentStoragePath(), "android_app/config.json");
        // Rewrites the installed version 1 to 0 so the served package counts as newer. The regex
        // allows any number of spaces after the colon.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceFirst("\"version\": *1", "\"version\": 0"));
        broadcasts.clear();
        assertTrue(((BaseActivity) host.current()).performAppContentUpdate(false, false));
        for (int i = 0; i < 100 && BaseActivity.performingAppContentUpdate; i++) {
            host.run(100);
        }
        assertTrue(broadcasts.stream().anyMatch(broadcast -> broadcast.getBroadcastEventAction()
                == BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED));
        // The in-memory configuration must report version 1, matching the rewritten file.
        assertEquals(1, EventsManager.getInstance().getConfiguration("android_app").getPackageVersion());
        assertTrue(Files.readString(config.toPath()).contains("\"version\": 1"));
        // The folder beside the package with the _tmp suffix must be gone after the install.
        assertFalse(new File(config.getParentFile().getPath() + "_tmp").exists());
    }

    @Test
    public void appPackagesUpdateOnceAcrossActivities() throws Exception {
        for (int i = 0; i < 100 && BaseActivity.performingAppContentUpdate; i++) {
            host.run(100);
        }
        broadcasts.clear();
        assertTrue(((BaseActivity) host.current()).performAppContentUpdate(false, false));
        // A second call while the first run is busy returns false instead of starting another run.
        assertFalse(((BaseActivity) host.current()).performAppContentUpdate(false, false));
        for (int i = 0; i < 100 && BaseActivity.performingAppContentUpdate; i++) {
            host.run(100);
        }
        assertTrue(broadcasts.stream().anyMatch(broadcast -> broadcast.getBroadcastEventAction()
                == BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED));
        // Once the run has ended, a new one may start.
        assertTrue(((BaseActivity) host.current()).performAppContentUpdate(false, false));
        // the flag is static: the next test's start finds it as this update leaves it
        for (int i = 0; i < 100 && BaseActivity.performingAppContentUpdate; i++) {
            host.run(100);
        }
    }

}
