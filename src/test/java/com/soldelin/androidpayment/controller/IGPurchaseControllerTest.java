/*
 * Drives IGPurchaseController through whole purchase flows against a TestHost, recording every
 * event the controller sends to one NativeObserver registered for all event ids. Each test creates
 * the host, either through start or directly, and that registers the process-wide controller for
 * the host's activity and config; the After method closes the host, which destroys the controller
 * so the next test can register again. Tests advance a flow by idling the main looper until an
 * expected event id arrives, then assert on the ordered event ids, the payment passed with an
 * event, and the backend's session JSON. The helpers build on each other in a fixed order:
 * connect, load products, purchase, then answer the purchase screen.
 */
package com.soldelin.androidpayment.controller;

import static com.soldelin.androidpayment.controller.IGPurchaseController.IGPurchaseEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPaymentObservable;
import com.soldelin.androidpayment.IGPaymentQueue;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.PaidBillingService;
import com.soldelin.androidpayment.TestHost;
import com.soldelin.androidpayment.google.IGGooglePlayContext;
import com.soldelin.androidpayment.google.iabadapter.StartMarket;
import com.soldelin.unity.nativeruntimecore.NativeObserver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.BillingServiceStandIn;

/**
 * The Unity side's jobs: IGPurchaseController with a native observer for every event.
 */
@RunWith(RobolectricTestRunner.class)
public class IGPurchaseControllerTest {

	/**
	 * Set in start or in the test itself; close dereferences it, so every test must create a host
	 * before it can fail.
	 */
	private TestHost host;
	private IGPaymentConfig config;
	private IGPurchaseController controller;
	/**
	 * Event ids in arrival order; eventsAfter copies this list while holding its lock, which is
	 * why the list is synchronized.
	 */
	private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds only the latest param for each event id, so a repeated event overwrites the earlier
	 * one and payment(event) returns the most recent payment.
	 */
	private final Map<Integer, Object> params = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Stores the param before adding the id, so once await sees an id its param is already in
	 * params.
	 */
	private final NativeObserver unity = (event, param) -> {
		params.put(event, param);
		events.add(event);
	};

	/**
	 * A null billing leaves no billing service bound, as storeInstallationIsCheckedAndInstalled
	 * needs; registerPurchaseController throws while a controller is registered, so start can run
	 * only once per test.
	 */
	private void start(BillingServiceStandIn billing, boolean startMarket) throws Exception {
		host = new TestHost(billing);
		config = host.config(startMarket);
		IGPurchaseController.registerPurchaseController(host.activity, config);
		controller = IGPurchaseController.getPurchaseController();
		// Subscribes by int id through the NativeObserver overload for every IGPurchaseEvent
		// value, so events lists each event the controller sends.
		for (IGPurchaseController.IGPurchaseEvent event : IGPurchaseController.IGPurchaseEvent.values()) {
			controller.addTarget(unity, event.getVal());
		}
	}

	@After
	public void close() throws Exception {
		// Destroys the registered controller and stops the backend, which frees the process-wide
		// registration for the next test.
		host.close();
	}

	/**
	 * Returns as soon as the id appears anywhere in events, including earlier in the test, so
	 * tests clear events before waiting again for an event already seen.
	 */
	private void await(IGPurchaseController.IGPurchaseEvent event) {
		TestHost.idleUntil(event.name(), () -> events.contains(event.getVal()));
	}

	/**
	 * Casts the event's param to IGPayment, so use this only for events whose param is a payment.
	 */
	private IGPayment payment(IGPurchaseController.IGPurchaseEvent event) {
		await(event);
		return (IGPayment) params.get(event.getVal());
	}

	/**
	 * World, market and player 42 are the same values TestHost.interruptPurchase posts when it
	 * opens a session.
	 */
	private static IGPurchaseConfig purchaseConfig() {
		IGPurchaseConfig purchaseConfig = new IGPurchaseConfig();
		purchaseConfig.setWorld("world1");
		purchaseConfig.setMarket("en");
		purchaseConfig.setPlayerId(42);
		return purchaseConfig;
	}

	/**
	 * Only gates_100 is requested, so the first purchasable product is gates_100; if the request
	 * found nothing, get(0) throws.
	 */
	private IGProduct connectAndLoadProduct() {
		controller.connect();
		await(IGPurchaseEventConnectedToService);
		controller.requestPurchasableProductsForLocalProductsByStrings(new ArrayList<>(Arrays.asList("gates_100")));
		await(IGPurchaseEventPurchasableProductsUpdated);
		return controller.getPurchasableProducts().get(0);
	}

