// Stand-in for Google Play Billing's PurchaseHistoryRecord (not on Maven Central): read from the store's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {

    private final String originalJson;
    private final String signature;
    protected final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /**
     * Reads only productId, unlike Play Billing, which also reads a productIds array; an absent id
     * still gives a one-item list.
     */
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
