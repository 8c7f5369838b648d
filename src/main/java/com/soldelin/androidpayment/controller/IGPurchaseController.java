package com.soldelin.androidpayment.controller;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.AuthentificationDelegate;
import com.soldelin.androidpayment.Authentificator;
import com.soldelin.androidpayment.IGConnectorDelegate;
import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGItemDeliveryObservator;
import com.soldelin.androidpayment.IGItemDeliveryObservatorDelegate;
import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPaymentObservable;
import com.soldelin.androidpayment.IGPaymentQueue;
import com.soldelin.androidpayment.IGProductIdentifier;
import com.soldelin.androidpayment.IGProductRequest;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.IGPurchaseExecutorError;
import com.soldelin.androidpayment.IGPurchaseTransactionError;
import com.soldelin.androidpayment.IGRemoteProduct;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.StoreInstaller;
import com.soldelin.androidpayment.network.IGConnector;
import com.soldelin.unity.nativeruntimecore.NativeObservable;
import com.soldelin.unity.nativeruntimecore.NativeObserver;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Api
public class IGPurchaseController implements IGProductRequest.IGProductRequestDelegate,
		IGPaymentObservable.IGPaymentObserver<IGPaymentQueue.IGPaymentEvent, IGPayment>, IGConnectorDelegate,
		IGItemDeliveryObservatorDelegate, AuthentificationDelegate, StoreInstaller.Delegate {

	private static final String TAG = IGPurchaseController.class.getSimpleName();
	private static IGPurchaseController staticInstance;
	/**
	 * When true, each tracked purchase step waits for continueCurrentPurchaseStep.
	 */
	private boolean waitForContinueDuringPurchaseSteps = false;
	/**
	 * Stays UNKNOWN until a check succeeds; a failed check never changes it.
	 */
	private InstallationStatus installationStatus = InstallationStatus.UNKNOWN;
	private boolean continuePendingPurchases = false;
	private ArrayList<IGProduct> purchasableProducts;
	private boolean productsRequested = false;
	private ArrayList<IGLocalProduct> localProducts;
	/**
	 * Seconds to wait for premium currency after a purchase before it is finished as failed.
	 */
	private double receivePremiumTimeout = 10;
	private IGPayment currentPayment;
	/**
	 * The event broadcast when the current payment finishes; Unknown means none besides Completed.
	 */
	private IGPurchaseEvent notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;
	private IGPaymentQueue paymentQueue;
	private IGPurchaseConfig purchaseConfig;
	private Timer timerPremiumCurrencyReceived;
	private IGItemDeliveryObservator itemDeliveryObservator;
	private IGPaymentModule module;
	private IGPaymentObservable<IGPurchaseEvent, Object> paymentObservables;
	private NativeObservable nativeObservable;

	/**
	 * Registers and creates a static purchase controller with the given payment config.
	 * Thereby you can access it from everywhere.
	 *
	 * @param activity the activity the payment module is created for
	 * @param purchaseConfig
	 */
	@Api
	public static void registerPurchaseController(Activity activity, IGPaymentConfig purchaseConfig) {
		Log.d(TAG,
				String.format("Register purchase controller with purchaseConfig %s and provider %s.",
						purchaseConfig.getPaymentBackend(),
						purchaseConfig.getConfigPaymentProvider().toString()));
		// Registration is allowed once per lifetime; onDestroy clears the instance so it can be
		// registered again.
		if (staticInstance != null) {
			Log.d(TAG, "registerPurchaseController invoked twice. Cancel");
			throw new RuntimeException(
					"The purchase controller is already registered. Its only possible to " +
							"register once.");
		}
		Log.d(TAG, "Successfully created purchase controller");
		staticInstance = new IGPurchaseController(activity, purchaseConfig);
	}

	/**
	 * Returns the static purchase controller if it was registered before.
	 *
	 * @return purchase
	 */
	@Api
	public static IGPurchaseController getPurchaseController() {
		return staticInstance;
	}

	public IGContext getContext() {
		return getModule().getActorBuilder().getContext();
	}

	@Api
	public IGPurchaseController(Activity activity, IGPaymentConfig paymentConfig) {
		this(IGPaymentModule.getModule(activity, paymentConfig));
	}

	IGPurchaseController(IGPaymentModule module) {
		this.module = module;
		paymentObservables = new IGPaymentObservable<>();
		nativeObservable = new NativeObservable();
	}

	/**
	 * Sets the payment mode on the context.
	 */
	@Api
	public void setMode(int mode) {
		getContext().setMode(mode);
	}

	/**
	 * Sets the mock game id used by the context.
	 *
	 * @param mockId
	 */
	@Api
	public void setMockGame(String mockId) {
		getContext().setMockGame(mockId);
	}

	@Api
	public void checkInstallation() {
		// Each call builds a new installer, and results arrive through the StoreInstaller.Delegate
		// callbacks.
		StoreInstaller storeInstaller = module.getActorBuilder().buildStoreInstaller(this);
		storeInstaller.checkInstallation();
	}

	@Api
	public void install() {
		StoreInstaller storeInstaller = module.getActorBuilder().buildStoreInstaller(this);
		storeInstaller.install();
	}

	/**
	 * Returns status of installation if known. otherwise this will return unknown. Check the
	 * installationStatus by calling checkInstallation.
	 * To get this events use the observable for IGPurchaseEventStoreMissing and
	 * IGPurchaseEventStoreFound
	 */
	@Api
	public InstallationStatus getInstallationStatus() {
		return installationStatus;
	}

	@Override
	public void onCheckInstallationSucceed(boolean isInstalled) {
		if (isInstalled) {
			installationStatus = InstallationStatus.INSTALLED;
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventStoreFound);
		} else {
			installationStatus = InstallationStatus.UNINSTALLED;
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventStoreMissing);
		}
	}

	@Override
	public void onCheckInstallationFailed() {
		// A failed check leaves the stored status unchanged and broadcasts Unknown.
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventUnknown);
	}

	@Api
	public void authentificate() {
		Authentificator authentificator = module.getActorBuilder().buildAuthentificator(this);
		authentificator.authenticate();
	}

	@Override
	public void didAuthentificate(Authentificator purchaseAuthentificator) {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventAuthentificated);
	}

	@Override
	public void didFailedAuthentification(Authentificator purchaseAuthentificator, String errorMessage) {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventAutentificationFailed);
	}

	@Api
	public void connect() {
		IGConnector connector = module.getActorBuilder().buildConnector(this);
		connector.connect();
	}

	@Override
	public void paymentConnectorDidConnect(IGConnector connector) {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventConnectedToService);
	}

	@Override
	public void paymentConnectorDidFailed(IGConnector connector) {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventFailedToConnectToService, "Failed");
	}

	/**
	 * An in-progress purchase is cancelled before observers hear that connectivity was lost.
	 */
	@Override
	public void paymentConnectorLostConnection(IGConnector connector) {
		IGPurchaseExecutor executor = getModule().getActorBuilder().getPurchaseExecutor();
		if (executor != null && executor.isPurchaseInProgress()) {
			executor.cancelPurchase();
		}
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventDidLostConnectivity);
	}

	public void addTarget(IGPaymentObservable.IGPaymentObserver observer,
	                      IGPurchaseEvent event) {
		paymentObservables.addTarget(observer, event);
	}

	public void removeTarget(IGPaymentObservable.IGPaymentObserver observer,
	                         IGPurchaseEvent event) {
		paymentObservables.removeTarget(observer, event);
	}

	@Api
	public void addTarget(NativeObserver observer, int event) {
		// Unknown ids are logged and not registered, so an observer never waits on an id that is
		// never fired.
		if (!checkEventValid(event)) {
			IGPaymentLog.e(TAG,
					String.format("Did not register target observer. Event with id %d is not " +
							"valid.", event));
		} else {
			nativeObservable.addTarget(observer, event);
		}
	}

	@Api
	public void removeTarget(NativeObserver observer, int event) {
		if (!checkEventValid(event)) {
			IGPaymentLog.e(TAG,
					String.format("Did not remove target observer. Event with id %d is not " +
							"valid.", event));
		} else {
			nativeObservable.removeTarget(observer, event);
		}
	}

	/**
	 * Event ids are not contiguous (11 follows 13, then 94 to 99), so validity is checked by
	 * scanning all values, not by a range check.
	 */
	private boolean checkEventValid(int event) {
		boolean eventFound = false;
		for (IGPurchaseEvent currentEvent :
				IGPurchaseEvent.values()) {
			if (currentEvent.getVal() == event) {
				eventFound = true;
				break;
			}
		}
		return eventFound;
	}

	private void broadCastEvent(IGPurchaseEvent event) {
		broadCastEvent(event, null);
	}

	/**
	 * Every event goes to both the typed observers and the native observers keyed by id, typed
	 * ones first.
	 */
	private void broadCastEvent(IGPurchaseEvent event, Object param) {
		paymentObservables.fireEvent(event, param);
		nativeObservable.fireEvent(event.getVal(), param);
	}

	/**
	 * Requests all the product ids given by the local products array. This information will be
	 * provided through the IGPurchaseEventPurchasableProductsUpdated observable target.
	 *
	 * @param products array with IGLocalProduct objects
	 */
	public void requestPurchasableProductsForLocalProducts(ArrayList<IGLocalProduct> products) {
		productsRequested = true;
		localProducts = products;
		IGProductRequest request = module.generateProductRequest();
		request.setProductRequestDelegate(this);

		// The ids keep the order of the given products.
		String[] productIds = new String[products.size()];
		for (int i = 0; i < products.size(); i++) {
			IGLocalProduct localProduct = products.get(i);
			productIds[i] = localProduct.getProductId();
		}

		request.requestValidProductIds(productIds);
	}

	/**
	 * Requests all the product ids given by the product array. This information will be provided
	 * through the IGPurchaseEventPurchasableProductsUpdated.
	 *
	 * @param products array with strings
	 */
	@Api
	public void requestPurchasableProductsForLocalProductsByStrings(final ArrayList<String> products) {
		productsRequested = true;

		ArrayList<IGLocalProduct> productArray = new ArrayList<>();

		String[] productIds = new String[products.size()];

		for (int i = 0; i < products.size(); i++) {
			final String originalProductId = products.get(i);
			productIds[i] = originalProductId;

			IGLocalProduct localProduct = new IGLocalProduct() {
				@Override
				public String getProductId() {
					return originalProductId;
				}
			};
			productArray.add(localProduct);
		}

		localProducts = productArray;

		IGProductRequest request = module.generateProductRequest();
		request.setProductRequestDelegate(this);

		request.requestValidProductIds(productIds);
	}

	@Api
	public void requestPendingPurchases() {
		getPaymentQueue().requestPendingPayments();
	}

	@Api
	public void continueInterruptedPurchase() {
		// Only the first interrupted payment is resumed. The flag makes each finish request the
		// pending list again, so the rest can follow.
		if (getRestorablePayments() != null && getRestorablePayments().size() > 0) {
			continuePendingPurchases = true;
			IGRestorablePayment payment = getRestorablePayments().get(0);
			currentPayment = payment;
			getPaymentQueue().addPayment(payment);
		}
	}

	@Api
	public void cancelInterruptedPurchase() {
		if (getRestorablePayments() != null && getRestorablePayments().size() > 0) {
			continuePendingPurchases = true;
			IGRestorablePayment payment = getRestorablePayments().get(0);
			currentPayment = payment;
			notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;
			getPaymentQueue().cancelPayment(payment);
			// The queue is not relied on to report this finish, so cleanup runs directly; with
			// notifyEvent Unknown, only Completed is broadcast.
			paymentQueueDidFinish(payment);
		}
	}

	@Api
	public void completeFailedPurchase() {
		// not yet implemented
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			IGPurchaseConfig purchaseConfig) {
		purchaseProduct(product, developerPayload, null, purchaseConfig);
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param trackingId an optional trackingIdOnPaymentProvider
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			String trackingId,
			IGPurchaseConfig purchaseConfig) {
		purchaseProduct(product, developerPayload, trackingId, null, purchaseConfig);
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param trackingId an optional trackingId OnPaymentProvider
	 * @param userAgent an optional userAgent to identify
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			String trackingId,
			String userAgent,
			IGPurchaseConfig purchaseConfig) {
		purchaseProduct(product, developerPayload, trackingId, userAgent, null, null,
				purchaseConfig);
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param trackingId an optional tracking identifier
	 * @param userAgent an user agent
	 * @param oneTimeBonusApplicable whether a one time bonus applies
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			String trackingId,
			String userAgent,
			Boolean oneTimeBonusApplicable,
			IGPurchaseConfig purchaseConfig) {
		purchaseProduct(product, developerPayload, trackingId, userAgent, null, null,
				oneTimeBonusApplicable, purchaseConfig);
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param trackingId an optional tracking identifier
	 * @param userAgent an user agent
	 * @param resourceBonusPercentual is the total value of bonus resources in percentaul
	 * @param resourceBonusAbsolut is the total value of bonus resources in absolut
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			String trackingId,
			String userAgent,
			Integer resourceBonusPercentual,
			Integer resourceBonusAbsolut,
			IGPurchaseConfig purchaseConfig) {
		purchaseProduct(product, developerPayload, trackingId, userAgent, resourceBonusPercentual,
				resourceBonusAbsolut, null, purchaseConfig);
	}

	/**
	 * Invokes the start point for IGPaymentQueue to start a new purchase of a product. It will
	 * perform a payment session creation and the purchase in o. When it failed or succeeded it
	 * will fire the corresponding observable event.
	 *
	 * @param product which initiates the purchase flow
	 * @param developerPayload is a optional parameter to transmit a custom payload.
	 * @param trackingId an optional tracking identifier
	 * @param userAgent an user agent
	 * @param resourceBonusPercentual is the total value of bonus resources in percentaul
	 * @param resourceBonusAbsolut is the total value of bonus resources in absolut
	 * @param oneTimeBonusApplicable whether a one time bonus applies
	 * @param purchaseConfig a module needs a existing configuration to process the purchase
	 */
	@Api
	public void purchaseProduct(
			IGProduct product,
			String developerPayload,
			String trackingId,
			String userAgent,
			Integer resourceBonusPercentual,
			Integer resourceBonusAbsolut,
			Boolean oneTimeBonusApplicable,
			IGPurchaseConfig purchaseConfig) {
		// An empty payload is treated as absent.
		if (developerPayload != null && developerPayload.isEmpty()) {
			developerPayload = null;
		}

		// A null config keeps the one from the previous purchase, so only the first purchase must
		// pass one.
		if (purchaseConfig != null) {
			this.purchaseConfig = purchaseConfig;
			Log.d(TAG,
					String.format("Purchase config updated to market %s, world %s, player %d",
							this.purchaseConfig.getMarket(),
							this.purchaseConfig.getWorld(),
							this.purchaseConfig.getPlayerId()));
		}

		if (this.purchaseConfig == null) {
			throw new IllegalArgumentException("No config given to purchaseController");
		}

		// Only one payment runs at a time; it is cleared only when the queue reports it finished.
		if (currentPayment != null) {
			throw new IllegalStateException("There is a payment still in progress. Please prevent " +
					"the user from further purchases");
		}

		// A new purchase is refused while any interrupted payment exists; it must be continued or
		// cancelled first.
		if (!getRestorablePayments().isEmpty()) {
			throw new IllegalStateException("You'll need to process pending purchases with continue" +
					" or cancel payment first");
		}

		IGProductIdentifier identifier =
				new IGProductIdentifier(product.getProduct().getProductId());
		currentPayment = new IGPayment(identifier,
				developerPayload,
				trackingId,
				userAgent,
				this.purchaseConfig.getMarket(),
				this.purchaseConfig.getWorld(),
				this.purchaseConfig.getPlayerId(),
				product.getProduct().getExpectedPriceInCents(),
				product.getProduct().getCurrencyCode(),
				resourceBonusPercentual,
				resourceBonusAbsolut,
				oneTimeBonusApplicable);

		// The outcome event is reset so a stale result from an earlier payment is never broadcast.
		notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;
		getPaymentQueue().addPayment(currentPayment);
	}

	@Api
	/**
	 * Start to observe the delivery of the payment.
	 */
	public void observeCoinsDelivery(IGPayment payment) {
		// A new observator is built per call and kept for cancellation on timeout. Failures are
		// only logged, and no event is broadcast.
		itemDeliveryObservator = module.getActorBuilder().buildItemDeliveryObservator(this);
		try {
			itemDeliveryObservator.observe(payment);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "Failed to observe the payment status change due to:" + e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.d(TAG, "Failed to observe the payment status change due to:" + e.toString());
		}

	}

	/**
	 * Delivery takes the same path as a manual premium currency notice, including timer cancel and
	 * finish.
	 */
	@Override
	public void onItemDelivered(IGItemDeliveryObservator itemDeliveryObservator, IGPayment igPayment) {
		this.didReceivePremiumCurrencyForProductWithExternalProductIdentifier(
				externalProductIdentifierForPayment(igPayment));
	}

	@Api
	/**
	 * Indicate that premium currency was received from the backend.
	 * If the identifier matches the current payment, the timeout timer is cancelled and the
	 * payment gets finished.
	 */
	public void didReceivePremiumCurrencyForProductWithExternalProductIdentifier(String externalProductIdentifier) {
		Boolean didMatch = false;
		// A notice that arrives after the payment was finished or timed out has nothing to match.
		if (currentPayment == null) {
			return;
		}
		String currentProductIdentifier = this.externalProductIdentifierForPayment(currentPayment);
		// The current identifier includes its suffix, so a given identifier counts as a match when
		// it equals it, with or without the suffix.
		if (currentProductIdentifier.equals(externalProductIdentifier)
				|| currentProductIdentifier.startsWith(externalProductIdentifier + ";")) {
			didMatch = true;
		}
		if (didMatch) {
			// Cancelling the timer first stops the timeout from finishing the same payment a
			// second time as failed.
			if (this.timerPremiumCurrencyReceived != null) {
				this.timerPremiumCurrencyReceived.cancel();
			}

			try {
				notifyEvent = IGPurchaseEvent.IGPurchaseEventFinished;
				this.getPaymentQueue().finishPayment(currentPayment);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "Failed to finish payment due to:" + e.toString());
			}
		}
	}


	@Api
	public String externalProductIdentifierForPayment(IGPayment payment) {
		return payment.getPaymentSession().getProductIdentifier().toStringIncludingSuffix();
	}

	@Api
	/**
	 * Handle result. false if not my request
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return module.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void productRequestDidRetrieveValidProducts(IGRemoteProduct[] remoteProducts) {
		// Only the first answer after a request is handled; the flag is reset so later or
		// duplicate callbacks are ignored.
		if(productsRequested) {
			productsRequested = false;
			ArrayList<IGProduct> products = new ArrayList<>();
			ArrayList<IGLocalProduct> requestedLocalProducts = new ArrayList<>();
			for (IGRemoteProduct remoteProduct :
					remoteProducts) {
				IGLocalProduct product = localProductForProductIdentifier(
						remoteProduct.getProductId());
				if (product != null) {
					products.add(new IGProduct(product, remoteProduct));
					requestedLocalProducts.add(product);
				}
			}

			purchasableProducts = products;
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated,
					purchasableProducts);

			// Local products with no matching remote product are reported as unknown. removeAll
			// compares against the same instances taken from localProducts, so it works even for
			// the anonymous products built from strings.
			ArrayList<IGLocalProduct> invalidProducts = new ArrayList<>();
			invalidProducts.addAll(localProducts);
			invalidProducts.removeAll(requestedLocalProducts);

			if (invalidProducts.size() > 0) {
				broadCastEvent(IGPurchaseEvent.IGPurchaseEventUnknownProductsFound,
						invalidProducts);
			}
		}
	}

	@Api
	private IGLocalProduct localProductForProductIdentifier(String productIdentifier) {
		// With duplicate ids, the first local product wins.
		for (IGLocalProduct product : localProducts) {
			if (productIdentifier.equals(product.getProductId())) {
				return product;
			}
		}

		return null;
	}

	@Override
	public void productRequestDidFailWithError(String errorMessage) {
		if(productsRequested) {
			productsRequested = false;
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed);
		}
	}

	@Override
	public void fireEvent(IGPaymentQueue.IGPaymentEvent name, IGPayment payment) {
		switch (name) {
			case IGPaymentEventPurchased:
				paymentQueueDidPurchase(payment);
				break;
			case IGPaymentEventFailed:
				paymentQueueDidFailed(payment);
				break;
			case IGPaymentEventFinished:
				paymentQueueDidFinish(payment);
				break;
			case IGPaymentQueuePendingPaymentsFound:
				paymentQueueDidFoundPendingPurchases();
				break;
			case IGPaymentEventTracked:
				paymentQueueDidTrackPayment(payment);
				break;
		}
	}

	@Api
	public void continueCurrentPurchaseStep() {
		getPaymentQueue().continuePayment(currentPayment);
	}

	/**
	 * Events for payments other than the current one are ignored. The delivery timeout starts
	 * before Purchased is broadcast.
	 */
	private void paymentQueueDidPurchase(IGPayment payment) {
		if (payment == currentPayment) {
			startWaitingForCrowns();
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventPurchased, payment);
		}
	}

	private void paymentQueueDidFailed(IGPayment payment) {
		if (payment == currentPayment) {
			boolean confirm = true;
			notifyEvent = IGPurchaseEvent.IGPurchaseEventFailed;
			// The checks run in order and later matches overwrite earlier ones. Cancelled, already
			// owned, validation failed and session request failed each set their own event and
			// finish without confirming.
			if (payment.getError() != null && (payment.getError().getErrorCode() ==
					IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed &&
					payment.getError().getFailureReason() != null && payment.getError().getFailureReason().getErrorCode() ==
					IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled)) {
				notifyEvent = IGPurchaseEvent.IGPurchaseEventCancelled;
				confirm = false;
			}

			if (payment.getError() != null && (payment.getError().getErrorCode() ==
					IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed &&
					payment.getError().getFailureReason() != null && payment.getError().getFailureReason().getErrorCode() ==
					IGPurchaseExecutorError.IGPurchaseExecutorErrorItemAlreadyOwned)) {
				notifyEvent = IGPurchaseEvent.IGPurchaseEventProductAlreadyInUse;
				confirm = false;
			}

			if (payment.getError() != null && payment.getError().getErrorCode() ==
					IGPurchaseTransactionError.IGPurchaseTransactionErrorValidationFailed) {
				notifyEvent = IGPurchaseEvent.IGPurchaseEventFailedAsRestorable;
				confirm = false;
			}

			if (payment.getError() != null && payment.getError().getErrorCode() ==
					IGPaymentQueue.IGPaymentQueueError.IGPaymentQueuePaymentSessionRequestFailed) {
				notifyEvent = IGPurchaseEvent.IGPurchaseEventFailedAsRestorable;
				confirm = false;
			}

			// A session creation error keeps the Failed event but still finishes without
			// confirming.
			if (payment.getError() != null && payment.getError().getErrorCode() ==
					IGPaymentQueue.IGPaymentQueueError.IGPaymentQueuePaymentSessionCreationError) {
				confirm = false;
			}

			try {
				// The confirm flag is passed on to the queue, and the Finished queue event then
				// reports the chosen notifyEvent.
				getPaymentQueue().finishPayment(payment, confirm);
			} catch (Exception e) {
				Log.d("purchaseController", e.toString());
			}
		}
	}

	private void paymentQueueDidFinish(IGPayment payment) {
		if (payment == currentPayment) {
			// The current payment is cleared before any broadcast, so an observer may start a new
			// purchase from inside its handler without hitting the "still in progress" check.
			currentPayment = null;
			// Unknown means no outcome was recorded, so only the Completed event fires, as in
			// cancelInterruptedPurchase.
			if (notifyEvent != IGPurchaseEvent.IGPurchaseEventUnknown) {
				broadCastEvent(notifyEvent, payment);
			}
			broadCastEvent(IGPurchaseEvent.IGPurchaseEventCompleted, payment);

			// While continuing interrupted purchases, each finished restorable payment triggers a
			// new pending request, so the next one is announced. Once none remain, the flag is
			// reset.
			if (payment instanceof IGRestorablePayment) {
				if (continuePendingPurchases && getRestorablePayments().size() > 0) {
					requestPendingPurchases();
				} else {
					continuePendingPurchases = false;
				}
			}
		}
	}

	private void paymentQueueDidFoundPendingPurchases() {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated,
				getRestorablePayments());
	}

	/**
	 * Tracked payments advance automatically unless waiting is enabled. In that case, the caller
	 * must call continueCurrentPurchaseStep to move on.
	 */
	private void paymentQueueDidTrackPayment(IGPayment payment) {
		broadCastEvent(IGPurchaseEvent.IGPurchaseEventTracked, payment);
		if (!isWaitForContinueDuringPurchaseSteps()) {
			continueCurrentPurchaseStep();
		}
	}

	/**
	 * Any running timer is replaced, so only the latest purchase can time out. java.util.Timer
	 * runs the task on its own background thread.
	 */
	private void startWaitingForCrowns() {
		final long millies = (long) (receivePremiumTimeout * 1000);
		if (this.timerPremiumCurrencyReceived != null) {
			this.timerPremiumCurrencyReceived.cancel();
		}

		this.timerPremiumCurrencyReceived = new Timer();
		this.timerPremiumCurrencyReceived.schedule(new TimerTask() {
			@Override
			public void run() {
				waitingForCrownsDidTimeout();
			}
		}, millies);
	}

	/**
	 * On timeout, delivery observation stops and the payment is finished as failed. Errors are
	 * only logged, so no event fires if finishing throws.
	 */
	private void waitingForCrownsDidTimeout() {
		try {
			if(this.itemDeliveryObservator != null) {
				this.itemDeliveryObservator.cancel();
			}
			notifyEvent = IGPurchaseEvent.IGPurchaseEventFailed;
			this.getPaymentQueue().finishPayment(currentPayment);
		} catch (Exception e) {
			Log.d(TAG, "Finish payment timeout");
		}
	}

	@Api
	public void onPause() {
		if (this.module != null) {
			this.module.onPause();
		}
	}

	@Api
	public void onResume(Activity activity) {
		if (this.module != null) {
			this.module.onResume(activity);
		}
	}

	@Api
	public void onDestroy() {
		if (this.timerPremiumCurrencyReceived != null) {
			this.timerPremiumCurrencyReceived.cancel();
		}
		if (this.module != null) {
			this.module.onDestroy();
		}
		// Clearing the static instance makes isRegistered false and allows a new registration.
		staticInstance = null;
	}

	/**
	 * The queue is fetched lazily and this controller subscribes to its five events exactly once.
	 * All queue access goes through this getter so no event can be missed.
	 */
	protected IGPaymentQueue getPaymentQueue() {
		if (this.paymentQueue == null) {
			this.paymentQueue = this.module.getPaymentQueue();
			this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventFinished);
			this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventPurchased);
			this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventFailed);
			this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
			this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventTracked);
		}
		return this.paymentQueue;
	}

	@Api
	public List<IGRestorablePayment> getRestorablePayments() {
		return getPaymentQueue().getPendingPayments();
	}

	@Api
	public boolean isWaitForContinueDuringPurchaseSteps() {
		return waitForContinueDuringPurchaseSteps;
	}

	@Api
	public void setWaitForContinueDuringPurchaseSteps(boolean waitForContinueDuringPurchaseSteps) {
		this.waitForContinueDuringPurchaseSteps = waitForContinueDuringPurchaseSteps;
	}

	public IGPaymentModule getModule() {
		return module;
	}

	@Api
	public ArrayList<IGProduct> getPurchasableProducts() {
		return purchasableProducts;
	}

	@Api
	public ArrayList<IGLocalProduct> getLocalProducts() {
		return localProducts;
	}

	@Api
	public IGPayment getCurrentPayment() {
		return currentPayment;
	}

	@Api
	public double getReceivePremiumTimeout() {
		return receivePremiumTimeout;
	}

	@Api
	public void setReceivePremiumTimeout(double timeInSeconds) {
		receivePremiumTimeout = timeInSeconds;
	}

	@Api
	public boolean hasInterruptedPurchase() {
		return (getRestorablePayments().size() > 0) ? true : false;
	}

	@Api
	public IGPayment getCurrentInterruptedPurchase() {
		// The first pending payment is the one continue and cancel act on.
		return (getRestorablePayments().size() > 0) ?
				getRestorablePayments().get(0) : null;
	}

	@Api
	public boolean isConnected() {
		return getModule().getActorBuilder().isConnected();
	}

	@Api
	public static boolean isRegistered() {
		return staticInstance != null;
	}

	/**
	 * A list of broadcasted events. These can be all used for adding targets. You will get
	 * these with targets while calling an IGPurchaseController.
	 */
	@Api
	public enum IGPurchaseEvent {
		/**
		 * These ids are the integers native observers register with and receive. They must stay
		 * unique and unchanged, and they differ from the ordinals because of the gaps and
		 * ordering.
		 */
		@Api IGPurchaseEventUnknown(0),
		@Api IGPurchaseEventPurchasableProductsUpdated(1),
		@Api IGPurchaseEventUnknownProductsFound(2),
		@Api IGPurchaseEventRequestingProductsFailed(3),
		@Api IGPurchaseEventPendingPurchasesUpdated(4),
		@Api IGPurchaseEventCompleted(5),
		@Api IGPurchaseEventFinished(6),
		@Api IGPurchaseEventPurchased(7),
		@Api IGPurchaseEventFailed(8),
		@Api IGPurchaseEventFailedAsRestorable(9),
		@Api IGPurchaseEventCancelled(10),
		@Api IGPurchaseEventConnectedToService(12),
		@Api IGPurchaseEventFailedToConnectToService(13),
		@Api IGPurchaseEventTracked(11),
		@Api IGPurchaseEventDidLostConnectivity(99),
		@Api IGPurchaseEventProductAlreadyInUse(98),
		@Api IGPurchaseEventAuthentificated(97),
		@Api IGPurchaseEventAutentificationFailed(96),
		@Api IGPurchaseEventStoreMissing(95),
		@Api IGPurchaseEventStoreFound(94);

		private int val;

		IGPurchaseEvent(int val) {
			this.val = val;
		}

		public int getVal() {
			return this.val;
		}
	}
}
