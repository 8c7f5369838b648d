/*
 * Why a store purchase failed: unknown, cancelled by the user, or already owned.
 */
package com.soldelin.androidpayment;

public enum IGPurchaseExecutorError {
    IGPurchaseExecutorErrorUnknown,
    IGPurchaseExecutorErrorUserCancelled,
    IGPurchaseExecutorErrorItemAlreadyOwned
}
