/*
 * Parses a purchase's JSON text once, in the constructor, taking the product id and developer
 * payload from it while keeping the raw JSON, signature and item type as given; text that is not a
 * JSON object throws JSONException and no Purchase is built.
 */
package com.velnora.eric.calibrebox.util.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (its JSON data and signature).
 */
public final class Purchase {

    public final String itemType;
    public final String sku;
    public final String developerPayload;
    public final String originalJson;
    public final String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.originalJson = json;
        this.signature = signature;
    }
}
