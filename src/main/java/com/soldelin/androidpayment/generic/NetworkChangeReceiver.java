/*
 * Forwards every broadcast it receives, whatever its action, to the connector of the payment
 * module's current actor builder as a network-status change. When no module, builder or connector
 * exists yet, the broadcast is dropped silently.
 */
package com.soldelin.androidpayment.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldelin.androidpayment.IGPaymentActorBuilder;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.network.IGConnector;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        final IGPaymentModule module = IGPaymentModule.getModule();
        if (module != null) {
            final IGPaymentActorBuilder prototypeActorBuilder = module.getActorBuilder();
            if (prototypeActorBuilder != null) {
                final IGConnector connector = prototypeActorBuilder.getConnector();
                if (connector != null) {
                    connector.networkStatusChangedEvent();
                }
            }
        }
    }
}
