package com.obterex.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.obterex.kingofavalon.UnityPlayerActivity;
import com.obterex.paymentserver.PaymentServer;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexUser;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The helper is one instance for the whole run and initializes once, so the stand-in's key pair
 * and the payment server's port stay the same from test to test; the first test starts it. Each
 * test leaves nothing owned but the subscription, whose tests run last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObterexGoogleiabHelperTest {
    /**
     * Null only before the first setUp, which creates it and adds the products.
     */
    private static PlayBillingStandIn playStore;
    /**
     * A port that was free when probed. Tests that start no PaymentServer leave nothing listening
     * there, so the helper's connections fail.
     */
    private static int serverPort;

    /**
     * The same singleton in every test instance, so whatever it stores lasts from test to test.
     */
    private final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    /**
     * Every Delegate callback appends here; awaitResult expects exactly one entry per step.
     */
    private final List<Object> results = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> controller;
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh activity for each test; test6 to test8 later cycle it through stop and start so
        // the helper looks at owned purchases again.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        if (playStore == null) {
            playStore = new PlayBillingStandIn(controller.get().getApplicationContext());
            // 21 in-app products plus one subscription give the 22 ids that test1 expects back.
            for (int i = 0; i < 21; i++) {
                playStore.addProduct("gems_" + i, "inapp", 990000L * (i + 1), "USD");
            }
            playStore.addProduct("vip_subscription_month", "subs", 9990000L, "USD");
            // Port 0 lets the OS pick a free port, and closing the socket releases it for
            // PaymentServer.
            try (ServerSocket socket = new ServerSocket(0)) {
                serverPort = socket.getLocalPort();
            }
        }
        shadowOf(controller.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        // Every test starts with purchases unpaid; the tests that need payment turn it on after
        // start.
        playStore.setPays(false);
        // ContextUtils keeps the user in a static field, so it is set again for each test.
        ContextUtils.setCurrentUser(new ObterexUser("player-1"));
        // Replaced every test so that callbacks land in this instance's results list.
        helper.setDelegate(new ObterexGoogleiabHelper.Delegate() {
            public void onInitializeSuccess(JSONArray skuDetails) {
                results.add(skuDetails);
            }

            public void onInitializeError(ObterexError error) {
                results.add(error);
            }

            public void onPurchaseSuccess(String productId, String throughCargo) {
                results.add(productId + "/" + throughCargo);
            }

            public void onPurchaseError(ObterexError error) {
                results.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping the server frees serverPort for the next test's PaymentServer.
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * withAppId false leaves out payment_app_id, and initialize rejects such a config with an
     * exception, as test1 checks.
     */
    private static JSONObject config(boolean withAppId) throws Exception {
        JSONArray products = new JSONArray();
        for (int i = 0; i < 21; i++) {
            products.put("gems_" + i);
        }
        products.put("vip_subscription_month");
        JSONObject config = new JSONObject()
                .put("base64_encoded_public_key", playStore.getPublicKey())
                .put("payment_server_url", "http://127.0.0.1:" + serverPort + "/payment/google")
                .put("products", products);
        return withAppId ? config.put("payment_app_id", "koa") : config;
    }

    private void runServer(String publicKey) throws Exception {
        server = new PaymentServer(serverPort, publicKey);
        server.start();
    }

    /** Runs the main looper, as the app's main thread would, until done holds or 20 s pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The looper is idled every round so that anything posted to it, such as a Delegate
        // callback, gets to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Object awaitResult() throws InterruptedException {
        idleUntil(() -> !results.isEmpty());
        // Fails on a timeout, because the list is still empty, and also on a second callback for
        // the same step.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private void start() throws Exception {
        helper.initialize(config(true));
        helper.startHelper();
        assertTrue(awaitResult() instanceof JSONArray);
    }

    /** Buys, closes the purchase screen as the buyer does, and waits for the outcome. */
    private Object buy(String productId, String throughCargo) throws Exception {
        Activity activity = controller.get();
        // throughCargo comes back in onPurchaseSuccess, which the delegate records as
        // productId/throughCargo.
        helper.buy(productId, "server-7", throughCargo);
        // null when the buyer does not pay, and it is then passed on as RESULT_CANCELED with no
        // data, as a purchase screen closed without buying would give.
        Intent screenResult = playStore.closePurchaseScreen();
        // Reuses the request code the helper used to start the buy intent, so the result reaches
        // the helper's handler.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                screenResult == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, screenResult);
        return awaitResult();
    }

    @Test
    public void test1_startLoadsAllProductDetails() throws Exception {
        // Without payment_app_id, initialize throws and the helper stays uninitialized.
        assertThrows(Exception.class, () -> helper.initialize(config(false)));
        assertFalse(helper.isHelperInitialized());

        helper.initialize(config(true));
        helper.startHelper();
        JSONArray details = (JSONArray) awaitResult();
        // 21 gems products plus the subscription make 22 details, in-app and subscription ids
        // together.
        assertEquals(22, details.length());
        assertTrue(details.toString().contains("\"productId\":\"vip_subscription_month\""));
        assertTrue(helper.canMakePurchases());
    }

    @Test
    public void test2_unpaidBuyIsCancelled() throws Exception {
        start();
        // Unpaid, the screen closes as cancelled and the helper reports GoogleIabUserCanceled.
        assertEquals(ObterexError.GoogleIabUserCanceled, buy("gems_1", "cargo-1"));
    }

    @Test
    public void test3_paidInAppBuyIsVerifiedConsumedAndReported() throws Exception {
        runServer(playStore.getPublicKey());
        start();
        playStore.setPays(true);
        // Paid: the receipt passes the server, the helper reports the product with its cargo, and
        // the purchase is consumed.
        assertEquals("gems_2/cargo-2", buy("gems_2", "cargo-2"));
        // consumed, so it can be bought again
        assertEquals("gems_2/cargo-3", buy("gems_2", "cargo-3"));
    }

    @Test
    public void test5_refusedReceiptIsReported() throws Exception {
        runServer(new PlayBillingStandIn(controller.get()).getPublicKey());
        start();
        playStore.setPays(true);
        assertEquals(ObterexError.UnsuccessfulPaymentResponsedata, buy("gems_5", "cargo-5"));
    }

    @Test
    public void test6_unreachableServerIsReportedAfterRetries() throws Exception {
        // No server listens on serverPort in this test, so every connection attempt fails.
        start();
        playStore.setPays(true);
        assertEquals(ObterexError.FailedToConnectPaymentServer, buy("gems_6", "cargo-6"));

        // the purchase is still owned: the next start sends it again
        runServer(playStore.getPublicKey());
        controller.pause().stop().start().resume();
        assertEquals("gems_6/cargo-6", awaitResult());
    }

    @Test
    public void test7_subscriptionIsRecordedAndSentOnce() throws Exception {
        runServer(playStore.getPublicKey());
        start();
        // No record of the subscription exists yet, so the check is false.
        assertFalse(helper.getSubsForProductId("vip_subscription_month"));
        playStore.setPays(true);
        assertEquals("vip_subscription_month/cargo-4", buy("vip_subscription_month", "cargo-4"));
        assertEquals(ObterexError.GoogleIabAlreadyOwned, buy("vip_subscription_month", "cargo-5"));

        controller.pause().stop().start().resume();
        // Waits for the record to appear, then 500 ms and one more idle, so a duplicate callback
        // would already have landed when results is checked.
        idleUntil(() -> helper.getSubsForProductId("vip_subscription_month"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.getSubsForProductId("vip_subscription_month"));
        assertTrue(helper.CanCheckSubsStatus());
        // already recorded, so not sent again
        assertTrue(results.isEmpty());
    }

    @Test
    public void test8_subscriptionFoundAtStartIsSentOnceTheServerIsReachable() throws Exception {
        // still owned from test7; this test's storage holds no record of it
        start();
        // Start finds the owned subscription and tries to send it; with no server running, the
        // attempt ends in FailedToConnectPaymentServer.
        assertEquals(ObterexError.FailedToConnectPaymentServer, awaitResult());

        runServer(playStore.getPublicKey());
        controller.pause().stop().start().resume();
        assertEquals("vip_subscription_month/cargo-4", awaitResult());
    }
}
