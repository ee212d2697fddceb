package com.sollezo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.backend.Backend;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.host.AppHost;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import unnamed.ApiClientProvider;

/**
 * An event whose content is not on the device is downloaded from the stand-in backend when tapped in the events list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sollezo.backend")
public class EventDownloadTest {

    private final AppHost host = new AppHost();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0, new File("."));
        ApiClientProvider.setNetworkingBaseUrl(backend.url("networking/"));
        ApiClientProvider.setContentBaseUrl(backend.url("content/"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void tappingAnEventNotOnTheDeviceDownloadsItAndOpensIt() throws Exception {
        host.launch(null);
        assertTrue(host.waitFor("I agree", 30000));
        host.tap("I agree");
        assertTrue(host.waitFor("Tech Week 2027", 30000));
        host.run(3000);
        Event event = EventsManager.getInstance().getEventFromIdentifier("techweek");
        FileUtils.deleteRecursive(event.getPackageDirectory());
        host.launch(null);
        assertTrue(host.waitFor("Tap to download", 30000));
        assertFalse(event.isContentOnDevice());

        assertTrue(host.tap("Tech Week 2027"));
        assertTrue(host.waitFor("Highlights", 30000));
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("Tech Week 2027", host.current().getTitle().toString());
        assertTrue(event.isContentOnDevice());
    }
}
