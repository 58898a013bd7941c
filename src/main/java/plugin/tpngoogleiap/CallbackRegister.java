package plugin.tpngoogleiap;

import plugin.tpnlibrarybase.LuaCallback;

/**
 * Holds the callbacks that GoogleIAP sends its events to, by slot: 1 purchase, 2 restore,
 * 3 pending in-app purchases, 4 pending subscriptions and 5 loading products. Every slot starts
 * locked, and an event goes out only through a slot that a request unlocked.
 */
public class CallbackRegister {

    /**
     * Index 0 is never used, so slots 1 to 5 index the arrays directly. A slot outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    private final LuaCallback[] callbacks = new LuaCallback[6];
    private final boolean[] unlocked = new boolean[6];

    public CallbackRegister(LuaCallback purchaseCallback, LuaCallback restoreCallback, LuaCallback pendingInAppPurchaseCallback, LuaCallback pendingSubscriptionPurchaseCallback) {
        callbacks[1] = purchaseCallback;
        callbacks[2] = restoreCallback;
        callbacks[3] = pendingInAppPurchaseCallback;
        callbacks[4] = pendingSubscriptionPurchaseCallback;
    }

    /**
     * This is replaced on every load, so only the latest loading callback is kept.
     */
    public synchronized void setLoadingProductsCallback(LuaCallback loadingProductsCallback) {
        callbacks[5] = loadingProductsCallback;
    }

    public synchronized LuaCallback getCallback(int slot) {
        return callbacks[slot];
    }

    public synchronized boolean isCallbackUnlocked(int slot) {
        return unlocked[slot];
    }

    public synchronized void lockCallback(int slot) {
        unlocked[slot] = false;
    }

    public synchronized void unlockCallback(int slot) {
        unlocked[slot] = true;
    }
}
