/*
 * Told by an item delivery observer once a payment's items were delivered.
 */
package com.soldelin.androidpayment;

public interface IGItemDeliveryObservatorDelegate {

    void onItemDelivered(IGItemDeliveryObservator observator, IGPayment payment);
}
