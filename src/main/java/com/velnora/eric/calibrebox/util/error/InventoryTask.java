/*
 * Runs one inventory query and hands the outcome to the listener through the given handler. A
 * CodedException replaces the default OK info with its own and leaves the inventory null. The
 * helper's async operation is ended either way, and nothing is posted once the helper is disposed
 * or when no listener was given.
 */
package com.velnora.eric.calibrebox.util.error;

import android.os.Handler;

/**
 * Queries the inventory on a background thread and reports the result on the caller's handler.
 */
public final class InventoryTask implements Runnable {

    private final IabHelper helper;
    private final IabHelper.InventoryListener listener;
    private final Handler handler;

    public InventoryTask(IabHelper helper, IabHelper.InventoryListener listener, Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        ErrorInfo result = new ErrorInfo(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory();
        } catch (CodedException e) {
            result = e.info;
        }
        helper.endAsync();

        // Copied into effectively final locals so the posted lambda can capture them.
        ErrorInfo finalResult = result;
        Inventory finalInventory = inventory;
        if (!helper.disposed && listener != null) {
            handler.post(() -> listener.onInventoryLoaded(finalResult, finalInventory));
        }
    }
}
