package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;

/**
 * Helper class or singleton for creating the {@link com.soldelin.androidpayment.IGPrototypeActorBuilder actor builder}
 * and the payment queue, the objects that are needed for in-app-purchases and orders to the ingame store.
 */
public class IGPaymentModule {
    private static final String TAG = IGPaymentModule.class.getSimpleName();
    private static IGPaymentModule instance;

    private IGPaymentActorBuilderFactory actorBuilderFactory;
    private IGPrototypeActorBuilder paymentActorBuilder;
    private IGPaymentQueue paymentQueue;

    // ------------------------------------------------------------------------------------------------------------
    // - Constructors
    // ------------------------------------------------------------------------------------------------------------

    /**
     * designated constructor
     * Because we can only create the singleton, this constructor is private!
     *
     * @param paymentActivity which extends the Android <code>Activity</code> class
     * @param config          the IGPaymentConfig
     */
    private IGPaymentModule(Activity paymentActivity, IGPaymentConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Config may not be null!");
        }

        actorBuilderFactory = new IGPaymentActorBuilderFactory();
        paymentActorBuilder = actorBuilderFactory.createActorBuilderWithProvider(config.getConfigPaymentProvider(), paymentActivity, config);
        paymentQueue = new IGPaymentQueue(paymentActorBuilder);
    }

    /**
     * Creates a module with the given actor builder, outside of the singleton.
     *
     * @param actorBuilder to use for this module
     */
    public IGPaymentModule(IGPrototypeActorBuilder actorBuilder){
        paymentActorBuilder = actorBuilder;
        paymentQueue = new IGPaymentQueue(actorBuilder);
    }


    // ------------------------------------------------------------------------------------------------------------
    // - Singleton instance
    // ------------------------------------------------------------------------------------------------------------

    /**
     * @param paymentActivity which extends the Android <code>Activity</code> class
     * @param config          the IGPaymentConfig
     * @return if an instance does not exist, at first a new one would be created, otherwise the existing will be resumed and returned.
     */
    public static IGPaymentModule getModule(Activity paymentActivity, IGPaymentConfig config) {
        if (instance == null) {
            IGPaymentLog.d(TAG, "getModule new Instance");
            instance = new IGPaymentModule(paymentActivity, config);
        }
        else {
            IGPaymentLog.d(TAG, "getModule existing instance");
            instance.onResume(paymentActivity);
        }

        return instance;
    }

    /**
     * Get the instance of the IGPaymentModule.
     * For instantiation use:
     * {@link IGPaymentModule#getModule(Activity, IGPaymentConfig) getModule(paymentActivity, config)}
     *
     * @return just the (cached) instance itself.
     */
    public static IGPaymentModule getModule() {
        return instance;
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Accessors
    // ------------------------------------------------------------------------------------------------------------

    /**
     * @return returns the {@link IGPrototypeActorBuilder builder} for creating new products from the selected provider.
     */
    public IGPaymentActorBuilder getActorBuilder() {
        return paymentActorBuilder;
    }

    /**
     * This is only a request holder with no functionality for payments.
     *
     * @return a product request
     */
    public IGProductRequest generateProductRequest() {
        return paymentActorBuilder.buildProductRequest();
    }

    /**
     * Requests the valid products with the given identifiers from the platform.
     *
     * @param productIdentifiers to validate.
     * @param delegate           to notify response of a
     *                           {@link IGProductRequest#requestValidProductIds(String[]) productIdentifiers request}.
     */
    public void requestValidProductsForIds(String[] productIdentifiers, IGProductRequest.IGProductRequestDelegate delegate) {
        IGProductRequest paymentProductRequest = paymentActorBuilder.buildProductRequest();
        paymentProductRequest.setProductRequestDelegate(delegate);
        paymentProductRequest.requestValidProductIds(productIdentifiers);
    }

    public IGPaymentQueue getPaymentQueue() {
        return paymentQueue;
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Delegates
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Map on payment actor builder.
     * Module needs to be initialized before!
     * <code>paymentActorBuilder</code> handle{@link IGPrototypeActorBuilder#handleActivityResult(int, int, Intent)
     * ActivityResult}.
     *
     * @param requestCode has been received from result.
     * @param resultCode has been received from result.
     * @param data has been received from result.
     * @return was able to handle request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return paymentActorBuilder.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Map on payment actor builder.
     * Module needs to be initialized before! {@link IGPrototypeActorBuilder#pause()}
     */
    public void onPause() {
        paymentActorBuilder.pause();
    }

    /**
     * Map on payment actor builder.
     * Module needs to be initialized before! {@link IGPrototypeActorBuilder#resume(Activity)}
     */
    public void onResume(Activity activity) {
        paymentActorBuilder.resume(activity);
    }

    /**
     * Map on payment actor builder.
     * Module needs to be initialized before! {@link IGPrototypeActorBuilder#destroy()}
     */
    public void onDestroy() {
        paymentActorBuilder.destroy();
        // Only the singleton clears the singleton reference.
        if (instance == this) {
            instance = null;
        }
    }
}
