package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;

/**
 * Provides the actor builder for the given platform provider.
 * <p>
 * Platform providers are i.e. Google or Amazon.
 */
public class IGPaymentActorBuilderFactory {

    // ------------------------------------------------------------------------------------------------------------
    // - Factory
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Creates a <b>new</b> product builder based on the given platform provider.
     *
     * @param configPaymentProvider payment
     * @param paymentActivity       the Android <code>Activity</code> used for payments
     * @param config                the payment configuration handed to the actor builder
     * @return a product builder based on the given platform provider.
     */
    public IGPrototypeActorBuilder createActorBuilderWithProvider(IGPaymentConfig.ConfigPaymentProvider configPaymentProvider, Activity paymentActivity, IGPaymentConfig config) {
        if (configPaymentProvider == IGPaymentConfig.ConfigPaymentProvider.GooglePlay) {
            return new IGGooglePlayActorBuilder(paymentActivity, config);
        }

        // only Google Play is supported in this jar
        throw new UnsupportedOperationException("The google jar does not support " + configPaymentProvider.getAlternateName());
    }

}
