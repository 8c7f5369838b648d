/*
 * Base for purchase executors that stores the four collaborators injected through setters and
 * drives confirmation. Subclasses read these collaborators through the getters. The payment
 * session and the confirmator must both be set before confirm is called.
 */
package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.IGPurchaseExecutor;

public abstract class APurchaseExecutor<O extends IGContext> implements IGPurchaseExecutor<O> {

    private IGPurchaseExecutorDelegate executorDelegate;
    private IGPurchaseConfirmator purchaseConfirmator;
    private IGPaymentConfig paymentConfig;
    private IGPaymentSession paymentSession;


    /**
     * Writes the JSON receipt into purchase confirmator and calls confirm().
     */
    @Override
    public void confirm() {
        // The receipt must be stored before confirm runs, because a confirmator such as the Google
        // Play one reads the purchase token from that stored receipt inside confirm.
        getPurchaseConfirmator().setReceipt(getPaymentSession().getReceiptAsJSON());
        getPurchaseConfirmator().confirm();
    }


    public IGPaymentSession getPaymentSession() {
        return paymentSession;
    }


    @Override
    public void setPaymentSession(IGPaymentSession paymentSession) {
        this.paymentSession = paymentSession;
    }


    public IGPaymentConfig getPaymentConfig() {
        return paymentConfig;
    }


    @Override
    public void setPaymentConfig(IGPaymentConfig paymentConfig) {
        this.paymentConfig = paymentConfig;
    }


    public IGPurchaseExecutorDelegate getExecutorDelegate() {
        return executorDelegate;
    }


    @Override
    public void setExecutorDelegate(IGPurchaseExecutorDelegate executorDelegate) {
        this.executorDelegate = executorDelegate;
    }


    /**
     * Returns the stored confirmator typed to the executor's context type, although the field
     * itself is kept untyped.
     */
    public IGPurchaseConfirmator<O> getPurchaseConfirmator() {
        return purchaseConfirmator;
    }


    @Override
    public void setPurchaseConfirmator(IGPurchaseConfirmator confirmator) {
        this.purchaseConfirmator = confirmator;
    }


}
