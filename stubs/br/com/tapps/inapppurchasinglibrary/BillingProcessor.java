// Stand-in for the maker's billing library and the Play store behind it, which can't be had here.
// Its catalogue is filled with addProduct before init. It answers unpaid unless a test's own call
// setPaid(true) lets payments through, and it calls the handler on the calling thread.
package br.com.tapps.inapppurchasinglibrary;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingProcessor {

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static boolean paid;
    private static KeyPair keyPair;

    private final IBillingHandler handler;
    private final List<Purchase> owned = new ArrayList<>();
    private final List<PurchaseHistoryRecord> history = new ArrayList<>();

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    public static void addProduct(String json) throws JSONException {
        JSONObject product = new JSONObject(json);
        catalogue.put(product.getString("productId"), product);
    }

    public static void setPaid(boolean paid) {
        BillingProcessor.paid = paid;
    }

    public void connect() {
        // The stand-in store lives in this process, so there is nothing to connect to.
    }

    public void getProductsDetailsFromStore(ArrayList<String> productIds) {
        ArrayList<ProductDetails> productDetails = new ArrayList<>();
        ArrayList<SkuDetails> skuDetails = new ArrayList<>();
        try {
            for (String productId : productIds) {
                JSONObject product = catalogue.get(productId);
                if (product != null && isSubscription(productId)) {
                    skuDetails.add(new SkuDetails(product.toString()));
                } else if (product != null) {
                    productDetails.add(new ProductDetails(product.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.onProductDetailsFilled(productDetails);
        handler.onSKUDetailsFilled(skuDetails);
    }

    public void purchase(Activity activity, String productId) {
        if (!catalogue.containsKey(productId)) {
            handler.onBillingError(4, "Item unavailable: " + productId, 1);
        } else if (!isSubscription(productId) && owned.stream().anyMatch(purchase -> purchase.getProducts().contains(productId))) {
            handler.onBillingError(7, "Item already owned: " + productId, 1);
        } else if (!paid) {
            handler.onBillingError(1, "The payment was not made", 1);
        } else {
            try {
                Purchase purchase = signed(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("quantity", 1)
                        .put("acknowledged", false));
                owned.add(purchase);
                history.add(purchase);
                handler.onProductPurchased(productId, purchase);
            } catch (GeneralSecurityException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void consumePurchase(String productId) {
        owned.removeIf(purchase -> !isSubscription(productId) && purchase.getProducts().contains(productId));
    }

    public void acknowledgeConsume(String purchaseToken) {
        try {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                    owned.set(i, signed(new JSONObject(owned.get(i).getOriginalJson()).put("acknowledged", true)));
                }
            }
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void restore() {
        handler.onInAppPurchaseHistoryFilled(historyRecords(false));
        handler.onSubscriptionPurchaseHistoryFilled(historyRecords(true));
    }

    public void loadAllPendingPurchasesFromStore() {
        handler.onPendingInAppPurchaseFilled(pendingPurchases(false));
        handler.onPendingSubscriptionPurchaseFilled(pendingPurchases(true));
    }

    private ArrayList<PurchaseHistoryRecord> historyRecords(boolean subscriptions) {
        ArrayList<PurchaseHistoryRecord> records = new ArrayList<>(history);
        records.removeIf(record -> isSubscription(record.getProducts().get(0)) != subscriptions);
        return records;
    }

    private ArrayList<Purchase> pendingPurchases(boolean subscriptions) {
        ArrayList<Purchase> purchases = new ArrayList<>(owned);
        purchases.removeIf(purchase -> purchase.isAcknowledged() || isSubscription(purchase.getProducts().get(0)) != subscriptions);
        return purchases;
    }

    private static boolean isSubscription(String productId) {
        return "subs".equals(catalogue.get(productId).optString("type"));
    }

    // Signs the purchase's JSON as the store does, with a key pair made once.
    private static synchronized Purchase signed(JSONObject json) throws GeneralSecurityException, JSONException {
        if (keyPair == null) {
            keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Purchase(json.toString(), Base64.getEncoder().encodeToString(signature.sign()));
    }
}
