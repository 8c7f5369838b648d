/*
 * Adapts an IGServiceConnection to the IGConnector type, forwarding connect and destroy to it. It
 * relays the connection's connect, failure and lost-connection callbacks to the connector
 * delegate. The service connection and context come through setters and have to be set before
 * connect, because createCopyWith copies carry only the activity and delegate.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.network.IGConnector;

public class IGServiceConnectionConnector extends IGConnector implements IGServiceConnection.Delegate {

    private Activity activity;
    private IGServiceConnectionContext context;
    private IGPaymentActorBuilder dataSource;
    private IGServiceConnection serviceConnection;

    public IGServiceConnectionConnector() {
        super(null);
    }

    public IGServiceConnectionConnector(Activity activity, IGConnectorDelegate delegate) {
        super(delegate);
        this.activity = activity;
    }

    @Override
    public IGConnector createCopyWith(Activity activity, IGConnectorDelegate delegate) {
        return new IGServiceConnectionConnector(activity, delegate);
    }

    @Override
    public void connect() {
        // Skips reconnecting when already connected; without a service connection isConnected is
        // false, so setServiceConnection has to come first.
        if (!isConnected()) {
            serviceConnection.setDelegate(this);
            serviceConnection.connect();
        }
    }

    @Override
    public boolean isConnected() {
        return serviceConnection != null ? serviceConnection.isConnected() : false;
    }

    @Override
    public void destroy() {
        if(serviceConnection != null) {
            serviceConnection.destroy();
        }
        // Clearing the field makes isConnected false afterwards, and a new connection must be set
        // before connect is called again.
        serviceConnection = null;
    }

    /*
     * IGServiceConnection.Delegate methods
     */
    @Override
    public void didConnect(IGServiceConnection connection) {
        // The live connection is handed to the context before the delegate hears of it, so
        // delegate code can already reach it through the context.
        this.context.setServiceConnection(connection);
        getDelegate().paymentConnectorDidConnect(this);
    }

    @Override
    public void didFailedToConnect(IGServiceConnection connection, String msg) {
        getDelegate().paymentConnectorDidFailed(this);
    }

    @Override
    public void didLostServiceConnection(IGServiceConnection connection) {
        getDelegate().paymentConnectorLostConnection(this);
    }

    public IGContext getContext() {
        return context;
    }

    public void setContext(IGServiceConnectionContext context) {
        this.context = context;
    }

    public void setServiceConnection(IGServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    public void setDataSource(IGPaymentActorBuilder dataSource) {
        this.dataSource = dataSource;
    }

    public IGPaymentActorBuilder getDataSource() {
        return dataSource;
    }

}
