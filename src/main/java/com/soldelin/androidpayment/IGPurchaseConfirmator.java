package com.soldelin.androidpayment;

/**
 * Confirms a purchase at the store once its items were delivered.
 */
public interface IGPurchaseConfirmator<O extends IGContext> {

    IGPurchaseConfirmator<O> createCopyWith(O context);

    void setReceipt(String receiptAsJSON);

    void confirm();
}
