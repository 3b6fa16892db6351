package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.velnora.eric.calibrebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J37: the start-up check ends unpaid without Play services, and a purchase attempt says so. */
@RunWith(RobolectricTestRunner.class)
public class LicenseHandlerTest {

    /** The host the app gives the licence handler (its activities), reduced to the Host calls. */
    public static class HostActivity extends Activity implements BaseLicenseHandler.Host {
        int refreshed;

        @Override
        public void onLicenseChanged() {
        }

        @Override
        public Activity getActivity2() {
            return this;
        }

        @Override
        public void refreshView() {
            refreshed++;
        }
    }

    @Test
    public void startCheckEndsUnpaidWithoutPlayServices() {
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1e2d4c5b6a7980");
        AppHolder.init(host);

        LicenseHandler license = new LicenseHandler(host);
        license.checkLicense();
        assertFalse(AppSettings.isPro);
        assertTrue(AppSettings.storeUnavailable);
        assertTrue(AppSettings.licenseChecked);
        assertEquals(1, host.refreshed);

        license.launchPurchase();
        assertEquals(host.getString(R.string.play_services_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPro);
    }
}
