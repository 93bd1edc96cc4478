/*
 * Calls the app's onCreate again on the Robolectric application to act as a later launch. One test
 * checks that the encryption keys made on the first launch survive the relaunch; the other checks
 * that the RAM flag follows the memory size that ActivityManager reports.
 */
package com.calvavex.psm.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PACSScanMobileAppTest
{
    @Test
    public void keysAreMadeOnTheFirstLaunchOnly()
    {
        PACSScanMobileApp app = (PACSScanMobileApp) RuntimeEnvironment.getApplication();
        byte[] realmKey = PACSScanMobileApp.mStandardDevicePreferences.getRealmEncryptionKey();
        String storageKey = PACSScanMobileApp.mStandardDevicePreferences.getInternalStorageEncryptionKey();
        // Realm takes a 64-byte encryption key.
        assertEquals(64, realmKey.length);
        assertFalse(storageKey.isEmpty());
        // Robolectric's own start of the application already ran the first launch, so the flag is
        // cleared here.
        assertFalse(PACSScanMobileApp.mStandardDevicePreferences.getIsFirstLaunch());

        app.onCreate();

        assertArrayEquals(realmKey, PACSScanMobileApp.mStandardDevicePreferences.getRealmEncryptionKey());
        assertEquals(storageKey, PACSScanMobileApp.mStandardDevicePreferences.getInternalStorageEncryptionKey());
    }

    @Test
    public void theRamFlagFollowsTheDevicesMemory()
    {
        PACSScanMobileApp app = (PACSScanMobileApp) RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4 × 1073741824 = 4294967296 bytes is under 5 GiB, so the flag is true. Exactly 5 GiB
        // gives false, so the test is strictly less than.
        memoryInfo.totalMem = 4L * 1073741824L;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        app.onCreate();
        assertTrue(PACSScanMobileApp.mDefaultPref.getIsDeviceRamLessThan5GB());

        memoryInfo.totalMem = 5L * 1073741824L;
        app.onCreate();
        assertFalse(PACSScanMobileApp.mDefaultPref.getIsDeviceRamLessThan5GB());
    }
}
