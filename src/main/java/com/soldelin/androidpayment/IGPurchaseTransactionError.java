/*
 * Failure codes of a purchase transaction: the purchase or its validation failed.
 */
package com.soldelin.androidpayment;

public enum IGPurchaseTransactionError {
    IGPurchaseTransactionErrorPurchaseFailed,
    IGPurchaseTransactionErrorValidationFailed
}
