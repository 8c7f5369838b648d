/*
 * An executor for a context comes from createCopyWith. The setters supply the session, config,
 * confirmator and delegate a purchase works with. startPurchasing takes the activity the purchase
 * is shown from. The outcome reaches the delegate as receipt JSON with its signature, or as an
 * error.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

/**
 * Performs the purchase at the store and reports the receipt or the failure to its delegate.
 */
public interface IGPurchaseExecutor<O extends IGContext> {

    interface IGPurchaseExecutorDelegate {
        void purchaseExecutorDidFinishPurchaseWithReceiptData(String receiptAsJSON, String receiptSignature);

        /**
         * The error's code gives the reason, and its failure reason carries a String code.
         */
        void purchaseExecutorDidFailWithError(IGError<IGPurchaseExecutorError, String> error);
    }

    IGPurchaseExecutor<O> createCopyWith(O context);

    boolean isPurchaseInProgress();

    void buy();

    boolean startPurchasing(Activity activity);

    void onPurchaseActivityDestroy();

    void cancelPurchase();

    void setExecutorDelegate(IGPurchaseExecutorDelegate executorDelegate);

    void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator);

    void confirm();

    void setPaymentSession(IGPaymentSession paymentSession);

    void setPaymentConfig(IGPaymentConfig config);
}
