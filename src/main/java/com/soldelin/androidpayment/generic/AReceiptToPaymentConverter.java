package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.exception.ReceiptParseException;

/**
 * Turns a store's receipt into a payment that can be restored.
 */
public abstract class AReceiptToPaymentConverter {

    public abstract IGRestorablePayment convert(String receiptAsJSON, String receiptSignature) throws ReceiptParseException;
}
