package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGConnector;

/**
 * Delegate for all of the event methods associated with a payment backend connector.
 */
public interface IGConnectorDelegate {

    /**
     * Connection with the other side (user and payment service backend) is granted.
     * Content of payment can start now.
     *
     * @param paymentConnector to the backend.
     */
    void paymentConnectorDidConnect(IGConnector paymentConnector);

    /**
     * Failed to connect to the other side (user and payment service).
     *
     * @param paymentConnector to the backend.
     */
    void paymentConnectorDidFailed(IGConnector paymentConnector);

    /**
     * Lost connection to the other side (user and payment service).
     *
     * @param paymentConnector to the backend.
     */
    void paymentConnectorLostConnection(IGConnector paymentConnector);
}
