// Stand-in for the host's in-app purchase interface (the maker's TPN library), which can't be had here.
package br.com.tapps.tpnlibrary;

import java.util.ArrayList;
import java.util.Map;

import plugin.tpnlibrarybase.Callback;

public interface TappsIAP {
    void finishTransaction(Map map);
    void loadProducts(ArrayList<String> productList, Callback loadingProductsCallback);
    void purchase(String productId);
    void purchaseSubscription(String productId);
    void consumePurchase(String productId);
    void acknowledgeConsume(String purchaseToken);
    void restore();
    void checkPendingTransactions();
    void checkPendingSubscriptions();
}
