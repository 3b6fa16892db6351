package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J37, J38: the licence check at start ends unpaid without Play services; buying pro says so. */
@RunWith(RobolectricTestRunner.class)
public class LicenseHandlerTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void startCheckEndsUnpaidAndPurchaseSaysPlayServicesMissing() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        assertTrue(AppSettings.licenseChecked);
        assertTrue(AppSettings.storeUnavailable);
        assertFalse(AppSettings.isPro);

        withText(home.findViewById(R.id.drawer), home.getString(R.string.drawer_buy_pro)).performClick();
        assertEquals(home.getString(R.string.play_services_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPro);
    }

    private static View withText(View view, String text) {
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
