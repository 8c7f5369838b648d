package com.soldelin.androidpayment.network;

import android.app.Activity;

import com.soldelin.androidpayment.IGConnectorDelegate;

/**
 * Connects the payment to the other side. Its events go to the delegate.
 */
public abstract class IGConnector {

    private final IGConnectorDelegate delegate;

    public IGConnector(IGConnectorDelegate delegate) {
        this.delegate = delegate;
    }

    public IGConnectorDelegate getDelegate() {
        return delegate;
    }

    public abstract IGConnector createCopyWith(Activity activity, IGConnectorDelegate delegate);

    public abstract void connect();

    public abstract boolean isConnected();

    public abstract void destroy();

    /**
     * The network changed: a connector that is not connected connects again.
     */
    public void networkStatusChangedEvent() {
        if (!isConnected()) {
            connect();
        }
    }
}
