package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.sollezo.ApplicationUtils;
import com.sollezo.host.AppHost;
import com.sollezo.host.ShadowAppUpdateManagerFactory;
import com.sollezo.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * App updates from the store (the Play library's FakeAppUpdateManager as the host's Play Store), checked
 * 10 seconds after a screen opens on any start but the first.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreUpdateTest {

    private final AppHost host = new AppHost();

    /** A first start up to the events list, then a store that has version 2 of the app, updatable as given. */
    private FakeAppUpdateManager storeWithVersion2(int allowedType) throws Exception {
        host.launch(null);
        assertTrue(host.waitFor("I agree", 30000));
        host.tap("I agree");
        assertTrue(host.waitFor("Fair Expo 2038", 30000));
        ShadowAppUpdateManagerFactory.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(2, allowedType);
        return ShadowAppUpdateManagerFactory.store;
    }

    @Test
    public void aNewerStoreVersionShowsTheUpdateDialogWhoseYesOpensTheStore() throws Exception {
        storeWithVersion2(AppUpdateType.FLEXIBLE);
        // the app content names the store's newest version
        File config = new File(StorageUtils.getInstance().getAppContentStoragePath(), "android_app/config.json");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceFirst("\"store_version_code\": *0", "\"store_version_code\": 2"));
        host.launch(null);
        assertTrue(host.waitFor("Update available", 30000));
        assertEquals(1, ApplicationUtils.getStoreUpdateDialogDisplayCounter(host.current()));

        assertTrue(host.tap("Yes"));
        host.run(500);
        assertTrue(host.handedOn.stream().anyMatch(intent -> intent.getDataString().startsWith("market://details?id=")));
    }

    @Test
    public void aStoreThatAllowsAnImmediateUpdateStartsPlaysUpdateFlow() throws Exception {
        FakeAppUpdateManager store = storeWithVersion2(AppUpdateType.IMMEDIATE);
        host.launch(null);
        assertTrue(host.waitUntil(store::isImmediateFlowVisible, 40000));
        assertFalse(host.visibleTexts().contains("Update available"));
    }
}