	/**
	 * Buys the product, then hands the purchase screen's answer back; gives the tracked payment.
	 */
	private IGPayment buy(IGProduct product) {
		// The "p1" argument becomes part of the external identifier, which reads "gates_100;p1" in
		// paidPurchaseFinishesWhenThePremiumCurrencyArrives.
		controller.purchaseProduct(product, "p1", purchaseConfig());
		BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
		// handleActivityResult must report the result as handled for PURCHASE_REQUEST, or the flow
		// would never see the answer.
		assertTrue(controller.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data));
		return payment(IGPurchaseEventTracked);
	}

	private List<Integer> ids(IGPurchaseController.IGPurchaseEvent... list) {
		List<Integer> ids = new ArrayList<>();
		for (IGPurchaseController.IGPurchaseEvent event : list) {
			ids.add(event.getVal());
		}
		return ids;
	}

	/**
	 * indexOf finds the first arrival of the event, so with repeated events the slice starts at
	 * the earliest one; if the event never arrived, subList gets -1 and throws.
	 */
	private List<Integer> eventsAfter(IGPurchaseController.IGPurchaseEvent first) {
		synchronized (events) {
			// The sublist is a view that is not synchronized, so it is copied while holding the
			// list's lock.
			return new ArrayList<>(events.subList(events.indexOf(first.getVal()), events.size()));
		}
	}

	@Test
	public void registersOnceUntilDestroyed() throws Exception {
		host = new TestHost();
		assertFalse(IGPurchaseController.isRegistered());
		IGPurchaseController.registerPurchaseController(host.activity, host.config(false));
		IGPurchaseController first = IGPurchaseController.getPurchaseController();
		assertTrue(((IGGooglePlayContext) first.getContext()).getActivity() == host.activity);
		assertTrue(IGPurchaseController.isRegistered());
		assertThrows(RuntimeException.class, () -> IGPurchaseController.registerPurchaseController(host.activity, host.config(false)));

		first.onDestroy();
		assertFalse(IGPurchaseController.isRegistered());
		assertNull(IGPaymentModule.getModule());
		Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
		IGPurchaseController.registerPurchaseController(recreated, host.config(false));
		assertTrue(IGPurchaseController.getPurchaseController() != first);
		assertTrue(((IGGooglePlayContext) IGPurchaseController.getPurchaseController().getContext()).getActivity() == recreated);
	}

	@Test
	public void typedAndNativeTargetsByEventId() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		List<Object> typed = new ArrayList<>();
		IGPaymentObservable.IGPaymentObserver<IGPurchaseController.IGPurchaseEvent, Object> observer = (event, param) -> typed.add(event);
		controller.addTarget(observer, IGPurchaseEventAuthentificated);
		List<Integer> other = new ArrayList<>();
		NativeObserver removed = (event, param) -> other.add(event);
		// 50 is no event id, so this registration is rejected and logged with the message asserted
		// at the end of the test.
		controller.addTarget(removed, 50);
		controller.addTarget(removed, IGPurchaseEventAuthentificated.getVal());
		controller.removeTarget(removed, IGPurchaseEventAuthentificated.getVal());

		// The assertions follow with no idling, so authentificate delivers Authentificated to
		// observers before it returns.
		controller.authentificate();
		assertEquals(List.of(IGPurchaseEventAuthentificated), typed);
		assertEquals(ids(IGPurchaseEventAuthentificated), events);
		assertTrue(other.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("IGPurchaseController").stream()
				.anyMatch(item -> item.msg.equals("Did not register target observer. Event with id 50 is not valid.")));

		// Once the typed observer is removed, only unity sees AutentificationFailed, and typed
		// keeps its single entry.
		controller.removeTarget(observer, IGPurchaseEventAuthentificated);
		controller.didFailedAuthentification(null, "refused");
		assertEquals(1, typed.size());
		assertEquals(ids(IGPurchaseEventAuthentificated, IGPurchaseEventAutentificationFailed), events);
	}

	@Test
	public void lostConnectionCancelsThePurchaseAndAConnectivityChangeReconnects() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		IGProduct product = connectAndLoadProduct();
		assertTrue(controller.isConnected());
		controller.purchaseProduct(product, null, purchaseConfig());
		host.awaitPurchaseScreen(host.activity);
		IGPayment payment = payment(IGPurchaseEventTracked);

		// The only bound connection is the controller's binding to the billing service; calling
		// onServiceDisconnected on it directly acts as if the service went away.
		ServiceConnection bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		bound.onServiceDisconnected(new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()));
		assertFalse(controller.isConnected());
		// No idling runs in between, so all three events are sent from within
		// onServiceDisconnected, Cancelled first.
		assertEquals(ids(IGPurchaseEventCancelled, IGPurchaseEventCompleted, IGPurchaseEventDidLostConnectivity),
				eventsAfter(IGPurchaseEventCancelled));
		// The cancel reaches the backend asynchronously, so the session is polled until it shows
		// the cancel.
		TestHost.idleUntil("the session cancelled", () -> host.backendSession(payment).contains("\"cancel\""));

		events.clear();
		// Pending purchases are still reported while disconnected; events was cleared so the await
		// waits for this new report.
		controller.requestPendingPurchases();
		await(IGPurchaseEventPendingPurchasesUpdated);
		// The controller reacts to this system broadcast by connecting again, which the next await
		// and assertion confirm.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		await(IGPurchaseEventConnectedToService);
		assertTrue(controller.isConnected());
	}

	@Test
	public void productsForLocalProductsAndForStrings() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		controller.connect();
		await(IGPurchaseEventConnectedToService);
		ArrayList<IGLocalProduct> local = new ArrayList<>();
		for (String id : new String[] {"gates_500", "gates_999"}) {
			local.add(new IGLocalProduct() {
				@Override
				public String getProductId() {
					return id;
				}
			});
		}
		controller.requestPurchasableProductsForLocalProducts(local);
		await(IGPurchaseEventUnknownProductsFound);
		IGProduct product = controller.getPurchasableProducts().get(0);
		assertEquals(1, controller.getPurchasableProducts().size());
		assertTrue(product.getLocalProduct() == local.get(0));
		// The price is given to the billing service in micros: 7990000 / 10000 = 799 cents.
		assertEquals(Integer.valueOf(799), product.getExpectedPriceInCents());
		assertEquals("EUR", product.getCurrencyCode());
		// The param of UnknownProductsFound is the list of local products the store did not know.
		assertEquals(List.of(local.get(1)), params.get(IGPurchaseEventUnknownProductsFound.getVal()));
		// Equality and hash follow the local product and the store product, so two IGProducts
		// built from the same parts collapse to one in a set, while one with a null product
		// differs.
		assertEquals(1, new HashSet<>(List.of(product, new IGProduct(product.getLocalProduct(), product.getProduct()))).size());
		assertFalse(product.equals(new IGProduct(product.getLocalProduct(), null)));

		// When every requested id is unknown, the request fails with RequestingProductsFailed.
		controller.requestPurchasableProductsForLocalProductsByStrings(new ArrayList<>(Arrays.asList("gates_999")));
		await(IGPurchaseEventRequestingProductsFailed);
	}

	@Test
	public void paidPurchaseFinishesWhenThePremiumCurrencyArrives() throws Exception {
		start(new PaidBillingService(), false);
		IGProduct product = connectAndLoadProduct();
		// "track-1" is the tracking id, which the backend stores on the session as asserted below.
		controller.purchaseProduct(product, "p1", "track-1", purchaseConfig());
		BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
		controller.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
		IGPayment payment = payment(IGPurchaseEventPurchased);
		JSONObject session = new JSONObject(host.backendSession(payment));
		assertEquals("done", session.getString("status"));
		assertEquals("track-1", session.getString("trackingId"));
		assertEquals("gates_100;p1", controller.externalProductIdentifierForPayment(payment));

		// Finishing consumes the owned product, so the billing service lists none afterwards.
		controller.didReceivePremiumCurrencyForProductWithExternalProductIdentifier("gates_100");
		assertTrue(host.ownedProducts().isEmpty());
		assertNull(controller.getCurrentPayment());
		// A late notice, with no payment current, changes nothing.
		controller.didReceivePremiumCurrencyForProductWithExternalProductIdentifier("gates_100");
		// The second notice adds no events: after Tracked come exactly one Finished and one
		// Completed.
		assertEquals(ids(IGPurchaseEventTracked, IGPurchaseEventPurchased, IGPurchaseEventFinished, IGPurchaseEventCompleted),
				eventsAfter(IGPurchaseEventTracked));
	}

	@Test
	public void deliveryNotifiedByTheBackendFinishesThePurchase() throws Exception {
		start(new PaidBillingService(), false);
		IGProduct product = connectAndLoadProduct();
		controller.purchaseProduct(product, null, null, "agent", 10, 5, true, purchaseConfig());
		BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
		controller.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
		controller.observeCoinsDelivery(payment(IGPurchaseEventPurchased));
		await(IGPurchaseEventCompleted);
		assertEquals(ids(IGPurchaseEventFinished, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventFinished));
		assertTrue(host.ownedProducts().isEmpty());
	}

	@Test
	public void purchaseFailsWhenThePremiumCurrencyDoesNotArrive() throws Exception {
		start(new PaidBillingService(), false);
		controller.setReceivePremiumTimeout(1);
		IGPayment payment = buy(connectAndLoadProduct());
		await(IGPurchaseEventCompleted);
		assertEquals(ids(IGPurchaseEventPurchased, IGPurchaseEventFailed, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventPurchased));
		assertTrue(params.get(IGPurchaseEventFailed.getVal()) == payment);
	}

	@Test
	public void unpaidPurchaseIsCancelledWithItsBackendSession() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		IGPayment payment = buy(connectAndLoadProduct());
		await(IGPurchaseEventCompleted);
		assertEquals(ids(IGPurchaseEventCancelled, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventCancelled));
		TestHost.idleUntil("the session cancelled", () -> host.backendSession(payment).contains("\"cancel\""));
	}

	@Test
	public void productAlreadyOwnedIsInUse() throws Exception {
		PaidBillingService billing = new PaidBillingService();
		start(billing, false);
		// Owned after start but before the purchase, with an empty receipt payload.
		billing.own("gates_100", "{}");
		controller.purchaseProduct(connectAndLoadProduct(), null, null, "agent", purchaseConfig());
		await(IGPurchaseEventCompleted);
		assertEquals(ids(IGPurchaseEventProductAlreadyInUse, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventProductAlreadyInUse));
		assertEquals("open", new JSONObject(host.backendSession(payment(IGPurchaseEventTracked))).getString("status"));
	}

	@Test
	public void receiptCreditedTwiceFailsAsRestorable() throws Exception {
		start(new PaidBillingService(), false);
		controller.purchaseProduct(connectAndLoadProduct(), null, null, null, false, purchaseConfig());
		BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(host.activity);
		// 202 is the backend's status for the accepted notification, which must arrive before the
		// game hands over the result.
		assertEquals("202", host.credit(answer));
		controller.handleActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);

		IGPayment payment = payment(IGPurchaseEventFailedAsRestorable);
		assertEquals("IGPurchaseValidatorErrorReceiptAlreadyReceived", payment.getError().getFailureReason().getErrorCode());
		assertEquals(ids(IGPurchaseEventFailedAsRestorable, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventFailedAsRestorable));
		assertEquals(List.of("gates_100"), host.ownedProducts());
	}

	@Test
	public void unreachableBackendFailsWithTheSessionCreationError() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		IGProduct product = connectAndLoadProduct();
		// Port 0 asks for a free port, and try-with-resources closes the socket before any
		// purchase, leaving nothing to accept connections; the changed config still applies to
		// purchases made after registration.
		try (ServerSocket closed = new ServerSocket(0)) {
			config.setPaymentServiceURL("http://127.0.0.1:" + closed.getLocalPort());
		}
		// A purchase started again from the Completed handler runs and fails in its turn.
		List<IGPurchaseController.IGPurchaseEvent> retries = new ArrayList<>();
		controller.addTarget((IGPaymentObservable.IGPaymentObserver<IGPurchaseController.IGPurchaseEvent, Object>) (event, param) -> {
			// add always returns true, so only the first Completed starts a second purchase and
			// the second Completed is just recorded.
			if (retries.add(event) && retries.size() == 1) {
				controller.purchaseProduct(product, null, purchaseConfig());
			}
		}, IGPurchaseEventCompleted);
		controller.purchaseProduct(product, null, null, null, null, null, purchaseConfig());
		IGPayment payment = payment(IGPurchaseEventFailed);
		TestHost.idleUntil("the retry completed", () -> retries.size() == 2);
		assertEquals(IGPaymentQueue.IGPaymentQueueError.IGPaymentQueuePaymentSessionCreationError, payment.getError().getErrorCode());
		assertEquals("NoConnectionError", payment.getError().getFailureReason().getErrorCode());
		// Both purchases report Failed then Completed, and afterwards no payment is current.
		assertEquals(ids(IGPurchaseEventFailed, IGPurchaseEventCompleted, IGPurchaseEventFailed, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventFailed));
		assertNull(controller.getCurrentPayment());
	}

	@Test
	public void purchaseWaitsForContinueAndRefusesASecondOne() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		controller.setWaitForContinueDuringPurchaseSteps(true);
		IGProduct product = connectAndLoadProduct();
		controller.purchaseProduct(product, null, purchaseConfig());
		await(IGPurchaseEventTracked);
		// Idling the looper shows that no queued work opens the screen while the step is held.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertThrows(IllegalStateException.class, () -> controller.purchaseProduct(product, null, null));

		controller.continueCurrentPurchaseStep();
		// continueCurrentPurchaseStep opens the screen before it returns, since no idling follows.
		assertTrue(shadowOf(host.activity).getLastIntentSenderRequest() != null);
	}

	@Test
	public void interruptedPurchasesAreContinuedThenCancelled() throws Exception {
		PaidBillingService billing = new PaidBillingService();
		start(billing, false);
		IGProduct product = connectAndLoadProduct();
		List<String> tokens = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			tokens.add(host.interruptPurchase(billing).getString("token"));
		}
		controller.requestPendingPurchases();
		await(IGPurchaseEventPendingPurchasesUpdated);
		assertEquals(2, controller.getRestorablePayments().size());
		assertEquals(tokens.get(0), ((IGRestorablePayment) controller.getCurrentInterruptedPurchase()).getToken());
		assertThrows(IllegalStateException.class, () -> controller.purchaseProduct(product, null, purchaseConfig()));

		// A continued purchase is validated and finished; the rest are then asked for again.
		events.clear();
		controller.continueInterruptedPurchase();
		await(IGPurchaseEventPurchased);
		controller.didReceivePremiumCurrencyForProductWithExternalProductIdentifier("gates_100");
		// Finishing the continued purchase asks for pending purchases again, which makes the
		// second session current.
		await(IGPurchaseEventPendingPurchasesUpdated);
		assertEquals(ids(IGPurchaseEventPurchased, IGPurchaseEventFinished, IGPurchaseEventCompleted, IGPurchaseEventPendingPurchasesUpdated), events);
		assertEquals(tokens.get(1), ((IGRestorablePayment) controller.getCurrentInterruptedPurchase()).getToken());
		// One owned gates_100 remains: the receipt of the second interrupted purchase.
		assertEquals(List.of("gates_100"), host.ownedProducts());

		events.clear();
		// Cancelling sends only Completed, leaves no interrupted purchase and consumes the
		// remaining owned product.
		controller.cancelInterruptedPurchase();
		assertEquals(ids(IGPurchaseEventCompleted), events);
		assertFalse(controller.hasInterruptedPurchase());
		assertTrue(host.ownedProducts().isEmpty());
	}

	@Test
	public void storeInstallationIsCheckedAndInstalled() throws Exception {
		start(null, false);
		controller.checkInstallation();
		assertEquals(ids(IGPurchaseEventStoreMissing), events);
		assertEquals(InstallationStatus.UNINSTALLED, controller.getInstallationStatus());

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		controller.checkInstallation();
		assertEquals(ids(IGPurchaseEventStoreMissing, IGPurchaseEventStoreFound), events);
		assertEquals(InstallationStatus.INSTALLED, controller.getInstallationStatus());

		controller.install();
		Intent page = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("market://details?id=com.android.vending"), page.getData());
	}

	@Test
	public void modeAndMockGameReachTheContext() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), false);
		controller.setMode(2);
		controller.setMockGame("mock-game");
		assertEquals(2, field(controller.getContext(), "mode"));
		assertEquals("mock-game", field(controller.getContext(), "mockGame"));
	}

	@Test
	public void purchaseRunsInsideTheStartMarketActivity() throws Exception {
		start(new BillingServiceStandIn(RuntimeEnvironment.getApplication()), true);
		controller.purchaseProduct(connectAndLoadProduct(), null, purchaseConfig());
		await(IGPurchaseEventTracked);
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(StartMarket.class.getName(), started.getComponent().getClassName());

		// Robolectric only records started activities, so the test creates StartMarket from the
		// recorded intent.
		StartMarket market = Robolectric.buildActivity(StartMarket.class, started).setup().get();
		BillingServiceStandIn.Answer answer = host.awaitPurchaseScreen(market);
		shadowOf(market).callOnActivityResult(TestHost.PURCHASE_REQUEST, answer.resultCode, answer.data);
		assertTrue(market.isFinishing());
		assertEquals(ids(IGPurchaseEventCancelled, IGPurchaseEventCompleted), eventsAfter(IGPurchaseEventCancelled));
	}

	/**
	 * Reads a field declared on the owner's own class only, not on its superclasses; a missing
	 * name throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
