/*
 * Bridges a billing library to Lua-style callbacks: request methods such as purchase, loadProducts
 * and checkPendingTransactions unlock a numbered callback slot and start a store call on a
 * background task, and the library later calls back into the IBillingHandler methods here. Each
 * handler turns Play Billing objects into plain String-keyed maps. Before invoking the callback
 * for its slot, a handler checks that the slot is unlocked and then locks it, so delivery depends
 * on the matching unlock made by the request method. init must run first, because it creates both
 * the callback register and the billing processor that every other method uses. Product details
 * are buffered across two library callbacks and emitted together.
 */
package plugin.tpngoogleiap;

import android.os.AsyncTask;
import android.util.Log;

import br.com.tapps.inapppurchasinglibrary.BillingProcessor;
import br.com.tapps.inapppurchasinglibrary.IBillingHandler;
import br.com.tapps.tpnlibrary.TPNEnvironment;
import br.com.tapps.tpnlibrary.TappsIAP;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.tpnlibrarybase.Callback;
import plugin.tpnlibrarybase.LuaCallback;

public class GoogleIAP implements IBillingHandler, TappsIAP {

    private static final String TAG = "GoogleIAP";
    private BillingProcessor billingProcessor;
    /**
     * Holds the numbered callbacks: slot 1 is unlocked by purchase and purchaseSubscription, 2 is
     * used by restore results, 3 and 4 by the two pending checks, and 5 by loadProducts.
     */
    private CallbackRegister callbackRegister;

    @Override
    public void finishTransaction(Map map) {

    }

    /**
     * Wraps the purchase as a "storeTransaction" event and delivers it on slot 1 only if a
     * purchase request has unlocked that slot.
     */
    @Override
    public void onProductPurchased(String productId, Purchase purchase) {
        Log.d(TAG, "onProductPurchased called for productId: " + productId);

        HashMap<String, Object> transactionEvent = new HashMap<>();
        transactionEvent.put("name", "storeTransaction");
        transactionEvent.put("transaction", purchaseToMap(purchase));

        // The slot is locked before the callback runs, so a second purchase event that arrives
        // before the next purchase() call is not delivered.
        if (callbackRegister.isCallbackUnlocked(1)) {
            callbackRegister.lockCallback(1);
            callbackRegister.getCallback(1).invokeWithDirectly(transactionEvent);
        }
    }

    /**
     * In-app and subscription history both go through onRestore, so the caller cannot tell the two
     * kinds apart.
     */
    @Override
    public void onInAppPurchaseHistoryFilled(ArrayList<PurchaseHistoryRecord> purchases) {
        this.onRestore(purchases);
    }

    @Override
    public void onSubscriptionPurchaseHistoryFilled(ArrayList<PurchaseHistoryRecord> purchases) {
        this.onRestore(purchases);
    }

    /**
     * Sends every pending purchase in a single event under "transactions"; an empty input list
     * still produces an event with an empty list.
     */
    @Override
    public void onPendingInAppPurchaseFilled(ArrayList<Purchase> purchases) {
        Log.d(TAG, String.format("onPendingInAppPurchaseFilled called with %d purchases", purchases.size()));

        Map<String, Object> transactionObject = new HashMap<>();
        List<Map<String, Object>> transactionList = new ArrayList<>();
        for (Purchase purchase : purchases) {

            transactionList.add(purchaseToMap(purchase));
        }

        transactionObject.put("transactions", transactionList);

        // Slot 3 is unlocked only by checkPendingTransactions, so pending in-app results that
        // arrive without that request are dropped.
        if (callbackRegister.isCallbackUnlocked(3)) {
            callbackRegister.lockCallback(3);
            callbackRegister.getCallback(3).invokeWithDirectly(transactionObject);
        }
    }

    /**
     * Same as the in-app variant, but it answers on slot 4, which checkPendingSubscriptions
     * unlocks.
     */
    @Override
    public void onPendingSubscriptionPurchaseFilled(ArrayList<Purchase> purchases) {
        Log.d(TAG, String.format("onPendingSubscriptionPurchaseFilled called with %d purchases", purchases.size()));
        Map<String, Object> transactionObject = new HashMap<>();
        List<Map<String, Object>> transactionList = new ArrayList<>();
        for (Purchase purchase : purchases) {

            transactionList.add(purchaseToMap(purchase));
        }

        transactionObject.put("transactions", transactionList);

        if (callbackRegister.isCallbackUnlocked(4)) {
            callbackRegister.lockCallback(4);
            callbackRegister.getCallback(4).invokeWithDirectly(transactionObject);
        }
    }

