/*
 * Wraps the Play in-app billing service in a helper whose calls must come in order. init builds
 * the service connection, startSetup binds it, and the connection callback checks billing support,
 * then sets setupDone and tells the setup listener. Once setup is done, queryInventory pages
 * through owned purchases and keeps those whose signature verifies against the app's public key. A
 * purchase result carrying requestCode comes back through handleActivityResult, which maps it to
 * an ErrorInfo for purchaseListener. startAsync and endAsync allow one asynchronous operation at a
 * time, and dispose unbinds the service so that later checked calls throw.
 */
package com.velnora.eric.calibrebox.util.error;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play billing service (version 3): binds it, checks support, queries the owned
 * purchases, starts purchases and takes their activity result. Purchases are checked against the
 * app's public key.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String TAG = "IabHelper";
    /**
     * Indexed by billing response code, so codes 0 to 8 read their text directly; getResponseDesc
     * gives "code:Unknown" outside that range.
     */
    private static final String[] RESPONSE_TEXTS = {"0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable",
            "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"};
    /**
     * Indexed by -1000 minus the helper's own code, so -1003 reads index 3, the signature
     * verification text.
     */
    private static final String[] HELPER_TEXTS = {"0:OK", "-1001:Remote exception during initialization",
            "-1002:Bad response received", "-1003:Purchase signature verification failed", "-1004:Send intent failed",
            "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error",
            "-1009:Subscriptions not available", "-1010:Invalid consumption attempt"};

    public Context context;
    public IInAppBillingService billingService;
    public boolean subscriptionsSupported;
    /**
     * handleActivityResult acts only on activity results carrying this code and returns false for
     * any other.
     */
    public int requestCode;
    public PurchaseListener purchaseListener;
    /**
     * Becomes the item type of the Purchase built from a successful result; queryInventory uses
     * "inapp" instead.
     */
    public String purchasingItemType;
    /**
     * Set by dispose. checkNotDisposed reads it, and onServiceConnected returns early on it, so a
     * connection that arrives after dispose is ignored.
     */
    boolean disposed;
    private final String signatureBase64;
    private boolean setupDone;
    private boolean asyncInProgress;
    private String asyncOperation = "";
    private ServiceConnection serviceConnection;
    private SetupListener setupListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, which may be an activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Prepares the connection that takes the billing service once it is bound.
     */
    public void init() {
        // init must run before startSetup, which hands this connection to bindService; without
        // init, serviceConnection is still null.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // dispose may run while binding is pending; then the service is not used and the
                // listener is not called.
                if (disposed) return;
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // A null binder counts as response 3, Billing Unavailable, so the listener
                    // still hears a failure.
                    int response = billingService == null ? 3 : billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        // setupDone stays false on this path, so later checked calls throw through
                        // checkSetupDone.
                        setupListener.onSetupFinished(new ErrorInfo(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is a separate check; a non-OK answer only leaves
                    // subscriptionsSupported false and does not fail setup.
                    subscriptionsSupported = billingService.isBillingSupported(3, packageName, "subs") == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                } catch (RemoteException e) {
                    setupListener.onSetupFinished(new ErrorInfo(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only after both checks succeed and setupDone is set, so the listener can
                // query right away.
                setupListener.onSetupFinished(new ErrorInfo(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
    }

    /**
     * Binds the billing service; the listener hears whether billing can be used.
     */
    public void startSetup(SetupListener listener) {
        checkNotDisposed();
        // Setup runs once per helper, and a second call after success throws.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        setupListener = listener;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false return means the bind did not go ahead. The listener hears code 3 at once, and
        // onServiceConnected is not expected to run for this bind.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new ErrorInfo(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        setupDone = false;
        // Unbinds only when a service is held; billingService is null before onServiceConnected
        // and after a disconnect.
        if (serviceConnection != null && billingService != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
        serviceConnection = null;
        billingService = null;
        purchaseListener = null;
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws while another operation is open; endAsync, which handleActivityResult calls, closes
     * it.
     */
    public void startAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void endAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * The owned in-app purchases whose signature matches the app's key.
     */
    public Inventory queryInventory() throws CodedException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        try {
            // getPurchases answers in pages. A non-empty continuation token asks for the next
            // page, and the loop stops when the token is null or empty.
            String continueToken = null;
            do {
                Bundle owned = billingService.getPurchases(3, context.getPackageName(), "inapp", continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new CodedException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Each data entry is paired with the signature at the same index.
                if (data == null || signatures == null) {
                    throw new CodedException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < data.size(); i++) {
                    if (verifySignature(data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase("inapp", data.get(i), signatures.get(i));
                        // Keyed by sku, so a later entry with the same sku replaces an earlier
                        // one.
                        inventory.purchases.put(purchase.sku, purchase);
                    } else {
                        // An entry that fails verification is logged and left out; the rest of the
                        // query goes on.
                        logError("Purchase signature verification failed: " + data.get(i));
                    }
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new CodedException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new CodedException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Takes the result of the purchase flow started with {@link #requestCode}; false for others.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false before any state check, so a caller can pass every
        // activity result here.
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The purchase flow counts as finished whatever its outcome, so a new async operation may
        // start.
        endAsync();

        if (data == null) {
            finishPurchase(new ErrorInfo(-1002, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Case order: RESULT_OK with response 0 may still fail on missing fields, parsing or the
        // signature. RESULT_OK with any other response passes that code on, RESULT_CANCELED
        // becomes -1005, and any other result code becomes -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                finishPurchase(new ErrorInfo(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchasingItemType, purchaseData, signature);
                if (!verifySignature(purchaseData, signature)) {
                    // The parsed purchase goes with the -1003 result, so the listener sees which
                    // sku failed.
                    finishPurchase(new ErrorInfo(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                } else {
                    finishPurchase(new ErrorInfo(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            } catch (JSONException e) {
                finishPurchase(new ErrorInfo(-1002, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            finishPurchase(new ErrorInfo(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new ErrorInfo(-1005, "User canceled."), null);
        } else {
            finishPurchase(new ErrorInfo(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    private void finishPurchase(ErrorInfo result, Purchase purchase) {
        if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchase);
    }

    /**
     * The RESPONSE_CODE of a billing bundle; a bundle without one means OK.
     */
    public int getResponseCode(Bundle bundle) {
        // A missing bundle or code counts as OK. The code may arrive as Integer or as Long, and a
        // Long is narrowed to int.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) (long) (Long) code;
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        // Any other type throws an unchecked exception instead of guessing a code.
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * The text of a billing response code or of one of this helper's own (negative) codes.
     */
    public static String getResponseDesc(int code) {
        // Helper codes are -1000 and below. -1005 gives index 5, "-1005:User cancelled"; -1020
        // gives index 20, past the table, so the text becomes "-1020:Unknown IAB Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            return index < HELPER_TEXTS.length ? HELPER_TEXTS[index] : code + ":Unknown IAB Helper Error";
        }
        return code >= 0 && code < RESPONSE_TEXTS.length ? RESPONSE_TEXTS[code] : code + ":Unknown";
    }

    private boolean verifySignature(String data, String signature) {
        try {
            // The key is decoded from its Base64 X.509 form on every call, and the purchase data
            // is checked with SHA1withRSA against the Base64-decoded signature.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Signature check failed: " + e);
            return false;
        }
    }

    public void logDebug(String message) {
        Log.d(TAG, message);
    }

    public void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    public interface SetupListener {
        void onSetupFinished(ErrorInfo result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(ErrorInfo result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(ErrorInfo result, Purchase purchase);
    }
}
