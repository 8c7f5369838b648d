/*
 * Binds to the Google in-app billing service and reports the outcome to an actor-builder delegate.
 * On connect it wraps the binder and checks billing support for in-app items with API version 3.
 * Only a zero response marks the connection as connected. A disconnect notifies the delegate and
 * clears both the service and the flag.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGPaymentActorBuilderDelegate;

/**
 * Implementation of {@link android.content.ServiceConnection} to build a connection to the Google in-app billing service.
 */
public class IGGooglePlayConnection implements ServiceConnection {

    private Activity                   activity;
    private IInAppBillingService       inAppBillingService;
    private IGPaymentActorBuilderDelegate delegate;
    private boolean connected = false;


    public IGGooglePlayConnection(Activity activity, IGPaymentActorBuilderDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        try {
            int response = inAppBillingService.isBillingSupported(3, activity.getPackageName(), IGGooglePlayActorBuilder.ITEM_TYPE_INAPP);
            // 0 means billing is supported
            if (response == 0) {
                // The delegate is told before the flag is set, so isConnected() still reports
                // false during that callback.
                delegate.paymentActorBuilderDidConnect();
                this.connected = true;
            } else {
                // On a non-zero response the service reference stays set while connected stays
                // false.
                delegate.paymentActorBuilderFailedToConnect("Failed");
            }
        } catch (RemoteException e) {
            // Remote failures are reported to the delegate with the exception text instead of
            // being thrown.
            delegate.paymentActorBuilderFailedToConnect(e.toString());
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        delegate.paymentActorBuilderDidLostConnectivity();
        inAppBillingService = null;
        this.connected = false;
    }


    public Activity getActivity() {
        return activity;
    }


    public IInAppBillingService getInAppBillingService() {
        return inAppBillingService;
    }


    public boolean isConnected() {
        return connected;
    }
}
