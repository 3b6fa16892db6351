// Stand-in for the Google Play billing service itself, which can't be had here: plain and unpaid.
// Billing is supported, no purchase is owned, and every purchase request is refused.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
    /** BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: the requested product can't be bought. */
    public static final int ITEM_UNAVAILABLE = 4;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }
}
