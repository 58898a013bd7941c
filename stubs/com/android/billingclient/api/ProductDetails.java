// Stand-in for Google Play Billing's ProductDetails (not on Maven Central): read from the store's
// JSON of a one-time (in-app) product.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

    private final JSONObject json;

    public ProductDetails(String originalJson) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /**
     * Never null in this stub, unlike Play Billing, which gives null for a product that has no
     * one-time offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return json.optString("price");
        }

        public long getPriceAmountMicros() {
            return json.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("price_currency_code");
        }
    }
}
