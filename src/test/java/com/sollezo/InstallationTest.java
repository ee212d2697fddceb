/*
 * Checks that the installation id is stored in shared preferences and that the same id comes back
 * after the in-memory caches are cleared.
 */
package com.sollezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

    @Test
    public void theDeviceIdIsKeptAcrossProcesses() {
        Context context = RuntimeEnvironment.getApplication();
        String id = Installation.id(context);
        assertNotNull(id);
        // Stored under key "device_id" in the private preferences file "device_id.xml".
        assertEquals(id, context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));

        // A new process starts with empty static caches and reads the stored id back.
        Installation.deviceId = null;
        Installation.cachedInstallationId = null;
        // With both caches cleared, equality here requires the id to be read back from storage.
        assertEquals(id, Installation.id(context));
    }
}
