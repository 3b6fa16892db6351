/*
 * Drives the app through AppDriver under Robolectric along two licence paths. With Google Play
 * services installed, the start leaves the store available and the app unpaid, the About dialog
 * names the free licence, and buying pro is refused without a toast. With the services package
 * removed, the start marks the store unavailable and buying pro shows a toast. drawerRow finds
 * drawer entries by their visible text.
 */
package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.StartApp;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J37, J38: the licence check at start runs Play billing and ends unpaid; buying pro is refused. */
@RunWith(RobolectricTestRunner.class)
public class LicenseHandlerTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void startQueriesBillingAndPurchaseIsRefused() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        AppDriver.settle();
        assertFalse(AppSettings.storeUnavailable);
        assertFalse(AppSettings.isPro);

        drawerRow(home, R.string.drawer_about).performClick();
        AppDriver.settle();
        // The latest dialog is the one the About click opened; contains is used, so other text may
        // surround the free-licence string.
        TextView appInfo = ShadowDialog.getLatestDialog().findViewById(R.id.about_appinfo);
        assertTrue(appInfo.getText().toString().contains(home.getString(R.string.about_build_license_free)));
        ShadowDialog.getLatestDialog().dismiss();

        // The purchase starts only once setup and the inventory query have ended; the stand-in refuses it.
        drawerRow(home, R.string.drawer_buy_pro).performClick();
        AppDriver.settle();
        // The refusal shows only in the IabHelper log, as response code 4 with its meaning, and no
        // toast follows it.
        assertTrue(ShadowLog.getLogsForTag("IabHelper").stream()
                .anyMatch(log -> log.msg.endsWith("Unable to buy item, Error response: 4:Item unavailable")));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPro);
    }

    @Test
    public void withoutPlayServicesPurchaseSaysPlayServicesMissing() throws Exception {
        AppDriver.onboardToHome();
        // Removing the package from Robolectric's package manager before launching again makes
        // this start find no services.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        Activity home = StartApp.launch();
        assertTrue(AppSettings.storeUnavailable);
        assertFalse(AppSettings.isPro);

        drawerRow(home, R.string.drawer_buy_pro).performClick();
        assertEquals(home.getString(R.string.play_services_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPro);
    }

    /**
     * Package-level so OfflineKeyTest reuses it; it gives null when nothing in the drawer shows
     * the text, and the caller's performClick then throws NullPointerException.
     */
    static View drawerRow(Activity home, int text) {
        return withText(home.findViewById(R.id.drawer), home.getString(text));
    }

    private static View withText(View view, String text) {
        // contentEquals takes any CharSequence, so styled text matches as well as a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
