package com.soldelin.androidpayment;

/**
 * A connection to the store's service. The outcome of connect() goes to the delegate.
 */
public abstract class IGServiceConnection {

    /**
     * Delegate for the events of a service connection.
     */
    public interface Delegate {
        void didConnect(IGServiceConnection connection);

        void didFailedToConnect(IGServiceConnection connection, String msg);

        void didLostServiceConnection(IGServiceConnection connection);
    }

    private Delegate delegate;

    public abstract void connect();

    public abstract boolean isConnected();

    public abstract void destroy();

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
