/*
 * Receives either the restorable payments a restore task found or an error message.
 */
package com.soldelin.androidpayment.google.iabadapter;

import com.soldelin.androidpayment.IGRestorablePayment;

import java.util.List;

public interface IGIabRestorePaymentsTaskDelegate {

    void restorePaymentsTaskDidFailWithError(String error);

    void restorePaymentsTaskWantsToAddPayment(List<IGRestorablePayment> payments);
}
