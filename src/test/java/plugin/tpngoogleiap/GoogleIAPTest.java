/*
 * Tests GoogleIAP against the stub store and checks the event maps that reach the host's
 * callbacks. Before each test, setUp gives GoogleIAP a fresh activity, a catalogue holding the
 * in-app product coins and the subscription vip, and payments turned off. It also starts a new
 * GoogleIAP whose four callbacks append to the lists below. Each test makes its calls and waits
 * with await() for the queued work to finish before asserting on the lists. Some tests then call a
 * handler method directly, to check that an event arriving with no open request is dropped.
 */
package plugin.tpngoogleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;

import br.com.tapps.inapppurchasinglibrary.BillingProcessor;
import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import plugin.tpnlibrarybase.LuaCallback;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {

    /**
     * One list per callback, each holding its event maps in order of arrival; tests index into
     * them by that order.
     */
    private final List<Map<String, Object>> purchases = new ArrayList<>();
    private final List<Map<String, Object>> restored = new ArrayList<>();
    private final List<Map<String, Object>> pendingInApp = new ArrayList<>();
    private final List<Map<String, Object>> pendingSubscriptions = new ArrayList<>();
    private final List<Map<String, Object>> products = new ArrayList<>();
    private GoogleIAP googleIAP;

    @Before
    public void setUp() throws Exception {
        // A new activity for each test, so no test sees the activity of an earlier one.
        TPNEnvironment.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The stub's catalogue is static and keyed by productId, so each setUp replaces these two
        // entries rather than adding duplicates.
        BillingProcessor.addProduct("{productId: 'coins', type: 'inapp', price: '$0.99', price_amount_micros: 990000}");
        BillingProcessor.addProduct("{productId: 'vip', type: 'subs', price_amount_micros: 4990000, price_currency_code: 'USD'}");
        // The paid flag is static in the stub, so it is reset here; otherwise one test's
        // setPaid(true) would carry into the next.
        BillingProcessor.setPaid(false);
        googleIAP = new GoogleIAP();
        googleIAP.init(new LuaCallback(purchases::add), new LuaCallback(restored::add),
                new LuaCallback(pendingInApp::add), new LuaCallback(pendingSubscriptions::add));
    }

    // GoogleIAP's calls run one at a time on AsyncTask's serial executor: this waits for the last.
    private void await() throws InterruptedException {
        // This task runs only after every task queued before it has run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // The 10-second bound makes a stuck task fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Reads event.get("transaction").get(key). A missing index throws IndexOutOfBoundsException,
     * and a transaction that is not a map throws ClassCastException.
     */
    private static Object transaction(List<Map<String, Object>> events, int index, String key) {
        return ((Map<String, Object>) events.get(index).get("transaction")).get(key);
    }

    private static List<Map<String, Object>> list(Map<String, Object> event, String key) {
        return (List<Map<String, Object>>) event.get(key);
    }

    /**
     * The stub answers in-app products before subscriptions, so coins comes first. The test
     * expects vip's 4,990,000 micros to come out as a price of 4.99. The second load asks only for
     * vip and must give a separate event with one product.
     */
    @Test
    public void loadProductsMergesInAppProductsAndSubscriptionsOnceALoad() throws Exception {
        googleIAP.loadProducts(new ArrayList<>(Arrays.asList("coins", "vip")), new LuaCallback(products::add));
        googleIAP.loadProducts(new ArrayList<>(Arrays.asList("vip")), new LuaCallback(products::add));
        await();

        assertEquals(2, products.size());
        List<Map<String, Object>> first = list(products.get(0), "products");
        assertEquals(2, first.size());
        assertEquals("coins", first.get(0).get("productIdentifier"));
        assertEquals("$0.99", first.get(0).get("localizedPrice"));
        assertEquals(4.99, first.get(1).get("price"));
        assertEquals("USD", first.get(1).get("priceCurrencyCode"));
        assertEquals(1, list(products.get(1), "products").size());
    }

    @Test
    public void purchaseSendsOnePurchasedTransaction() throws Exception {
        // Without this call, the stub fails every purchase with error 1.
        BillingProcessor.setPaid(true);
        googleIAP.purchase("coins");
        await();

        assertEquals(1, purchases.size());
        assertEquals("purchased", transaction(purchases, 0, "state"));
        assertEquals("coins", transaction(purchases, 0, "productIdentifier"));
    }

    @Test
    public void purchaseSubscriptionSendsOnePurchasedTransaction() throws Exception {
        BillingProcessor.setPaid(true);
        googleIAP.purchaseSubscription("vip");
        await();

        assertEquals(1, purchases.size());
        assertEquals("purchased", transaction(purchases, 0, "state"));
        assertEquals("vip", transaction(purchases, 0, "productIdentifier"));
    }

    /**
     * Trace: the first purchase succeeds. The second gets error 7, because coins is still owned.
     * consumePurchase removes coins from the owned list, so the third purchase succeeds, for three
     * events in all.
     */
    @Test
    public void consumedProductCanBeBoughtAgain() throws Exception {
        BillingProcessor.setPaid(true);
        googleIAP.purchase("coins");
        googleIAP.purchase("coins");
        googleIAP.consumePurchase("coins");
        googleIAP.purchase("coins");
        await();

        assertEquals(3, purchases.size());
        assertEquals(7, transaction(purchases, 1, "errorType"));
        assertEquals("purchased", transaction(purchases, 2, "state"));
    }

    @Test
    public void acknowledgedPurchaseIsNoLongerPending() throws Exception {
        BillingProcessor.setPaid(true);
        googleIAP.purchase("coins");
        // Waiting here is needed because the token is read from the first purchase event, which
        // exists only after the purchase has run.
        await();
        googleIAP.acknowledgeConsume((String) transaction(purchases, 0, "token"));
        // The stub drops acknowledged purchases from the pending list, so the event carries no
        // transactions.
        googleIAP.checkPendingTransactions();
        await();
        assertEquals(0, list(pendingInApp.get(0), "transactions").size());
    }

    @Test
    public void restoreSendsOneRestoredTransactionARecord() throws Exception {
        // The stub keeps both purchases in its history and reports in-app records before
        // subscriptions, so event 0 is coins and event 1 is vip.
        BillingProcessor.setPaid(true);
        googleIAP.purchase("coins");
        googleIAP.purchaseSubscription("vip");
        googleIAP.restore();
        await();

        assertEquals(2, restored.size());
        assertEquals("restored", transaction(restored, 0, "state"));
        assertEquals("vip", transaction(restored, 1, "productIdentifier"));
    }

    @Test
    public void checkPendingTransactionsFiresOnlyItsOwnCallbackOnce() throws Exception {
        BillingProcessor.setPaid(true);
        googleIAP.purchase("coins");
        googleIAP.purchaseSubscription("vip");
        // The stub answers with both the in-app and the subscription lists. The test expects only
        // the pending in-app callback to receive an event.
        googleIAP.checkPendingTransactions();
        await();
        // This call comes after the request was answered and must be dropped, so the in-app list
        // keeps exactly one event.
        googleIAP.onPendingInAppPurchaseFilled(new ArrayList<>());

        assertEquals(1, pendingInApp.size());
        assertEquals("coins", list(pendingInApp.get(0), "transactions").get(0).get("productIdentifier"));
        assertEquals(0, pendingSubscriptions.size());
    }

    @Test
    public void checkPendingSubscriptionsFiresOnlyItsOwnCallbackEvenWhenEmpty() throws Exception {
        // With no purchases the stub sends empty lists, yet the test still expects a single event.
        googleIAP.checkPendingSubscriptions();
        await();

        assertEquals(1, pendingSubscriptions.size());
        assertEquals(0, list(pendingSubscriptions.get(0), "transactions").size());
        assertEquals(0, pendingInApp.size());
    }

    @Test
    public void failedPurchasesReachCallbackOneWithTheirErrorTypeAndLaterEventsAreDropped() throws Exception {
        // Payments are off, so the stub fails coins with error 1. The id unknown is not in the
        // catalogue, so it fails with error 4.
        googleIAP.purchase("coins");
        googleIAP.purchaseSubscription("unknown");
        await();
        // This late error comes after both failures were reported and must not add a third event.
        googleIAP.onBillingError(1, "late", 1);

        assertEquals(2, purchases.size());
        assertEquals("failed", transaction(purchases, 0, "state"));
        assertEquals(1, transaction(purchases, 0, "errorType"));
        assertEquals(4, transaction(purchases, 1, "errorType"));
    }

    @Test
    public void pendingStateIsReportedAsPendingAndOtherStatesAsUnknown() throws Exception {
        // The field is looked up by name, so renaming callbackRegister in GoogleIAP breaks this
        // test.
        Field register = GoogleIAP.class.getDeclaredField("callbackRegister");
        register.setAccessible(true);
        ((CallbackRegister) register.get(googleIAP)).unlockCallback(3);
        // Slot 3 is unlocked by hand so that this direct call reaches the pending in-app callback.
        // State 2 is PENDING. State 0 is neither PURCHASED nor PENDING, so it must be reported as
        // unknown.
        googleIAP.onPendingInAppPurchaseFilled(new ArrayList<>(Arrays.asList(
                new Purchase("{productId: 'coins', purchaseState: 2}", ""),
                new Purchase("{productId: 'coins', purchaseState: 0}", ""))));

        List<Map<String, Object>> transactions = list(pendingInApp.get(0), "transactions");
        assertEquals("pending", transactions.get(0).get("state"));
        assertEquals("unknown", transactions.get(1).get("state"));
    }
}
