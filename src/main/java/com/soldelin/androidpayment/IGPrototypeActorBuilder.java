/*
 * Builds payment actors by copying prototype objects that a subclass registers, typically in
 * setDefaultConfiguration, which setup calls after storing the config and activity. Each build
 * method asks one prototype for a fresh copy. It passes along the activity, the payment config,
 * the subclass's context, or the caller's delegate and session, as that actor needs. The connector
 * is built once and cached, while the last built authentificator and purchase executor are kept
 * for their getters. A prototype must be set before a build method dereferences it, or that call
 * throws NullPointerException.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.network.IGConnector;

/**
 * Abstract Class which provides all methods for the Abstract Factory Pattern method
 * The Prototype methods will be set in the concrete factory implementation.
 *
 */
public abstract class IGPrototypeActorBuilder<O extends IGContext> implements
        IGPaymentActorBuilder {

    /**
     * Holds the last authentificator returned by buildAuthentificator, for getAuthentificator; it
     * is null until that method runs.
     */
    private Authentificator authentificator;
    private StoreInstaller storeInstallerPrototype;
    private IGProductRequest<O> productRequestPrototype;
    private IGPaymentSessionCreator sessionCreatorPrototype;
    private IGPurchaseValidator purchaseValidatorPrototype;
    private IGPaymentSessionCancelRequest sessionCancelRequestPrototype;
    private IGPaymentSessionRequest paymentSessionRequestPrototype;
    /**
     * Holds the last executor returned by buildPurchaseExecutor; it is replaced on each call and
     * exposed through getPurchaseExecutor.
     */
    private IGPurchaseExecutor<O> purchaseExecutor;
    private IGPurchaseExecutor purchaseExecutorPrototype;
    private Authentificator authentificatorPrototype;
    private IGPaymentConfig paymentConfig;
    private Activity activity;
    /**
     * Cached connector; once built, buildConnector returns it unchanged, and nothing in this class
     * clears it.
     */
    private IGConnector connector;
    private IGPurchaseConfirmator purchaseConfirmatorPrototype;
    private IGPurchaseTransaction purchaseTransactionPrototype;
    private IGRestorePaymentsExecutor<O> restorePaymentsExecutorPrototype;
    private IGConnector connectorPrototype;
    private IGItemDeliveryObservator itemDeliveryObservatorPrototype;


    /**
     * Stores config and activity only; unlike setup, it does not call setDefaultConfiguration, so
     * prototypes stay unset until their setters run.
     */
    public IGPrototypeActorBuilder(IGPaymentConfig paymentConfig, Activity activity) {
        this.paymentConfig = paymentConfig;
        this.activity = activity;
    }

    /**
     * Leaves config, activity and prototypes null, so setup has to run before any build call.
     */
    public IGPrototypeActorBuilder() {

    }

    /**
     * Config and activity are stored before setDefaultConfiguration runs, so a subclass
     * implementation can already read them through getPaymentConfig and getActivity.
     */
    public void setup(IGPaymentConfig config, Activity activity) {
        this.paymentConfig = config;
        this.activity = activity;
        setDefaultConfiguration();
    }

    /**
     * Subclasses register their prototypes here through the set...Prototype methods.
     */
    public abstract void setDefaultConfiguration();

    @Override
    public StoreInstaller buildStoreInstaller(StoreInstaller.Delegate delegate) {
        return storeInstallerPrototype.createCopyWith(activity, delegate);
    }

    @Override
    public Authentificator buildAuthentificator(AuthentificationDelegate delegate) {
        authentificator = authentificatorPrototype.createCopyWith(activity, delegate);
        return authentificator;
    }



    @Override
    public IGConnector buildConnector(IGConnectorDelegate connectorDelegate) {
        // Only the first call creates a connector; a later call with another delegate gets the
        // first connector, still bound to the first delegate.
        if(connector == null) {
            connector = connectorPrototype.createCopyWith(activity, connectorDelegate);
        }
        return connector;
    }

    @Override
    public IGPaymentSessionCreator buildPaymentSessionCreator(IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate delegate, IGPayment payment) {
        return sessionCreatorPrototype.createCopyWith(paymentConfig, payment, delegate);
    }

    @Override
    public IGPaymentSessionCancelRequest buildPaymentSessionCancelRequestWith(IGPaymentSession session) {
        return sessionCancelRequestPrototype.createCopyWith(paymentConfig, session);
    }

    @Override
    public IGPaymentSessionRequest buildPaymentSessionRequest(IGPaymentSessionRequest.IGSessionRequestDelegate delegate, IGRestorablePayment restorablePayment) {
        // The delegate is set after copying because this prototype's copy method takes only the
        // config and the payment.
        IGPaymentSessionRequest sessionRequest = paymentSessionRequestPrototype.createCopyWith(paymentConfig, restorablePayment);
        sessionRequest.setIGSessionRequestDelegate(delegate);
        return sessionRequest;
    }

    @Override
    public IGPurchaseTransaction buildPurchaseTransaction(IGPurchaseTransaction.IGPurchaseTransactionDelegate delegate, IGPaymentSession session) {
        // Passes this builder along so the transaction can later build its own executor and
        // validator through it.
        IGPurchaseTransaction executingTransaction = purchaseTransactionPrototype.createCopyWith(session, this );
        executingTransaction.setTransactionDelegate(delegate);
        return executingTransaction;
    }

    @Override
    public IGPurchaseExecutor buildPurchaseExecutor(IGPurchaseExecutor.IGPurchaseExecutorDelegate delegate, IGPaymentSession paymentSession) {
        purchaseExecutor = purchaseExecutorPrototype.createCopyWith(getContext());
        purchaseExecutor.setPaymentConfig(paymentConfig);
        purchaseExecutor.setExecutorDelegate(delegate);
        purchaseExecutor.setPaymentSession(paymentSession);
        // The confirmator receives whatever receipt the session holds at this moment, which may
        // still be null before a purchase has produced one.
        purchaseExecutor.setPurchaseConfirmator(buildPurchaseConfirmator(paymentSession));
        return purchaseExecutor;
    }

    @Override
    public IGPurchaseConfirmator buildPurchaseConfirmator(IGPaymentSession paymentSession) {
        // The receipt is read once, at build time, so a receipt stored in the session afterwards
        // does not reach this confirmator.
        IGPurchaseConfirmator purchaseConfirmator = purchaseConfirmatorPrototype.createCopyWith(getContext());
        purchaseConfirmator.setReceipt(paymentSession.getReceiptAsJSON());
        return purchaseConfirmator;
    }

    @Override
    public IGPurchaseConfirmator buildPurchaseConfirmator(String receiptAsJSON) {
        // Works like the session overload but takes the receipt string directly, for callers that
        // have no session.
        IGPurchaseConfirmator purchaseConfirmator = purchaseConfirmatorPrototype.createCopyWith(getContext());
        purchaseConfirmator.setReceipt(receiptAsJSON);
        return purchaseConfirmator;
    }

    @Override
    public IGProductRequest buildProductRequest() {
        return productRequestPrototype.createCopyWith(getContext());
    }

    @Override
    public IGPurchaseValidator buildPurchaseValidator(IGPurchaseValidator.IGPurchaseValidatorDelegate delegate, IGPaymentSession paymentSession) {
        return purchaseValidatorPrototype.createCopyWith(paymentConfig, delegate, paymentSession, getContext());
    }

    @Override
    public IGItemDeliveryObservator buildItemDeliveryObservator(IGItemDeliveryObservatorDelegate delegate) {
        return itemDeliveryObservatorPrototype.createCopyWith(getPaymentConfig(), delegate);
    }

    @Override
    public IGRestorePaymentsExecutor buildRestorePaymentsExecutor() {
        return restorePaymentsExecutorPrototype.createCopyWith(getContext());
    }


    public void setAuthentificatorPrototype(Authentificator authentificatorPrototype) {
        this.authentificatorPrototype = authentificatorPrototype;
    }

    public void setProductRequestPrototype(IGProductRequest productRequestPrototype) {
        this.productRequestPrototype = productRequestPrototype;
    }

    public void setPaymentSessionRequestPrototype(IGPaymentSessionRequest paymentSessionRequestPrototype) {
        this.paymentSessionRequestPrototype = paymentSessionRequestPrototype;
    }

    public void setPurchaseExecutorPrototype(IGPurchaseExecutor purchaseExecutorPrototype) {
        this.purchaseExecutorPrototype = purchaseExecutorPrototype;
    }

    public void setSessionCreatorPrototype(IGPaymentSessionCreator sessionCreatorPrototype) {
        this.sessionCreatorPrototype = sessionCreatorPrototype;
    }

    public void setSessionCancelRequestPrototype(IGPaymentSessionCancelRequest sessionCancelRequestPrototype) {
        this.sessionCancelRequestPrototype = sessionCancelRequestPrototype;
    }

    public void setPurchaseValidatorPrototype(IGPurchaseValidator purchaseValidatorPrototype) {
        this.purchaseValidatorPrototype = purchaseValidatorPrototype;
    }

    public void setPurchaseConfirmatorPrototype(IGPurchaseConfirmator purchaseConfirmatorPrototype) {
        this.purchaseConfirmatorPrototype = purchaseConfirmatorPrototype;
    }

    public void setPurchaseTransactionPrototype(IGPurchaseTransaction purchaseTransactionPrototype) {
        this.purchaseTransactionPrototype = purchaseTransactionPrototype;
    }

    public void setRestorePaymentsExecutorPrototype(IGRestorePaymentsExecutor restorePaymentsExecutorPrototype) {
        this.restorePaymentsExecutorPrototype = restorePaymentsExecutorPrototype;
    }
    
    public void setItemDeliveryObservatorPrototype(IGItemDeliveryObservator itemDeliveryObservatorPrototype) {
        this.itemDeliveryObservatorPrototype = itemDeliveryObservatorPrototype;
    }

    public void setStoreInstallerPrototype(StoreInstaller storeInstallerPrototype) {
        this.storeInstallerPrototype = storeInstallerPrototype;
    }

    public IGConnector getConnectorPrototype() {
        return connectorPrototype;
    }

    public void setConnectorPrototype(IGConnector connectorPrototype) {
        this.connectorPrototype = connectorPrototype;
    }

    public IGPaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public IGConnector getConnector() {
        return connector;
    }

    @Override
    public IGPurchaseExecutor<O> getPurchaseExecutor() {
        return purchaseExecutor;
    }

    public Authentificator getAuthentificator() {
        return authentificator;
    }

    /**
     * Subclasses supply this context; it is passed into the executor, confirmator, product
     * request, validator and restore executor copies.
     */
    @Override
    public abstract O getContext();
}
