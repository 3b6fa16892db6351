package com.velnora.eric.calibrebox.util.error;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by product id.
 */
public final class Inventory {

    public final Map<String, Purchase> purchases = new HashMap<>();
}