    /**
     * callbackCode chooses which slot receives the failure, so an error can be routed to purchase,
     * products or pending listeners, and the event uses the same "storeTransaction" shape as a
     * successful purchase.
     */
    @Override
    public void onBillingError(int errorCode, String message, int callbackCode) {
        Log.d(TAG, String.format("onBillingError called with errorCode: %d, callbackCode: %d and message %s", errorCode, callbackCode, message));

        HashMap<String, Object> eventMap = new HashMap<>();

        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("state", "failed");
        errorMap.put("errorType", errorCode);
        // The message combines the numeric code and the library text, for example code 7 with
        // "Item already owned" gives "...Code: 7" followed by a newline and that text.
        errorMap.put("errorString", "An error has occurred during your purchase. Code: " + errorCode + "\n" + message);

        eventMap.put("name", "storeTransaction");
        eventMap.put("transaction", errorMap);

        if (callbackRegister.isCallbackUnlocked(callbackCode)) {
            callbackRegister.lockCallback(callbackCode);
            callbackRegister.getCallback(callbackCode).invokeWithDirectly(eventMap);
        }
    }

    /**
     * Collects product maps across successive details callbacks until a pair has arrived; it is
     * replaced with a new list only after the maps are handed to callback 5.
     */
    private ArrayList<Map<String, Object>> tempMapDetailsList = new ArrayList<>();
    /**
     * Counts details callbacks of both kinds together; emission happens on each even count.
     */
    private int countProductFilled = 0;

    @Override
    public void onProductDetailsFilled(ArrayList<ProductDetails> productDetails) {
        Log.d(TAG, String.format("onProductDetailsFilled called with %d productDetails", productDetails.size()));

        ArrayList<Map<String, Object>> mapList = new ArrayList<>();
        for (ProductDetails productDetail : productDetails) {
            mapList.add(productDetailsToMap(productDetail));
        }

        this.tempMapDetailsList.addAll(mapList);

        this.countProductFilled++;

        // Example: the first call brings 3 products, so the count is 1 and they stay buffered; a
        // second call with 2 raises the count to 2 and emits all 5. If slot 5 is locked or has no
        // callback at that point, the buffer is not cleared and its items go out with the next
        // even count.
        if(this.countProductFilled % 2 == 0) {
            if(callbackRegister.isCallbackUnlocked(5)) {
                callbackRegister.lockCallback(5);

                HashMap<String, Object> map = new HashMap<>();
                map.put("products", tempMapDetailsList);

                if (callbackRegister.getCallback(5) != null) {
                    Log.d(TAG, String.format("LOADING_PRODUCTS_CALLBACK called with %d productDetails", tempMapDetailsList.size()));
                    callbackRegister.getCallback(5).invokeWithDirectly(map);

                    // The buffer is replaced rather than cleared, because the emitted map still
                    // refers to the old list.
                    this.tempMapDetailsList = new ArrayList<>();
                }
            }
        }
    }

    /**
     * Mirrors onProductDetailsFilled for SkuDetails and shares the same buffer and counter, so one
     * ProductDetails call and one SkuDetails call together make up a pair.
     */
    @Override
    public void onSKUDetailsFilled(ArrayList<SkuDetails> skuDetails) {
        Log.d(TAG, String.format("onSKUDetailsFilled called with %d skuDetails", skuDetails.size()));

        ArrayList<Map<String, Object>> mapList = new ArrayList<>();
        for (SkuDetails details : skuDetails) {
            mapList.add(skuDetailsToMap(details));
        }

        this.tempMapDetailsList.addAll(mapList);

        this.countProductFilled++;

        if(this.countProductFilled % 2 == 0) {
            if (callbackRegister.isCallbackUnlocked(5)) {
                callbackRegister.lockCallback(5);

                HashMap<String, Object> map = new HashMap<>();
                map.put("products", tempMapDetailsList);

                if (callbackRegister.getCallback(5) != null) {
                    Log.d(TAG, String.format("LOADING_PRODUCTS_CALLBACK called with %d skuDetails", tempMapDetailsList.size()));
                    callbackRegister.getCallback(5).invokeWithDirectly(map);
                    this.tempMapDetailsList = new ArrayList<>();
                }
            }
        }
    }

    /*
     * Internal
     */

