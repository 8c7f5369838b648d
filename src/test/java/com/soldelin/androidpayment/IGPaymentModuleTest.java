/*
 * Uses IGPaymentModule and its IGPaymentQueue directly, without the controller. start() creates a
 * TestHost around the given billing service, fetches the singleton module and connects through a
 * connector from its actor builder, then waits until the "connected" answer has arrived and been
 * removed. Delegates and observers append to answers or seen from other threads, and awaitAnswers
 * waits on that list. close() destroys the module if one is still live, so the next test's
 * getModule creates a fresh one, and then closes the host.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.soldelin.androidpayment.network.IGConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.BillingServiceStandIn;

/**
 * The library used without the controller: IGPaymentModule and its IGPaymentQueue.
 */
@RunWith(RobolectricTestRunner.class)
public class IGPaymentModuleTest {

    private TestHost host;
    private IGPaymentModule module;
    /**
     * Synchronized because the delegate callbacks append to it from threads other than the test's.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    private void start(BillingServiceStandIn billing) throws Exception {
        host = new TestHost(billing);
        module = IGPaymentModule.getModule(host.activity, host.config(false));
        IGConnector connector = module.getActorBuilder().buildConnector(new IGConnectorDelegate() {
            @Override
            public void paymentConnectorDidConnect(IGConnector paymentConnector) {
                answers.add("connected");
            }

            @Override
            public void paymentConnectorDidFailed(IGConnector paymentConnector) {
            }

            @Override
            public void paymentConnectorLostConnection(IGConnector paymentConnector) {
            }
        });
        connector.connect();
        // remove returns true only once "connected" is present, and it takes that entry out, so
        // answers is empty when the test begins.
        TestHost.idleUntil("the connection", () -> answers.remove("connected"));
    }

    @After
    public void close() throws Exception {
        // getModule() gives null after onDestroy; the test that destroys the module itself would
        // otherwise lead to a second onDestroy call here.
        if (IGPaymentModule.getModule() != null) {
            IGPaymentModule.getModule().onDestroy();
        }
        host.close();
    }

    private final IGProductRequest.IGProductRequestDelegate productDelegate = new IGProductRequest.IGProductRequestDelegate() {
        @Override
        public void productRequestDidRetrieveValidProducts(IGRemoteProduct[] remoteProducts) {
            // Builds one line such as "products gates_100=199", with each product's expected price
            // in cents.
            StringBuilder ids = new StringBuilder("products");
            for (IGRemoteProduct product : remoteProducts) {
                ids.append(' ').append(product.getProductId()).append('=').append(product.getExpectedPriceInCents());
            }
            answers.add(ids.toString());
        }

        @Override
        public void productRequestDidFailWithError(String errorMessage) {
            answers.add("failed");
        }
    };

    /**
     * Once the count is reached it sleeps and idles the main looper once more, so any extra answer
     * lands in the list and an exact assertion would catch a request answered twice.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        TestHost.idleUntil("the answer", () -> answers.size() >= count);
        Thread.sleep(100);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void moduleAnswersEachProductRequestOnceAndHasALifecycle() throws Exception {
        start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle details = super.getSkuDetails(apiVersion, packageName, type, skusBundle);
                // Adds malformed detail JSON whenever gates_broken is asked for; the whole request
                // then fails instead of returning the valid gates_100.
                if (skusBundle.getStringArrayList("ITEM_ID_LIST").contains("gates_broken")) {
                    details.getStringArrayList("DETAILS_LIST").add("{broken");
                }
                return details;
            }
        });
        assertSame(module, IGPaymentModule.getModule());
        // A second call with an activity and a config returns the existing module instead of
        // building a new one.
        assertSame(module, IGPaymentModule.getModule(host.activity, host.config(false)));
        // Creating the module resumes its actor builder, which is visible only in the log.
        assertTrue(ShadowLog.getLogsForTag("IGGooglePlayActorBuilder").stream().anyMatch(item -> item.msg.equals("resume()")));
        assertNotNull(module.getPaymentQueue());

        module.requestValidProductsForIds(new String[] {"gates_100", "gates_999"}, productDelegate);
        awaitAnswers(1);
        // Only gates_100 comes back, priced at 199 cents; gates_999 is left out.
        assertEquals(List.of("products gates_100=199"), answers);

        answers.clear();
        module.requestValidProductsForIds(new String[] {"gates_100", "gates_broken"}, productDelegate);
        awaitAnswers(1);
        assertEquals(List.of("failed"), answers);

        // Returns false for this call with result code 0 and no data.
        assertFalse(module.handleActivityResult(TestHost.PURCHASE_REQUEST, 0, null));
        module.onPause();
        module.onDestroy();
        // After onDestroy the singleton is cleared and the actor builder is no longer connected.
        assertNull(IGPaymentModule.getModule());
        assertFalse(module.getActorBuilder().isConnected());
    }

    @Test
    public void queueRunsPaymentsInOrderAndOnlyTheExecutingOneMoves() throws Exception {
        PaidBillingService billing = new PaidBillingService();
        start(billing);
        IGPaymentQueue queue = module.getPaymentQueue();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // The observer records names without their prefixes, such as "Tracked gates_100", so the
        // order of events can be compared as plain strings.
        IGPaymentObservable.IGPaymentObserver<IGPaymentQueue.IGPaymentEvent, IGPayment> observer =
                (event, payment) -> seen.add(event.name().replace("IGPaymentEvent", "").replace("IGPaymentQueue", "")
                        + (payment == null ? "" : " " + payment.getProductId()));
        for (IGPaymentQueue.IGPaymentEvent event : IGPaymentQueue.IGPaymentEvent.values()) {
            queue.addTarget(observer, event);
        }
        IGPayment first = new IGPayment(new IGProductIdentifier("gates_100"), null, "en", "world1", 42, 199, "EUR");
        IGPayment second = new IGPayment(new IGProductIdentifier("gates_500"), null, "en", "world1", 42, 799, "EUR");
        // A payment with a null language is rejected before it is queued.
        assertThrows(IllegalArgumentException.class,
                () -> queue.addPayment(new IGPayment(new IGProductIdentifier("gates_100"), null, null, "world1", 42, 199, "EUR")));

        queue.addPayment(first);
        queue.addPayment(second);
        // Neither payment can be continued yet: the first has not been tracked, and the second is
        // not the one executing.
        assertThrows(IllegalArgumentException.class, () -> queue.continuePayment(first));
        assertThrows(IllegalArgumentException.class, () -> queue.continuePayment(second));
        TestHost.idleUntil("the first tracked", () -> seen.contains("Tracked gates_100"));
        // Only the executing payment can be finished, so finishing the second one here throws.
        assertThrows(Exception.class, () -> queue.finishPayment(second));

        queue.continuePayment(first);
        // PaidBillingService answers the screen as paid, so the purchase becomes owned until the
        // first payment is finished.
        BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
        module.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
        TestHost.idleUntil("the first purchased", () -> seen.contains("Purchased gates_100"));
        queue.finishPayment(first);
        TestHost.idleUntil("the second tracked", () -> seen.contains("Tracked gates_500"));
        // The second payment is tracked only after the first has finished, so the queue executes
        // one payment at a time.
        assertEquals(List.of("Tracked gates_100", "Purchased gates_100", "Finished gates_100", "Tracked gates_500"), seen);
        // Finishing the paid payment leaves nothing owned with the billing service.
        assertTrue(host.ownedProducts().isEmpty());

        // The second payment is finished unconfirmed, unseen without its target; then a purchase
        // left owned is found pending and cancelled.
        queue.removeTarget(observer, IGPaymentQueue.IGPaymentEvent.IGPaymentEventFinished);
        queue.finishPayment(second, false);
        billing.own("gates_100", "{\"sessionId\":\"1\",\"token\":\"t\"}");
        queue.requestPendingPayments();
        // Pending payments are read without an idle wait, so the found event and the list are
        // already in place when the call returns.
        assertEquals("PendingPaymentsFound", seen.get(seen.size() - 1));
        assertEquals(1, queue.getPendingPayments().size());
        // Cancelling takes the payment off the pending list and also drops the purchase owned with
        // the billing service.
        queue.cancelPayment(queue.getPendingPayments().get(0));
        assertTrue(queue.getPendingPayments().isEmpty());
        assertTrue(host.ownedProducts().isEmpty());
        assertFalse(seen.contains("Finished gates_500"));

        // A pending payment whose backend session is gone fails, and the queue moves on.
        billing.own("gates_500", "{\"sessionId\":\"99\",\"token\":\"t\"}");
        queue.requestPendingPayments();
        seen.clear();
        // The pending payment fails, and the first payment, added after it, is then tracked.
        queue.addPayment(queue.getPendingPayments().get(0));
        queue.addPayment(first);
        TestHost.idleUntil("the next tracked", () -> seen.contains("Tracked gates_100"));
        assertEquals(List.of("Failed gates_500", "Tracked gates_100"), seen);
    }
}
