/*
 * Binds to the Play Store's in-app billing service and reports the result to the delegate obtained
 * from IGServiceConnection. connect() starts an asynchronous bind, and onServiceConnected confirms
 * billing API version 3 support for "inapp" before marking the connection usable; destroy() undoes
 * the bind. The purchase executor checks isConnected() and the restore executor checks
 * getInAppBillingService() for null before using the service.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGServiceConnection;

import java.util.List;

public class IGGooglePlayServiceConnection extends IGServiceConnection implements ServiceConnection {
    private IInAppBillingService inAppBillingService;
    private Activity activity;
    /**
     * serviceBound tracks the bind call and connected tracks the successful version check; after a
     * disconnect serviceBound is still true, so destroy() still unbinds.
     */
    private boolean serviceBound = false;
    private boolean connected = false;

    public IGGooglePlayServiceConnection() {
    }

    public IGGooglePlayServiceConnection(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        inAppBillingService = IInAppBillingService.Stub.asInterface(service);

        try {
            //check for in-app billing v3 support
            int response = inAppBillingService.isBillingSupported(3, activity.getPackageName(),
                    "inapp");
            if (response == 0) {
                // didConnect runs before connected is set, so isConnected() still returns false
                // inside that callback.
                getDelegate().didConnect(this);
                connected = true;
            } else {
                // A nonzero support response leaves the service object assigned but connected
                // false.
                getDelegate().didFailedToConnect(this, "Failed");
            }
        } catch (RemoteException e) {
            getDelegate().didFailedToConnect(this, e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        inAppBillingService = null;
        connected = false;
        getDelegate().didLostServiceConnection(this);
    }

    public IGGooglePlayServiceConnection createCopyWithActivity(Activity activity) {
        return new IGGooglePlayServiceConnection(activity);
    }


    @Override
    public void connect() {
        if(!isConnected()) {
            // Clears any earlier bind first, so a retry never leaves two bindings open.
            destroy();
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            final List<ResolveInfo> list = getActivity().getPackageManager().queryIntentServices(serviceIntent, 0);
            // If no service on the device resolves the intent, the bind is never attempted and
            // failure is reported at once.
            if (list == null || list.isEmpty()) {
                getDelegate().didFailedToConnect(this, "Failed");
            } else {
                IGPaymentLog.i(IGGooglePlayServiceConnection.class.getSimpleName(), "BIND Service");
                getActivity().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
                serviceBound = true;
            }
        } else {
            // Already connected: reports success again without rebinding.
            getDelegate().didConnect(this);
        }
    }

    @Override
    public void destroy() {
        // Guarded by serviceBound, so calling destroy() twice or before connect() skips
        // unbindService.
        if (serviceBound) {
            getActivity().unbindService(this);
            serviceBound = false;
        }
        connected = false;
        inAppBillingService = null;
    }

    public Activity getActivity() {
        return activity;
    }

    public IInAppBillingService getInAppBillingService() {
        return inAppBillingService;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
