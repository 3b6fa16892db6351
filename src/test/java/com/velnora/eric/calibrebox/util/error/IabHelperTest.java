package com.velnora.eric.calibrebox.util.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J38: bound to the billing stand-in, setup succeeds, no pro purchase is owned and buying is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    @Test
    public void billingStandInAnswersUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "billing"), new UnpaidBillingService());

        IabHelper helper = new IabHelper(app, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        helper.init();
        ErrorInfo[] setup = new ErrorInfo[1];
        helper.startSetup(result -> setup[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup[0].isSuccess());

        Inventory[] inventory = new Inventory[1];
        helper.startAsync("refresh inventory");
        Thread query = new Thread(new InventoryTask(helper, (result, inv) -> inventory[0] = inv, new Handler(Looper.getMainLooper())));
        query.start();
        query.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inventory[0].purchases.get("pro_license"));

        Bundle buy = helper.billingService.getBuyIntent(3, app.getPackageName(), "pro_license", "inapp", "payload");
        assertEquals("4:Item unavailable", IabHelper.getResponseDesc(helper.getResponseCode(buy)));
    }
}
