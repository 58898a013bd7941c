package plugin.tpngoogleiap;

import android.app.Activity;
import android.os.AsyncTask;

import br.com.tapps.inapppurchasinglibrary.BillingProcessor;
import br.com.tapps.tpnlibrary.TPNEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import plugin.tpnlibrarybase.LuaCallback;

/**
 * The host's part, under Robolectric: an activity, two products in the store, then every call,
 * with each event that comes back printed. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPExample {

    @Test
    public void run() throws Exception {
        // The activity is set before GoogleIAP is created, so it is in place for every call below.
        TPNEnvironment.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        BillingProcessor.addProduct("{productId: 'coins', type: 'inapp', title: 'Coins', description: 'A bag of coins',"
                + " price: '$0.99', price_amount_micros: 990000, price_currency_code: 'USD'}");
        BillingProcessor.addProduct("{productId: 'vip', type: 'subs', title: 'VIP', description: 'Monthly VIP pass',"
                + " price: '$4.99', price_amount_micros: 4990000, price_currency_code: 'USD'}");

        GoogleIAP googleIAP = new GoogleIAP();
        googleIAP.init(new LuaCallback(event -> System.out.println("purchase: " + event)),
                new LuaCallback(event -> System.out.println("restore: " + event)),
                new LuaCallback(event -> System.out.println("pending in-app: " + event)),
                new LuaCallback(event -> System.out.println("pending subscriptions: " + event)));

        // The loading callback is passed with each call, unlike the four that init takes once.
        googleIAP.loadProducts(new ArrayList<>(Arrays.asList("coins", "vip")), new LuaCallback(event -> System.out.println("products: " + event)));
        googleIAP.purchase("coins");
        googleIAP.purchaseSubscription("vip");
        // This queues behind both purchases on the same serial executor, so it reports whatever
        // they left in the store's history.
        googleIAP.restore();
        googleIAP.checkPendingTransactions();
        googleIAP.checkPendingSubscriptions();

        // The calls run one at a time on AsyncTask's serial executor: this waits for the last.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await();
    }
}
