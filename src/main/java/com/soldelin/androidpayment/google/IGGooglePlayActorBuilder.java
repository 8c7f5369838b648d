/*
 * Configures the Google Play set of payment actors and builds them from prototypes.
 * setDefaultConfiguration installs one prototype per actor. The build methods copy a prototype
 * through the superclass and then wire in Google-specific parts such as the service connection,
 * the shared context and the receipt converter. The context is held statically and is recreated
 * whenever the builder's activity changes. Lifecycle calls pass through to the connector or the
 * purchase executor, and they return false when none has been built.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.androidpayment.Authentificator;
import com.soldelin.androidpayment.IGConnectorDelegate;
import com.soldelin.androidpayment.IGItemDeliveryObservator;
import com.soldelin.androidpayment.IGPaymentActorBuilder;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGPaymentSessionCancelRequest;
import com.soldelin.androidpayment.IGPaymentSessionCreator;
import com.soldelin.androidpayment.IGPaymentSessionRequest;
import com.soldelin.androidpayment.IGPrototypeActorBuilder;
import com.soldelin.androidpayment.IGPurchaseTransaction;
import com.soldelin.androidpayment.IGPurchaseValidator;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;
import com.soldelin.androidpayment.IGServiceConnectionConnector;
import com.soldelin.androidpayment.StoreInstaller;
import com.soldelin.androidpayment.network.IGConnector;

public class IGGooglePlayActorBuilder extends IGPrototypeActorBuilder<IGGooglePlayContext> implements IGPaymentActorBuilder {
    private static final String TAG = IGGooglePlayActorBuilder.class.getSimpleName();

    /**
     * Set only by setDefaultConfiguration, and injected into every restore executor this builder
     * builds.
     */
    private GoogleReceiptToPaymentConverter receiptToPaymentConverter;
    /**
     * Copied once per connector with the builder's activity, so it must be set before
     * buildConnector, either through setDefaultConfiguration or through the setter.
     */
    private IGGooglePlayServiceConnection   serviceConnectionPrototype;
    /**
     * Static, so one context is shared by every builder of the same activity. A builder created
     * with another activity replaces it with a context of its own activity.
     */
    private static IGGooglePlayContext      googlePlayContext;

    /**
     * Item type that IGGooglePlayConnection passes to the billing service's isBillingSupported
     * check.
     */
    public final static String ITEM_TYPE_INAPP = "inapp";


    public IGGooglePlayActorBuilder(Activity activity, IGPaymentConfig paymentConfig) {
        setup(paymentConfig, activity);
    }


    @Override
    public IGGooglePlayContext getContext() {
        // Created lazily on the first call and reused afterwards while the activity stays.
        if (googlePlayContext == null || googlePlayContext.getActivity() != getActivity()) {
            // Activities are compared by reference, so a new instance of the same activity class
            // also gets a fresh context; the second argument is left null.
            googlePlayContext = new IGGooglePlayContext(getActivity(), null);
        }

        return googlePlayContext;
    }


    /**
     * Sets the default prototypes.
     */
    @Override
    public void setDefaultConfiguration() {
        // Each set replaces the previous prototype, so calling this after custom setters discards
        // them.
        receiptToPaymentConverter = new GoogleReceiptToPaymentConverter();

        setStoreInstallerPrototype(new StoreInstaller());

        setAuthentificatorPrototype(new Authentificator());

        setConnectorPrototype(new IGServiceConnectionConnector());

        // Stored in this class's own field, which buildServiceConnection copies.
        setServiceConnectionPrototype(new IGGooglePlayServiceConnection());

        setProductRequestPrototype(new IGGooglePlayProductRequest());

        setPaymentSessionRequestPrototype(new IGPaymentSessionRequest());

        setPurchaseExecutorPrototype(new IGGooglePlayPurchaseExecutor());

        setSessionCreatorPrototype(new IGPaymentSessionCreator());

        setSessionCancelRequestPrototype(new IGPaymentSessionCancelRequest());

        setPurchaseValidatorPrototype(new IGPurchaseValidator());

        setPurchaseConfirmatorPrototype(new IGGooglePlayPurchaseConfirmator());

        setPurchaseTransactionPrototype(new IGPurchaseTransaction());

        setRestorePaymentsExecutorPrototype(new IGGooglePlayRestorePaymentsExecutor());

        setItemDeliveryObservatorPrototype(new IGItemDeliveryObservator());
    }


    /**
     * Builds a connector from injected prototype.
     *
     * @param connectorDelegate connector delegate to set into the builded one.
     * @return connector instance
     */
    @Override
    public IGConnector buildConnector(IGConnectorDelegate connectorDelegate) {
        // The cast needs the connector prototype to be an IGServiceConnectionConnector, as
        // setDefaultConfiguration installs; any other type throws ClassCastException here.
        IGServiceConnectionConnector googlePlayConnector = (IGServiceConnectionConnector) super.buildConnector(connectorDelegate);
        // Each connector gets its own copy of the service connection, but it shares the static
        // context and takes this builder as its data source.
        googlePlayConnector.setServiceConnection(buildServiceConnection());
        googlePlayConnector.setContext(getContext());
        googlePlayConnector.setDataSource(this);

        return googlePlayConnector;
    }


    private IGGooglePlayServiceConnection buildServiceConnection() {
        return serviceConnectionPrototype.createCopyWithActivity(getActivity());
    }


    @Override
    public IGRestorePaymentsExecutor buildRestorePaymentsExecutor() {
        // The same cast rule applies here: the restore prototype must be an
        // IGGooglePlayRestorePaymentsExecutor so that the receipt converter can be injected.
        IGGooglePlayRestorePaymentsExecutor executor = (IGGooglePlayRestorePaymentsExecutor) super.buildRestorePaymentsExecutor();
        executor.setReceiptToPaymentConverter(receiptToPaymentConverter);
        return executor;
    }


    /**
     * Static shortcut for the constructor; the config comes first here but second in the
     * constructor.
     */
    public static IGGooglePlayActorBuilder defaultInstance(IGPaymentConfig paymentConfig, Activity activity) {
        return new IGGooglePlayActorBuilder(activity, paymentConfig);
    }


    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the purchase executor built so far; a false result tells the
        // caller the result was not handled.
        IGGooglePlayPurchaseExecutor executor = (IGGooglePlayPurchaseExecutor) getPurchaseExecutor();
        return executor != null ? executor.handleActivityResult(requestCode, resultCode, data) : false;
    }


    @Override
    public void resume(Activity activity) {
        // Resume only logs, and it leaves the connector and the executor as they are.
        IGPaymentLog.i(TAG, "resume()");
    }


    @Override
    public void pause() {

    }


    @Override
    public void destroy() {
        if (getConnector() != null) {
            getConnector().destroy();
        }
    }


    @Override
    public boolean isConnected() {
        return getConnector() != null ? getConnector().isConnected() : false;
    }


    public IGGooglePlayServiceConnection getServiceConnectionPrototype() {
        return serviceConnectionPrototype;
    }


    public void setServiceConnectionPrototype(IGGooglePlayServiceConnection serviceConnectionPrototype) {
        this.serviceConnectionPrototype = serviceConnectionPrototype;
    }
}
