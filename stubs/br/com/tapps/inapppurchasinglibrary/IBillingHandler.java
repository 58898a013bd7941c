// Stand-in for the events of the maker's billing library, which can't be had here.
package br.com.tapps.inapppurchasinglibrary;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public interface IBillingHandler {
    void onProductPurchased(String productId, Purchase purchase);
    void onInAppPurchaseHistoryFilled(ArrayList<PurchaseHistoryRecord> purchases);
    void onSubscriptionPurchaseHistoryFilled(ArrayList<PurchaseHistoryRecord> purchases);
    void onPendingInAppPurchaseFilled(ArrayList<Purchase> purchases);
    void onPendingSubscriptionPurchaseFilled(ArrayList<Purchase> purchases);
    void onBillingError(int errorCode, String message, int callbackCode);
    void onProductDetailsFilled(ArrayList<ProductDetails> productDetails);
    void onSKUDetailsFilled(ArrayList<SkuDetails> skuDetails);
}
