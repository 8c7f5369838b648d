/*
 * Drives one purchase for a payment session. It either buys through a purchase executor and then
 * validates the resulting receipt, or validates right away when the session already holds a
 * receipt. The builder creates the executor and validator, and both call back into this object as
 * their delegate. After successful validation the delegate is told, and confirm then confirms
 * through the executor and reports completion. The transaction delegate has to be set before
 * purchase, since every outcome is reported to it.
 */
package com.soldelin.androidpayment;

public class IGPurchaseTransaction implements
        IGPurchaseExecutor.IGPurchaseExecutorDelegate,
        IGPurchaseValidator.IGPurchaseValidatorDelegate {

    private static final String TAG = IGPurchaseTransaction.class.getSimpleName();

    private IGPurchaseExecutor purchaseExecutor;
    private IGPurchaseValidator purchaseValidator;
    private IGPurchaseTransactionDelegate transactionDelegate;
    private IGPaymentSession paymentSession;
    private IGPaymentActorBuilder actorBuilder;

    public IGPurchaseTransaction(IGPaymentSession session, IGPaymentActorBuilder actorBuilder) {
        this.paymentSession = session;
        this.actorBuilder = actorBuilder;
    }

    public IGPurchaseTransaction() {
    }

    /**
     * Used on a prototype: the copy gets the session and builder but no delegate, which the
     * builder sets afterwards.
     */
    public IGPurchaseTransaction createCopyWith(IGPaymentSession session, IGPaymentActorBuilder actorBuilder) {
        return new IGPurchaseTransaction(session, actorBuilder);
    }

    void purchase() {
        IGPaymentLog.d(TAG, "purchase()");

        // If we already have a receipt we go directly to the validation.
        // If there is no receipt we need to go to the payment provider and perform the purchase.
        if (paymentSession.getReceiptAsJSON() != null) {
            validate();
        } else {
            buy();
        }

    }
    
    public void buy() {
        purchaseExecutor = actorBuilder.buildPurchaseExecutor(this, paymentSession);
        purchaseExecutor.buy();
    }

    private void validate() {
        purchaseValidator = actorBuilder.buildPurchaseValidator(this, paymentSession);
        purchaseValidator.validate();
    }

    public void setTransactionDelegate(IGPurchaseTransactionDelegate transactionDelegate) {
        this.transactionDelegate = transactionDelegate;
    }

    @Override
    public void purchaseExecutorDidFinishPurchaseWithReceiptData(String receiptAsJSON, String receiptSignature) {
        // The receipt and signature are stored in the session first, because the validator reads
        // both from the session to build its request body.
        paymentSession.setReceiptAndSignature(receiptAsJSON, receiptSignature);
        validate();
    }

    @Override
    public void purchaseExecutorDidFailWithError(IGError<IGPurchaseExecutorError, String> error) {
        // The executor's error becomes the cause under the purchase-failed code, so the delegate
        // can tell a purchase failure from a validation failure.
        IGError purchaseTransactionError = new IGError<>(IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed, error);
        transactionDelegate.purchaseTransactionDidFailWithError(purchaseTransactionError);
    }

    @Override
    public void purchaseValidatorDidValidate() {
        // When purchase went straight to validation, no executor exists yet, so one is built here
        // for confirm to use.
        if(purchaseExecutor == null) {
            purchaseExecutor = actorBuilder.buildPurchaseExecutor(this, paymentSession);
        }
        transactionDelegate.purchaseTransactionDidValidate(this);
    }

    public void confirm() {
        // An executor exists only after buy has run or validation has succeeded, so confirm
        // belongs after purchaseTransactionDidValidate.
        purchaseExecutor.confirm();
        transactionDelegate.purchaseTransactionDidFinish(this);
    }

    @Override
    public void purchaseValidatorDidFailWithError(String error) {
        IGError<Object, Object> failureReason = new IGError<>(error);
        IGError<IGPurchaseTransactionError, Object> purchaseTransactionError = new IGError<>(IGPurchaseTransactionError.IGPurchaseTransactionErrorValidationFailed, failureReason);
        transactionDelegate.purchaseTransactionDidFailWithError(purchaseTransactionError);
    }

    public IGPaymentSession getPaymentSession() {
        return paymentSession;
    }

    public interface IGPurchaseTransactionDelegate {
        void purchaseTransactionDidFailWithError(IGError<IGPurchaseTransactionError, Object> error);

        void purchaseTransactionDidFinish(IGPurchaseTransaction transaction);

        void purchaseTransactionDidValidate(IGPurchaseTransaction transaction);
    }


}
