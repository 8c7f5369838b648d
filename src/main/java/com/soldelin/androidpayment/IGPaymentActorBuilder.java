/*
 * The build methods each return a new actor made for the delegate, session, payment or receipt
 * passed in, and the get methods return the builder's connector, purchase executor and context.
 * The other methods carry the host activity's lifecycle (resume with the current activity, pause,
 * destroy) and its activity results through to the store side. isConnected reports whether the
 * store connection is up. The builder's IGContext carries the mode and mock game that actors need.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.androidpayment.network.IGConnector;

/**
 * Builds the actors of a payment: connector, session requests, transactions, executors,
 * validators and the rest, for one platform provider.
 */
public interface IGPaymentActorBuilder {

    StoreInstaller buildStoreInstaller(StoreInstaller.Delegate delegate);

    Authentificator buildAuthentificator(AuthentificationDelegate delegate);

    IGConnector buildConnector(IGConnectorDelegate connectorDelegate);

    IGPaymentSessionCreator buildPaymentSessionCreator(IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate delegate, IGPayment payment);

    IGPaymentSessionCancelRequest buildPaymentSessionCancelRequestWith(IGPaymentSession session);

    IGPaymentSessionRequest buildPaymentSessionRequest(IGPaymentSessionRequest.IGSessionRequestDelegate delegate, IGRestorablePayment restorablePayment);

    IGPurchaseTransaction buildPurchaseTransaction(IGPurchaseTransaction.IGPurchaseTransactionDelegate delegate, IGPaymentSession session);

    IGPurchaseExecutor buildPurchaseExecutor(IGPurchaseExecutor.IGPurchaseExecutorDelegate delegate, IGPaymentSession paymentSession);

    IGPurchaseConfirmator buildPurchaseConfirmator(IGPaymentSession paymentSession);

    /**
     * Builds a confirmator from a receipt's JSON alone, without a payment session.
     */
    IGPurchaseConfirmator buildPurchaseConfirmator(String receiptAsJSON);

    IGProductRequest buildProductRequest();

    IGPurchaseValidator buildPurchaseValidator(IGPurchaseValidator.IGPurchaseValidatorDelegate delegate, IGPaymentSession paymentSession);

    IGItemDeliveryObservator buildItemDeliveryObservator(IGItemDeliveryObservatorDelegate delegate);

    IGRestorePaymentsExecutor buildRestorePaymentsExecutor();

    IGConnector getConnector();

    IGPurchaseExecutor getPurchaseExecutor();

    IGContext getContext();

    /**
     * The boolean tells the caller whether the result belonged to the payment side.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void resume(Activity activity);

    void pause();

    void destroy();

    boolean isConnected();
}
