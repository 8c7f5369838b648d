/*
 * Drives the payment wrapper the way the game engine would. It initialises and connects the
 * wrapper, asks for products, starts a purchase that the billing service answers, and then reads
 * pending purchases. After each call it waits until the host has printed the matching callback. An
 * observer registered for every controller event keeps the last tracked payment, which later lets
 * the test read that payment's backend session and wait for it to show the cancel. Last, it calls
 * the crash bridge's static methods by reflection and prints their log lines under two tags; the
 * host is closed in a finally block, so a failed wait still releases it.
 */
package com.soldelin.androidpayment;

import static org.robolectric.Shadows.shadowOf;

import com.soldelin.androidpayment.controller.IGLocalProduct;
import com.soldelin.androidpayment.controller.IGProduct;
import com.soldelin.androidpayment.controller.IGPurchaseController;
import com.soldelin.unity.nativeruntimecore.NativeObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BillingServiceStandIn;

/**
 * The example: plays the game's part. The engine calls IGPaymentWrapper (as through JNI) and gets
 * its callbacks in the engine stand-in, which prints them; a Unity-style observer prints the
 * controller's events. Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Set by the observer on the tracked event, and read at the backend session check, so the
     * purchase must have been tracked before that check runs.
     */
    private IGPayment tracked;

    @Test
    public void playTheGame() throws Exception {
        TestHost host = new TestHost();
        try {
            IGPaymentWrapper wrapper = IGPaymentWrapper.getWrapper();
            wrapper.init(host.activity, host.config(false));

            // The Unity side's observer, for every event the controller broadcasts.
            NativeObserver unity = (event, param) -> {
                // The observer receives events as ints, so it compares against getVal rather than
                // the enum constant.
                if (event == IGPurchaseController.IGPurchaseEvent.IGPurchaseEventTracked.getVal()) {
                    tracked = (IGPayment) param;
                }
                System.out.println("[unity] event " + event + " " + describe(param));
            };
            // Registering the same observer for each event value means every event the controller
            // broadcasts is printed.
            for (IGPurchaseController.IGPurchaseEvent event : IGPurchaseController.IGPurchaseEvent.values()) {
                IGPurchaseController.getPurchaseController().addTarget(unity, event.getVal());
            }

            // Each wrapper call answers asynchronously, and idleUntilPrinted waits for the
            // callback's name in the output, so each step starts only after the previous callback
            // has arrived.
            wrapper.connect();
            host.idleUntilPrinted("onConnectedToService");

            wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(Arrays.asList("gates_100", "gates_500", "gates_999")));
            // For these three ids the wait ends on onUnkownProductFound rather than on a success
            // callback.
            host.idleUntilPrinted("onUnkownProductFound");

            wrapper.setPurchaseConfig("world1", "en", "42");
            wrapper.purchaseProduct("gates_100", "");
            // The purchase screen is launched through an intent sender; waiting until the shadow
            // activity records the request ensures the billing service has a purchase to answer.
            TestHost.idleUntil("the purchase screen", () -> shadowOf(host.activity).getLastIntentSenderRequest() != null);
            BillingServiceStandIn.Answer answer = host.billing.answerPurchaseScreen();
            // Replays the screen's result with PURCHASE_REQUEST, as the engine forwards activity
            // results; with this host's billing the answer ends in onDidCancelled.
            wrapper.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
            host.idleUntilPrinted("onDidCancelled");
            // The cancellation reaches the backend asynchronously, so the session text is polled
            // until it contains "cancel".
            TestHost.idleUntil("the backend's session cancelled", () -> host.backendSession(tracked).contains("\"cancel\""));
            System.out.println("[backend] session " + host.backendSession(tracked));

            wrapper.requestPendingPurchases();
            host.idleUntilPrinted("onPendingPurchasesUpdated");

            // The engine calls the crash bridge's static methods through JNI.
            crashBridge("SetUserIdentifier", "player-42");
            crashBridge("SetCustomKey", "world", "world1");
            crashBridge("LogEventWithAttribute", "purchase_cancelled", "product", "gates_100");
            crashBridge("LogWithTagAndPrio", 4, "Game", "example done");
            // ShadowLog keeps everything written through android.util.Log, so the bridge's output
            // is found here by tag.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.equals("Crashlytics") || item.tag.equals("Answers")) {
                    System.out.println("[log] " + item.tag + ": " + item.msg);
                }
            }
        } finally {
            host.close();
        }
    }

    /**
     * Payments become their product id, and lists become the ids of their items, with the
     * formatted price added for IGProduct items; anything else, including null, goes through
     * String.valueOf.
     */
    private static String describe(Object param) {
        if (param instanceof IGPayment) {
            return ((IGPayment) param).getProductId();
        } else if (param instanceof List) {
            List<String> ids = new ArrayList<>();
            for (Object item : (List<?>) param) {
                ids.add(item instanceof IGProduct ? ((IGProduct) item).getProductId() + " " + ((IGProduct) item).getFormattedPrice()
                        : ((IGLocalProduct) item).getProductId());
            }
            return ids.toString();
        }
        return String.valueOf(param);
    }

    /**
     * Scans the declared methods by name and invokes each match with a null receiver, since they
     * are static; setAccessible lets it reach non-public ones.
     */
    private static void crashBridge(String name, Object... args) throws Exception {
        for (Method method : Class.forName("com.soldelin.enterprise.secretage.CrashlyticsNDKBridge").getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        }
    }
}
