package com.soldelin.androidpayment;

/**
 * Delegate for the connection events of a store connection.
 */
public interface IGPaymentActorBuilderDelegate {

    void paymentActorBuilderDidConnect();

    void paymentActorBuilderFailedToConnect(String error);

    void paymentActorBuilderDidLostConnectivity();
}
