/*
 * Opens the key dialog from the drawer twice, once with a malformed key and once with an empty
 * one. Each time it checks that the dialog's message ends with the device code worked out from
 * ANDROID_ID, that the key is refused with a toast, and that the app stays unpaid.
 */
package com.velnora.eric.calibrebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.EditText;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;

/** J39: the key dialog shows the device code computed from the device's id and refuses wrong keys. */
@RunWith(RobolectricTestRunner.class)
public class OfflineKeyTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void keyDialogShowsDeviceCodeAndRefusesWrongKeys() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        String id = Settings.Secure.getString(home.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The code is the id in base 19, read backwards.
        String code = new StringBuilder(new BigInteger(id, 16).toString(19)).reverse().toString();

        for (String key : new String[]{"12345z6789", ""}) {
            LicenseHandlerTest.drawerRow(home, R.string.drawer_enter_key).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Spaces are stripped first, so the check passes whether or not the message splits the
            // code into groups.
            assertTrue(shadowOf(dialog).getMessage().toString().replace(" ", "").endsWith(code));
            ((EditText) shadowOf(dialog).getView()).setText(key);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle();
            assertEquals(home.getString(R.string.key_refused), ShadowToast.getTextOfLatestToast());
            // Clears the recorded toasts, so the next key's check can't pass on this key's toast.
            ShadowToast.reset();
            assertFalse(AppSettings.isPro);
        }
    }
}
