package com.sollezo.main;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstLaunchReachesTheEventHomeScreen() throws Exception {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.sollezo.androidx-startup");
        ActivityController<EventsListActivity> controller = Robolectric.buildActivity(EventsListActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(controller.get());
    }
}
