package com.soldelin.androidpayment;

/**
 * A context that holds the service connection through which its actors reach the store.
 */
public interface IGServiceConnectionContext extends IGContext {

    IGServiceConnection getServiceConnection();

    void setServiceConnection(IGServiceConnection serviceConnection);
}
