/*
 * Each test builds a TestHost with a billing service, or without one, and initialises the wrapper
 * with the host's activity and config. It then makes the calls the engine makes: connect, product
 * requests, purchases, pending purchases, lifecycle calls and registration. The engine's callbacks
 * show up as "[engine]" lines in the host's printed output, and the tests poll through TestHost
 * until a line or a count of lines appears. The backend session, the products the billing service
 * still owns, and Robolectric's log and bound services are checked alongside the callbacks.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.soldelin.androidpayment.controller.IGPurchaseController;
import com.soldelin.unity.nativeruntimecore.NativeObserver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BillingServiceStandIn;

/**
 * The engine's jobs: IGPaymentWrapper called as the engine calls it, its callbacks seen at the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {

    private TestHost host;
    private IGPaymentConfig config;
    private IGPaymentWrapper wrapper;

    private void start(BillingServiceStandIn billing) throws Exception {
        host = new TestHost(billing);
        // false leaves the start-market-activity option off; the registration test shows true
        // turning it on.
        config = host.config(false);
        wrapper = IGPaymentWrapper.getWrapper();
        wrapper.init(host.activity, config);
    }

    @After
    public void close() throws Exception {
        // Closes whichever host the field holds last; the registration test closes its first host
        // itself before replacing it.
        host.close();
    }

    /**
     * Each step waits for its callback before the next call, so products are requested only once
     * the wrapper is connected, and the config is set after the list arrives. The market and
     * player id set here are the en and 42 that the unpaid-purchase test reads from the backend
     * session.
     */
    private void connectAndRequestProducts() {
        wrapper.connect();
        host.idleUntilPrinted("[engine] onConnectedToService");
        // gates_999 is not known to the billing service, so this call also yields
        // onUnkownProductFound.
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(Arrays.asList("gates_100", "gates_500", "gates_999")));
        host.idleUntilPrinted("[engine] onProductList");
        wrapper.setPurchaseConfig("world1", "en", "42");
    }

    /**
     * Buys gates_100 and hands the purchase screen's answer back as the engine's activity does.
     */
    private IGPayment buy() {
        wrapper.purchaseProduct("gates_100", "");
        BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
        // Read while the purchase screen still waits for its answer, before handleActivityResult
        // moves the purchase on.
        IGPayment payment = IGPurchaseController.getPurchaseController().getCurrentPayment();
        assertTrue(wrapper.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data));
        return payment;
    }

    private int count(String text) {
        // Counts occurrences in the printed output. Quoting keeps the brackets of "[engine]"
        // literal, and limit -1 keeps trailing empty pieces. For example, "a X b X" split on "X"
        // gives "a ", " b " and "", which is 3 pieces and 2 occurrences.
        return host.printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void connectAnswersAgainWithoutReconnecting() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        wrapper.connect();
        host.idleUntilPrinted("[engine] onConnectedToService");
        wrapper.connect();
        TestHost.idleUntil("a second answer", () -> count("[engine] onConnectedToService") == 2);
        // The second connect answered again while Robolectric still shows one bound service
        // connection, so the first binding was reused.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void connectWithoutBillingServiceFails() throws Exception {
        start(null);
        wrapper.connect();
        host.idleUntilPrinted("[engine] onFailedToConnectToService Failed");
        // A failed connect does not block a retry: the second call fails again and never connects.
        wrapper.connect();
        TestHost.idleUntil("a second failure", () -> count("[engine] onFailedToConnectToService") == 2);
        assertFalse(host.printed().contains("[engine] onConnectedToService"));
    }

    @Test
    public void productListNamesUnknownProductsByIdAndFailsWhenNoneIsKnown() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        connectAndRequestProducts();
        // The unknown id is reported by itself, while the two known products arrive with their
        // formatted prices.
        host.idleUntilPrinted("[engine] onUnkownProductFound [gates_999]");
        assertTrue(host.printed().contains("[engine] onProductList [gates_100 1,99 €, gates_500 7,99 €]"));

        // When none of the requested ids is known, the engine gets onProductListUnavailable.
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(Arrays.asList("gates_999")));
        host.idleUntilPrinted("[engine] onProductListUnavailable");
    }

    @Test
    public void unpaidPurchaseIsCancelledWithItsBackendSession() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        connectAndRequestProducts();
        // A player id that is not a number keeps the config set before.
        assertThrows(NumberFormatException.class, () -> wrapper.setPurchaseConfig("world2", "de", "player"));

        IGPayment payment = buy();
        host.idleUntilPrinted("[engine] onDidCancelled");
        // The backend session is polled because its cancellation may land after the engine's
        // callback.
        TestHost.idleUntil("the session cancelled", () -> host.backendSession(payment).contains("\"cancel\""));
        JSONObject session = new JSONObject(host.backendSession(payment));
        // These values match the first config, so the setPurchaseConfig call that threw changed
        // nothing.
        assertEquals("en", session.getString("market"));
        assertEquals(42, session.getInt("player"));
    }

    @Test
    public void paidPurchaseFinishesWhenThePremiumCurrencyArrives() throws Exception {
        start(new PaidBillingService());
        connectAndRequestProducts();
        IGPayment payment = buy();
        host.idleUntilPrinted("[engine] onDidPurchased gates_100");
        assertTrue(host.backendSession(payment).contains("\"done\""));
        // Paid but not finished: the product stays owned at the billing service until the premium
        // currency is reported.
        assertEquals(Arrays.asList("gates_100"), host.ownedProducts());

        wrapper.didReceivePremiumCurrencyForProductionWithIdentifier("gates_100");
        host.idleUntilPrinted("[engine] onPaymentDidFinish gates_100");
        // Finishing the payment removed the product from the owned list.
        assertTrue(host.ownedProducts().isEmpty());
    }

    @Test
    public void receiptRefusedByTheBackendFailsAsRestorable() throws Exception {
        start(new PaidBillingService());
        connectAndRequestProducts();
        wrapper.purchaseProduct("gates_100", "");
        BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
        assertEquals("202", host.credit(answer));

        wrapper.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
        // Here the payment fails as restorable, and gates_100 stays owned at the billing service.
        host.idleUntilPrinted("[engine] onDidFailedAsRestoreable gates_100");
        assertEquals(Arrays.asList("gates_100"), host.ownedProducts());
    }

    @Test
    public void unreachableBackendFailsThePayment() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        connectAndRequestProducts();
        // Port 0 gets a free port, and closing the socket at the end of the try leaves that port
        // with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            // This change to the config object, made after init, still reaches the purchase below.
            config.setPaymentServiceURL("http://127.0.0.1:" + closed.getLocalPort());
        }
        wrapper.purchaseProduct("gates_100", "");
        host.idleUntilPrinted("[engine] onPaymentDidFail gates_100 error");
        assertTrue(host.ownedProducts().isEmpty());
    }

    @Test
    public void interruptedPurchaseIsContinuedOrCancelled() throws Exception {
        PaidBillingService billing = new PaidBillingService();
        start(billing);
        wrapper.connect();
        host.idleUntilPrinted("[engine] onConnectedToService");
        // The purchase comes from host.interruptPurchase, so no product list is requested first.
        wrapper.setPurchaseConfig("world1", "en", "42");
        for (int i = 1; i <= 2; i++) {
            // A copy of i that the polling lambdas can capture.
            int request = i;
            JSONObject session = host.interruptPurchase(billing);
            wrapper.requestPendingPurchases();
            // The printed output accumulates over both rounds, so round n waits for the n-th
            // report of gates_100 as pending.
            TestHost.idleUntil("the pending purchase", () -> count("[engine] onPendingPurchasesUpdated [gates_100] failed []") == request);
            if (i == 1) {
                // Continued: validated at the backend, rebuilt from its receipt, then finished.
                wrapper.continueInterruptedPurchase();
                host.idleUntilPrinted("[engine] onDidPurchased gates_100");
                wrapper.didReceivePremiumCurrencyForProductionWithIdentifier("gates_100");
                host.idleUntilPrinted("[engine] onPaymentDidFinish gates_100");
            } else {
                // Cancelling leaves the backend session open, as the GET below shows.
                wrapper.cancelInterruptedPurchase();
                assertEquals("open", new JSONObject(host.send("GET", "/api/sessions/" + session.getInt("sessionId"),
                        session.getString("token"), null)[1]).getString("status"));
            }
            // Both ways end with nothing owned and, as the next request shows, no pending
            // purchase.
            assertTrue(host.ownedProducts().isEmpty());
            wrapper.requestPendingPurchases();
            TestHost.idleUntil("no pending purchase", () -> count("[engine] onPendingPurchasesUpdated [] failed []") == request);
        }
    }

    @Test
    public void lifecycleTargetsAndLogDelegate() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        // Request code 1 with a null intent is not the purchase request, so the wrapper does not
        // take it.
        assertFalse(wrapper.handleActivityResult(1, 0, null));
        wrapper.onResume(host.activity);
        wrapper.onPause();
        assertTrue(hasLog("IGGooglePlayActorBuilder", Log.INFO, "resume()"));

        // Without its targets the engine hears nothing, while the Unity side still does.
        wrapper.connect();
        host.idleUntilPrinted("[engine] onConnectedToService");
        wrapper.removeTarget();
        List<Object> unity = new ArrayList<>();
        NativeObserver observer = (event, param) -> unity.add(param);
        // Observers register with the purchase controller by the event's integer id.
        IGPurchaseController.getPurchaseController().addTarget(observer, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated.getVal());
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(Arrays.asList("gates_100")));
        TestHost.idleUntil("the products", () -> !unity.isEmpty());
        assertFalse(host.printed().contains("[engine] onProductList"));

        // The wrapper is the log delegate, at level Info.
        IGPaymentLog.d("Bridge", "debug line");
        IGPaymentLog.i("Bridge", "info line");
        RuntimeException problem = new RuntimeException("problem");
        IGPaymentLog.e("Bridge", "error line", problem);
        // IGPaymentLog drops Debug below the Info level before the wrapper sees the line.
        assertFalse(hasLog("Bridge", Log.DEBUG, "debug line"));
        assertTrue(hasLog("Bridge", Log.INFO, "info line"));
        // The error reaches Android's log carrying the very Throwable passed in.
        assertSame(problem, ShadowLog.getLogsForTag("Bridge").stream().filter(item -> item.type == Log.ERROR).findFirst().get().throwable);
        // Calling the wrapper's d directly skips IGPaymentLog's level check, so this debug line is
        // logged.
        wrapper.d("Bridge", "direct debug line");
        assertTrue(hasLog("Bridge", Log.DEBUG, "direct debug line"));
    }

    @Test
    public void registerPurchaseControllerByIdsAndByConfig() throws Exception {
        host = new TestHost();
        wrapper = IGPaymentWrapper.getWrapper();
        wrapper.init(host.activity);
        // A first argument of 1, or a third argument of 3, is rejected with RuntimeException.
        assertThrows(RuntimeException.class, () -> wrapper.registerPurchaseController(1, "key", 0, false));
        assertThrows(RuntimeException.class, () -> wrapper.registerPurchaseController(0, "key", 3, false));
        // A third argument of 1 selects the staging backend, and the builder takes the activity
        // given to init.
        wrapper.registerPurchaseController(0, "key", 1, false);
        IGPrototypeActorBuilder builder = (IGPrototypeActorBuilder) IGPurchaseController.getPurchaseController().getModule().getActorBuilder();
        assertEquals(IGPaymentConfig.ConfigPaymentBackend.staging, builder.getPaymentConfig().getPaymentBackend());
        assertSame(host.activity, builder.getActivity());

        host.close();
        host = new TestHost();
        wrapper = IGPaymentWrapper.getWrapper();
        // Registering by config is static and comes before init; the builder takes its activity
        // from IGPaymentWrapper.mainActivity.
        IGPaymentWrapper.registerPurchaseController(host.config(true));
        builder = (IGPrototypeActorBuilder) IGPurchaseController.getPurchaseController().getModule().getActorBuilder();
        assertTrue(builder.getPaymentConfig().isUsingStartMarketActivity());
        assertSame(IGPaymentWrapper.mainActivity, builder.getActivity());
        wrapper.init(host.activity);
        wrapper.connect();
        host.idleUntilPrinted("[engine] onConnectedToService");
        // A second init with a config on a connected wrapper must complete without throwing.
        wrapper.init(host.activity, host.config(true));
    }

    /**
     * Matches a Robolectric log entry by tag, priority and exact message.
     */
    private static boolean hasLog(String tag, int type, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.type == type && item.msg.equals(message));
    }
}
