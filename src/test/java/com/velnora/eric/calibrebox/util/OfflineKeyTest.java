package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J39: the device code is shown, and a wrong offline key is refused. */
@RunWith(RobolectricTestRunner.class)
public class OfflineKeyTest {

    @Test
    public void wrongKeyIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1e2d4c5b6a7980");
        AppHolder.init(app);

        String deviceCode = LicenseHandler.encodeDeviceId();
        assertFalse(deviceCode.trim().isEmpty());
        assertFalse(LicenseHandler.activateKey("12345z6789"));
        assertFalse(LicenseHandler.activateKey(deviceCode));
        assertFalse(AppSettings.isPro);
    }
}