    private void onRestore(ArrayList<PurchaseHistoryRecord> purchases) {
        Log.d(TAG, String.format("onRestore called with %d purchases", purchases.size()));

        // Each record becomes its own event, so N restored purchases give N callback invocations
        // and an empty list gives none.
        for (PurchaseHistoryRecord purchase : purchases) {

            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "storeTransaction");
            eventMap.put("transaction", purchaseHistoryToMap(purchase));

            // Unlike the other slots, slot 2 is invoked without an unlock check or a lock.
            callbackRegister.getCallback(2).invokeWithDirectly(eventMap);
        }
    }

    /*
     * SDK
     */

    public void init(LuaCallback purchaseCallback, LuaCallback restoreCallback, LuaCallback pendingInAppPurchaseCallback, LuaCallback pendingSubscriptionPurchaseCallback) {
        // Both objects are created here and not in a constructor, so calling any request method
        // before init fails on a null field.
        callbackRegister = new CallbackRegister(purchaseCallback, restoreCallback, pendingInAppPurchaseCallback, pendingSubscriptionPurchaseCallback);

        billingProcessor = new BillingProcessor(TPNEnvironment.getActivity(), this);
        billingProcessor.connect();
    }

    @Override
    public void loadProducts(final ArrayList<String> productList, Callback loadingProductsCallback) {

        // The cast requires callers to pass a LuaCallback even though the interface accepts any
        // Callback.
        callbackRegister.setLoadingProductsCallback((LuaCallback) loadingProductsCallback);

        // Runs the store call off the calling thread on AsyncTask's shared executor; the unlock
        // happens inside the task, just before the request it gates.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                callbackRegister.unlockCallback(5);
                billingProcessor.getProductsDetailsFromStore(productList);
            }
        });
    }

    @Override
    public void purchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                callbackRegister.unlockCallback(1);
                billingProcessor.purchase(TPNEnvironment.getActivity(), productId);
            }
        });
    }

    @Override
    public void purchaseSubscription(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Subscriptions go through the same billingProcessor.purchase call and the same
                // slot 1 as one-time purchases.
                callbackRegister.unlockCallback(1);
                billingProcessor.purchase(TPNEnvironment.getActivity(), productId);
            }
        });
    }

    @Override
    public void consumePurchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingProcessor.consumePurchase(productId);
            }
        });
    }

    @Override
    public void acknowledgeConsume(final String purchaseToken) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingProcessor.acknowledgeConsume(purchaseToken);
            }
        });
    }

    @Override
    public void restore() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingProcessor.restore();
            }
        });
    }

    /**
     * checkPendingTransactions and checkPendingSubscriptions issue the same store call and differ
     * only in which slot they unlock, 3 or 4.
     */
    @Override
    public void checkPendingTransactions() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                callbackRegister.unlockCallback(3);
                billingProcessor.loadAllPendingPurchasesFromStore();
            }
        });
    }

    @Override
    public void checkPendingSubscriptions() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                callbackRegister.unlockCallback(4);
                billingProcessor.loadAllPendingPurchasesFromStore();
            }
        });
    }

    /*
     * HELPERS
     */

    private Map<String, Object> purchaseToMap(Purchase purchase) {
        Map<String, Object> map = new HashMap<>();
        map.put("identifier", purchase.getOrderId());
        map.put("packageName", purchase.getPackageName());
        // Only the first product ID is reported; for a purchase with several products, the others
        // are not included in the map.
        map.put("productIdentifier", purchase.getProducts().get(0));
        map.put("quantity", purchase.getQuantity());
        map.put("date", purchase.getPurchaseTime());
        map.put("state", this.purchaseStateToString(purchase.getPurchaseState()));
        map.put("token", purchase.getPurchaseToken());
        map.put("originalJson", purchase.getOriginalJson());
        // "receipt" and "originalJson" hold the same string, so consumers can read either key.
        map.put("receipt", purchase.getOriginalJson());
        map.put("signature", purchase.getSignature());
        return map;
    }

    private Map<String, Object> purchaseHistoryToMap(PurchaseHistoryRecord purchase) {
        Map<String, Object> map = new HashMap<>();
        // History records carry no order ID, so a fixed placeholder is used, and the package name
        // comes from the current activity instead.
        map.put("identifier", "unknown_because_is_restored");
        map.put("packageName", TPNEnvironment.getActivity().getPackageName());
        map.put("productIdentifier", purchase.getProducts().get(0));
        map.put("quantity", purchase.getQuantity());
        map.put("date", purchase.getPurchaseTime());
        map.put("state", "restored");
        map.put("token", purchase.getPurchaseToken());
        map.put("originalJson", purchase.getOriginalJson());
        map.put("receipt", purchase.getOriginalJson());
        map.put("signature", purchase.getSignature());
        return map;
    }

    private Map<String, Object> skuDetailsToMap(SkuDetails skuDetails) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", skuDetails.getTitle());
        map.put("description", skuDetails.getDescription());
        // Micros are converted to a decimal price, for example 1990000 / 1000000.0 = 1.99; the raw
        // micros value is kept under "priceAmountMicros".
        map.put("price", skuDetails.getPriceAmountMicros() / 1000000.0);
        map.put("localizedPrice", skuDetails.getPrice());
        map.put("productIdentifier", skuDetails.getSku());
        map.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
        map.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
        return map;
    }

    private Map<String, Object> productDetailsToMap(ProductDetails productDetails) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", productDetails.getTitle());
        map.put("description", productDetails.getDescription());
        // Price fields come only from the one-time purchase offer details.
        map.put("price", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0);
        map.put("localizedPrice", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        map.put("productIdentifier", productDetails.getProductId());
        map.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        map.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        return map;
    }

    /**
     * Maps the Play Billing purchase state to the strings Lua sees; any state other than PURCHASED
     * or PENDING, including unspecified, becomes "unknown".
     */
    private String purchaseStateToString(int state) {
        switch (state) {
            case Purchase.PurchaseState.PURCHASED:
                return "purchased";
            case Purchase.PurchaseState.PENDING:
                return "pending";
            default:
                return "unknown";
        }
    }
}
