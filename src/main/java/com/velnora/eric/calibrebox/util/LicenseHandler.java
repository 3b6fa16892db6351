/*
 * Unlocks pro features through three routes: a locally stored token tied to the device id, the
 * Play in-app billing inventory and purchase flow, or an offline activation key derived from the
 * device id. setupBilling tries the stored token first, then falls back to the billing helper,
 * whose asynchronous setup and inventory query end in inventoryListener. launchPurchase sends a
 * freshly generated token as the purchase payload, and purchaseListener verifies it when the
 * purchase returns. Outcomes are recorded in the static AppSettings flags, and host.refreshView
 * redraws the screen.
 */
package com.velnora.eric.calibrebox.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.error.ErrorInfo;
import com.velnora.eric.calibrebox.util.error.IabHelper;
import com.velnora.eric.calibrebox.util.error.Inventory;
import com.velnora.eric.calibrebox.util.error.InventoryTask;
import com.velnora.eric.calibrebox.util.error.Purchase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class LicenseHandler extends BaseLicenseHandler
{
    /**
     * Null until setupBilling reaches the store branch, and set back to null by dispose or once
     * the inventory confirms pro; the listeners and launchPurchase check it before use.
     */
    private IabHelper billingHelper;

    public LicenseHandler(Host host)
    {
        // Assigned here because the base class's checkTestDevice dereferences host.
        this.host = host;
    }

    @Override
    protected final void loadLicense()
    {
        // Normal checks don't force the store-unavailable flag; forceUse matters only in the
        // branch taken when Play services is missing.
        setupBilling(false);
    }

    @Override
    public final void dispose()
    {
        if (billingHelper != null)
        {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 51 runs the billing setup again
        if (requestCode == 51)
        {
            // Forcing means a device without Play services is marked storeUnavailable even when
            // strict checking is off and pro is already set.
            setupBilling(true);
            return true;
        }

        if (billingHelper == null)
            return false;

        // Any other request code, such as 46499 from launchPurchase, goes to the helper when one
        // exists.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void setupBilling(boolean forceUse)
    {
        SharedPreferences settings = host.getActivity2().getSharedPreferences("IAB", Context.MODE_PRIVATE);

        String androidId = Settings.Secure.getString(AppHolder.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The preference key is the middle slice of the id from length/3 to length/2; for a
        // 16-character id that is substring(5, 8). saveToken uses the same slice.
        String token = settings.getString(androidId.substring(androidId.length() / 3, androidId.length() / 2), "");

        // A stored valid token unlocks pro without asking the store
        if (token.length() != 0)
        {
            // replace strips the id whether saveToken appended or prepended it.
            if (verifyToken(token.replace(androidId, "")))
            {
                AppSettings.isPro = true;
                AppSettings.licenseChecked = true;
                host.refreshView();
                return;
            }
            else
            {
                // A token that fails verification wipes the whole IAB preference file, so it isn't
                // tried again.
                host.getActivity2().getSharedPreferences("IAB", Context.MODE_PRIVATE).edit().clear().apply();
            }
        }

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(host.getActivity2()) == ConnectionResult.SUCCESS)
        {
            AppSettings.storeUnavailable = false;

            billingHelper = new IabHelper(host.getActivity2(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
            billingHelper.init();
            billingHelper.startSetup(new IabHelper.SetupListener()
            {
                @Override
                public void onSetupFinished(ErrorInfo result)
                {
                    // A failed setup leaves licenseChecked false, so a later checkLicense call
                    // retries.
                    if (!result.isSuccess())
                    {
                        return;
                    }

                    // dispose may have run before this asynchronous callback arrived.
                    if (billingHelper == null)
                    {
                        return;
                    }

                    IabHelper helper = billingHelper;
                    IabHelper.InventoryListener listener = inventoryListener;
                    // Created on the thread running this callback and passed to InventoryTask
                    // together with the listener.
                    Handler handler = new Handler();

                    helper.checkNotDisposed();

                    try
                    {
                        // If these calls throw IllegalStateException, endAsync runs and no
                        // inventory query starts.
                        helper.checkSetupDone("queryInventory");
                        helper.startAsync("refresh inventory");
                        new Thread(new InventoryTask(helper, listener, handler)).start();
                    }
                    catch (IllegalStateException e)
                    {
                        helper.endAsync();
                    }
                }
            });
        }
        else
        {
            // Without strict checking and without forcing, only non-pro users are flagged;
            // otherwise the flag is set unconditionally.
            if (!AppSettings.strictStoreCheck && !forceUse)
            {
                //Not licensed but shops are not available.
                if (!AppSettings.isPro)
                {
                    AppSettings.storeUnavailable = true;
                }
            }
            else
            {
                AppSettings.storeUnavailable = true;
            }

            // Marks the check done, so checkLicense won't rerun setup on a device without Play
            // services.
            AppSettings.licenseChecked = true;
            host.refreshView();
        }
    }

    private static boolean verifyToken(String token)
    {
        // Token layout is a two-digit prefix length n, then n hash characters, then the
        // 30-character number, then the rest of the hash. With prefix "12", l is 14, k joins
        // characters 2..13 with everything from 44 on, and the number is characters 14..43.
        // Non-numeric or short input throws.
        int l = Integer.parseInt(token.substring(0, 2)) + 2;
        String k = token.substring(2, l) + token.substring(l + 30);

        token = token.substring(l, l + 30) + "SALT_PLACEHOLDER";
        String b = FileNames.hash(token);

        assert b != null;

        return b.equals(k);
    }

    /**
     * saveToken mixes the token with the device id before storing it under the key setupBilling
     * reads.
     */
    private static void saveToken(String token)
    {
        Context context = AppHolder.getContext();

        if (context == null)
            return;

        String androidId = Settings.Secure.getString(AppHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String leftover;
        // Clock parity picks whether the id goes after or before the token; setupBilling strips it
        // either way.
        if (System.currentTimeMillis() % 2 == 0)
            leftover = token + androidId;
        else
            leftover = androidId + token;

        String id = androidId.substring(androidId.length() / 3, androidId.length() / 2);

        SharedPreferences settings = context.getSharedPreferences("IAB", Context.MODE_PRIVATE);
        settings.edit().putString(id, leftover).apply();
    }

    public static String encodeDeviceId()
    {
        String encoded = "";

        String androidId = Settings.Secure.getString(AppHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Reads the hex ANDROID_ID as a number and rewrites it in base 19; an id that isn't hex
        // throws NumberFormatException.
        String encodedX = new BigInteger(androidId, 16).toString(19);

        // Emits the digits in reverse, adding a space after each digit whose original index is a
        // multiple of 5. For "abcdefg" this gives "gf edcba ", always with a trailing space.
        for (int i = encodedX.length() - 1; i >= 0; i--)
        {
            encoded += encodedX.charAt(i);

            if (i % 5 == 0)
            {
                encoded += " ";
            }
        }

        return encoded;
    }

    public static String formatKey(String key)
    {
        // Returns an empty key unless pro is active.
        if (!AppSettings.isPro)
            return "";

        try
        {
            // Dropping the spaces and reversing undoes encodeDeviceId, which recovers the base-19
            // device number.
            StringBuilder sb = new StringBuilder(key.replace(" ", ""));
            sb = sb.reverse();

            BigInteger bl = new BigInteger(sb.toString(), 19);

            BigInteger[] imd = bl.divideAndRemainder(BigInteger.valueOf(153));

            // Splits the number into a quotient by 153 in base 35 and a remainder in base 33.
            // Neither base uses the digit z, so it is a safe separator for activateKey.
            key = imd[0].toString(35) + "z";
            key += imd[1].toString(33);
            String formatKey = "";

            for (int i = 0; i < key.length(); i++)
            {
                formatKey += key.charAt(i);

                // Inserts a space after indexes 5, 10 and so on, so the first group has six
                // characters and the later groups five.
                if (i > 0 && i % 5 == 0)
                {
                    formatKey += " ";
                }
            }

            return formatKey;
        } catch (Exception e)
        {
            return "";
        }
    }

    public static boolean activateKey(String key)
    {
        try
        {
            String androidId = Settings.Secure.getString(AppHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            key = key.replace(" ", "").replace("\n", "");
            // A key without z leaves one element, so keys[1] throws and the catch returns false.
            String[] keys = key.split("z");

            boolean active = false;

            // Reverses formatKey as quotient × 153 + remainder; the result in hex must equal the
            // ANDROID_ID, ignoring case.
            if (new BigInteger(keys[0], 35).multiply(BigInteger.valueOf(153)).add(new BigInteger(keys[1], 33)).toString(16).equalsIgnoreCase(androidId))
            {
                active = true;
                // Storing a freshly generated token makes later setupBilling calls accept pro
                // locally, without asking the store.
                saveToken(token());
                AppSettings.isPro = true;
                AppSettings.licenseChecked = true;

                if (AppHolder.getCurrentActivity() != null)
                {
                    AppHolder.getCurrentActivity().refreshView();
                }
            }

            return active;
        } catch (Exception e)
        {
            return false;
        }
    }

    private static String token()
    {
        // 130 random bits need up to 33 hex digits, so the number is cut or padded to exactly 30
        // characters.
        String number = new BigInteger(130, new SecureRandom()).toString(16);

        if (number.length() > 30)
        {
            number = number.substring(0, 30);
        }
        else if (number.length() < 30)
        {
            int l = 30 - number.length();

            // Pads with "3" while 10 or more characters are missing, then with the descending
            // count. A 27-character number gets "321".
            while (l > 0)
            {
                if (l < 10)
                {
                    number += l;
                }
                else
                {
                    number += "3";
                }

                l--;
            }
        }

        String b = number + "SALT_PLACEHOLDER";
        b = FileNames.hash(b);

        // l falls between 10 and 25, so it always takes two digits, as verifyToken's substring(0,
        // 2) expects.
        int l = new Random().nextInt(16) + 10;

        assert b != null;

        // Hides the 30-character number inside its own salted hash, after l hash characters, with
        // l in front.
        number = l + b.substring(0, l) + number + b.substring(l);

        return number;
    }

    private static boolean verifyPurchase(Purchase purchase)
    {
        // The payload is the token launchPurchase passed to getBuyIntent; valid tokens are stored
        // so later starts skip the store.
        String token = purchase.developerPayload;

        boolean valid = verifyToken(token);

        if (valid)
        {
            saveToken(token);
        }

        return valid;
    }

    private IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener()
    {
        @Override
        public void onInventoryLoaded(ErrorInfo error, Inventory inventory)
        {
            if (billingHelper == null)
            {
                return;
            }
            if (error.isFailure())
            {
                return;
            }

            // isPro is overwritten here with whether a verified pro_license purchase is present,
            // so a failed verification sets it to false.
            Purchase purchase = inventory.purchases.get("pro_license");
            AppSettings.isPro = (purchase != null && verifyPurchase(purchase));
            host.refreshView();

            // The helper is kept when pro isn't confirmed, so launchPurchase can still use it.
            if (AppSettings.isPro)
            {
                billingHelper.dispose();
                billingHelper = null;
                AppSettings.licenseChecked = true;
            }
        }
    };

    @Override
    public final void launchPurchase()
    {
        // Null when Play services was missing, setup hasn't reached the store, or pro was already
        // confirmed.
        if (billingHelper == null)
        {
            Toast.makeText(host.getActivity2(), R.string.play_services_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        if (AppSettings.analyticsEnabled)
        {
            AddToCartEvent event = new AddToCartEvent().putItemName("Pro License");

            if (AppSettings.analyticsEnabled)
            {
                Answers.getInstance().logAddToCart(event);
            }
        }

        // Generated per attempt and sent as the developer payload, which verifyPurchase checks
        // when the purchase returns.
        String token = token();

        try
        {
            IabHelper helper = billingHelper;
            Activity activity = host.getActivity2();
            IabHelper.PurchaseListener listener = purchaseListener;

            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            helper.startAsync("launchPurchaseFlow");

            if ("inapp".equals("subs") && !helper.subscriptionsSupported)
            {
                ErrorInfo result = new ErrorInfo(-1009, "Subscriptions are not available.");
                helper.endAsync();

                if (listener != null)
                {
                    listener.onPurchaseFinished(result, null);
                }
                return;
            }

            try
            {
                helper.logDebug("Constructing buy intent for " + "pro_license" + ", item type: " + "inapp");
                // Billing API version 3, requesting the one-time product pro_license.
                Bundle buyIntentBundle = helper.billingService.getBuyIntent(3, helper.context.getPackageName(), "pro_license", "inapp", token);
                int response = helper.getResponseCode(buyIntentBundle);

                // A non-zero response code is a failure; the listener gets the error and ignores
                // it.
                if (response != 0)
                {
                    helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                    helper.endAsync();
                    ErrorInfo result = new ErrorInfo(response, "Unable to buy item");

                    if (listener != null)
                    {
                        listener.onPurchaseFinished(result, null);
                    }
                    return;
                }

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                helper.logDebug("Launching buy intent for " + "pro_license" + ". Request code: 46499");
                // The same code is passed to startIntentSenderForResult, and the result comes back
                // to the helper through handleActivityResult above.
                helper.requestCode = 46499;
                helper.purchaseListener = listener;
                helper.purchasingItemType = "inapp";
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 46499, new Intent(), 0, 0, 0);
            }
            catch (IntentSender.SendIntentException e)
            {
                // Reported as -1004; purchaseListener returns early on failures, so no license
                // state changes.
                helper.logError("SendIntentException while launching purchase flow for sku " + "pro_license");
                e.printStackTrace();
                helper.endAsync();
                ErrorInfo result = new ErrorInfo(-1004, "Failed to send intent.");

                if (listener != null)
                {
                    listener.onPurchaseFinished(result, null);
                }
            }
            catch (RemoteException e)
            {
                helper.logError("RemoteException while launching purchase flow for sku " + "pro_license");
                e.printStackTrace();
                helper.endAsync();
                ErrorInfo result = new ErrorInfo(-1001, "Remote exception while starting purchase flow");

                if (listener != null)
                {
                    listener.onPurchaseFinished(result, null);
                }
            }
        } catch (Exception e)
        {
            // Exceptions from checkNotDisposed, checkSetupDone or startAsync land here and are
            // only printed.
            e.printStackTrace();
        }
    }

    private IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener()
    {
        @Override
        public void onPurchaseFinished(ErrorInfo error, Purchase purchase)
        {
            if (billingHelper == null)
            {
                return;
            }
            if (error.isFailure())
            {
                return;
            }
            // Rejects purchases whose payload isn't a token in the format token produces; valid
            // ones are also saved locally.
            if (!verifyPurchase(purchase))
            {
                return;
            }

            if (purchase.sku.equals("pro_license"))
            {
                AppSettings.isPro = true;

                if (AppSettings.analyticsEnabled)
                {
                    PurchaseEvent event = new PurchaseEvent().putItemName("Pro License");

                    if (AppSettings.analyticsEnabled)
                    {
                        Answers.getInstance().logPurchase(event);
                    }
                }

                // The host is told about the license change before it redraws.
                host.onLicenseChanged();
                host.refreshView();
            }
        }
    };
}
