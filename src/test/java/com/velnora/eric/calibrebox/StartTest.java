package com.velnora.eric.calibrebox;

import static com.velnora.eric.calibrebox.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnora.eric.calibrebox.ui.OobeActivity;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the app's start lands in the onboarding on a first run, on Home once a library is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void firstRunLandsInOnboarding() throws Exception {
        StartApp.setUpHost();
        Activity activity = StartApp.launch();
        AppDriver.settle();
        assertTrue(activity instanceof OobeActivity);
        assertTrue(shown(activity, R.id.oobe_screen_hello));
        // Storage is not granted yet, so its screen is among the eight.
        assertEquals(8, ((LinearLayout) activity.findViewById(R.id.oobe_indicator)).getChildCount());
    }

    @Test
    public void laterRunLandsOnHome() throws Exception {
        AppDriver.onboardToHome();
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof HomeActivity);
        assertFalse(activity.isFinishing());
        assertEquals("Calibre Library", ((TextView) activity.findViewById(R.id.current_db_name)).getText().toString());
    }
}
