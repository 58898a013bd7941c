// Stand-in for Google Play Billing's Purchase (not on Maven Central): read from the store's JSON,
// with the fields of a history record and those that only a purchase has.
package com.android.billingclient.api;

import org.json.JSONException;

public class Purchase extends PurchaseHistoryRecord {

    /**
     * This lacks Play Billing's UNSPECIFIED_STATE, which is 0.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson, signature);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}
