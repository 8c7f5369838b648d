/*
 * Bridges the purchase controller to a ListenerTargetCPP listener through one shared instance
 * created by getInstance. That instance also routes payment log output to android.util.Log.
 * Callers first register the controller through init or registerPurchaseController and optionally
 * call setPurchaseConfig. connect subscribes to the controller's events on its first call, and
 * product and purchase requests follow. Controller events enter through fireEvent, are moved to
 * the UI thread when scheduleOnUiThread is set, and scheduleCallback turns each event's parameter
 * into a listener call. The product map built there is what purchaseProduct later looks ids up in.
 * Static flags for registration, listening and connection are shared across calls and decide which
 * path connect and init take.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.soldelin.androidpayment.controller.IGLocalProduct;
import com.soldelin.androidpayment.controller.IGProduct;
import com.soldelin.androidpayment.controller.IGPurchaseConfig;
import com.soldelin.androidpayment.controller.IGPurchaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGPaymentWrapper implements IGPaymentObservable.IGPaymentObserver <IGPurchaseController.IGPurchaseEvent, Object>, IGPaymentLog.IGPaymentLogDelegate{

    /**
     * Passed unchanged to every purchaseProduct call, so it stays null unless some caller assigns
     * it first.
     */
    public static String userAgent = null;

    /**
     * Keyed by local product id and rebuilt from scratch on each products-updated event. Until the
     * first such event it is null, and purchaseProduct only logs.
     */
    private Map<String, IGProduct> productsMapping;
    /**
     * Used to post work to the UI thread in connect and fireEvent, and by the static
     * registerPurchaseController. Neither init method sets it, so it must be assigned from outside
     * before those paths run.
     */
    public static Activity mainActivity = null;
    /**
     * When true, listener callbacks are posted through mainActivity instead of running on the
     * caller's thread.
     */
    public static Boolean scheduleOnUiThread = true;
    private IGPaymentConfig paymentConfig;
    private IGPurchaseConfig purchaseConfig;
    /**
     * Set by addTarget and cleared by removeTarget; connect uses it to decide whether to subscribe
     * first.
     */
    private static boolean alreadyAddedAsListener = false;
    /**
     * Set before the controller's connect is called and cleared when a failed-to-connect event
     * arrives, so the next connect retries.
     */
    private static boolean alreadyConnected = false;
    private static IGPurchaseController purchaseController;

    /**
     * Stops the two init-style paths from registering the controller a second time. The static
     * registerPurchaseController sets it without checking it.
     */
    private static boolean alreadyRegistered = false;
    /**
     * Set by init(Activity) and used by the int-based registerPurchaseController.
     */
    public static Activity m_activity = null;
    /**
     * Created in addTarget, so addTarget (normally through connect) must run before any event
     * reaches scheduleCallback.
     */
    private ListenerTargetCPP listener;
    /**
     * Last event and parameter seen. fireEvent and scheduleCallback are both synchronized on the
     * wrapper while they write these.
     */
    private IGPurchaseController.IGPurchaseEvent m_event;
    private Object m_param;


    /**
     * These four log-delegate methods pass tag, message and throwable straight to
     * android.util.Log. getInstance installs the wrapper as the payment log delegate.
     */
    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }


    /**
     * Returns false without touching the controller unless IGPurchaseController reports it is
     * registered; otherwise it returns the controller's own answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        boolean ret = false;
        if(IGPurchaseController.isRegistered()) {
            Log.i("IGPaymentWrapper", "handleActivityResult  requestCode: " + requestCode + "  resultCode: " + resultCode);
            ret = purchaseController.handleActivityResult(requestCode, resultCode, data);
        }
        return ret;
    }
    /**
     * onResume and onPause forward without a registration check, so the controller must have been
     * fetched by init or registerPurchaseController first.
     */
    public void onResume(Activity activity)
    {
        Log.i("IGPaymentWrapper", "onResume");
        purchaseController.onResume(activity);
    }
    public void onPause()
    {
        Log.i("IGPaymentWrapper", "onPause");
        purchaseController.onPause();
    }

    private static IGPaymentWrapper instance;

    // make sure you don't clear INSTANCE
    public static Object getInstance(){
        Log.i("IGPaymentWrapper", "get Instance() ");
        if (instance == null) {
            instance = new IGPaymentWrapper();

            IGPaymentLog.setLogLevel(IGPaymentLog.Level.Info);
            IGPaymentLog.setPaymentLogDelegate(instance);
        }
        return instance;
    }

    /**
     * Typed form of getInstance, which returns Object.
     */
    public static IGPaymentWrapper getWrapper() {
        return (IGPaymentWrapper) getInstance();
    }

    /**
     * Only remembers the activity for a later int-based registerPurchaseController call; it
     * registers nothing.
     */
    public void init(Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Stores the config and registers the controller at most once per process through the static
     * flag, then always refreshes purchaseController from the controller class.
     */
    public void init(Activity activity, IGPaymentConfig paymentConfig)
    {
        this.paymentConfig = paymentConfig;
        Log.i("IGPaymentWrapper", "init");
        if(!alreadyRegistered)
        {
            IGPurchaseController.registerPurchaseController(activity, paymentConfig);
            alreadyRegistered = true;
        }
        purchaseController = IGPurchaseController.getPurchaseController();
    }

    /**
     * Registers with m_activity, so init(Activity) should come first. For example, arguments (0,
     * key, 2, false) build a GooglePlay config on the production backend.
     */
    public void registerPurchaseController(int paymentProviderInt, String publicKey, int paymentBackendInt, boolean useStartMarketActivity)
    {

        IGPaymentConfig.ConfigPaymentProvider paymentProvider;
        IGPaymentConfig.ConfigPaymentBackend paymentBackend;

        paymentProvider = parsePaymentProviderFromInt(paymentProviderInt);
        paymentBackend = parsePaymentBackendFromInt(paymentBackendInt);

        this.paymentConfig = new IGPaymentConfig(paymentProvider, publicKey, paymentBackend, useStartMarketActivity);
        if(!alreadyRegistered) {
            IGPurchaseController.registerPurchaseController(m_activity,this.paymentConfig);
            alreadyRegistered = true;
        }
        purchaseController = IGPurchaseController.getPurchaseController();
    }
    /**
     * 0 maps to develop, 1 to staging and 2 to production; any other value throws a
     * RuntimeException naming the id.
     */
    private IGPaymentConfig.ConfigPaymentBackend parsePaymentBackendFromInt(int paymentBackendInt) {
        IGPaymentConfig.ConfigPaymentBackend paymentBackend;
        switch(paymentBackendInt)
        {
            case 0:
                paymentBackend = IGPaymentConfig.ConfigPaymentBackend.develop;
                break;
            case 1:
                paymentBackend = IGPaymentConfig.ConfigPaymentBackend.staging;
                break;
            case 2:
                paymentBackend = IGPaymentConfig.ConfigPaymentBackend.production;
                break;
            default:
                throw new RuntimeException(String.format("Requested payment backend with id %d is unknown", paymentBackendInt));
        }


        return paymentBackend;
    }

    /**
     * Only 0 is accepted and maps to GooglePlay; every other id throws.
     */
    private IGPaymentConfig.ConfigPaymentProvider parsePaymentProviderFromInt(int paymentProviderInt) {
        switch(paymentProviderInt)
        {
            case 0:
                return IGPaymentConfig.ConfigPaymentProvider.GooglePlay;
            default:
                throw new RuntimeException(String.format("Requested payment provider with id %d is unknown", paymentProviderInt));
        }

    }

    /**
     * The id is looked up in the map from the last products-updated event. Every exception is
     * caught and printed, so the caller gets no failure signal.
     */
    public void purchaseProduct(String productIDWithLocaleRemoved, String developerPayload)
    {
        try {
            Log.i("IGPAYMENTWRAPPER", "Calling purchase Product");
            if (productsMapping != null) {
                IGProduct product = productsMapping.get(productIDWithLocaleRemoved);
                if (product != null) {
                    Log.i("IGPAYMENTWRAPPER", String.format("Calling purchase Product with ID: %s", product.getProduct().getProductId()));
                    // An empty developerPayload, such as "", is sent as null. The product is
                    // fetched from the map again, and the current purchaseConfig and userAgent go
                    // with it.
                    purchaseController.purchaseProduct(productsMapping.get(productIDWithLocaleRemoved), developerPayload.equals("") ? null : developerPayload, null, userAgent, this.purchaseConfig);
                    Log.i("IGPAYMENTWRAPPER", "Did called purchase");
                } else {
                    Log.i("IGPAYMENTWRAPPER", "Produkt is empty");
                }
            } else {
                Log.i("IGPAYMENTWRAPPER", "Products not requested yet");
            }
        }catch(Exception  e){
            e.printStackTrace();
        }
    }


    /**
     * Has three paths. Without targets, it subscribes and then calls itself. With targets but not
     * connected, it asks the controller to connect. With targets and already connected, it tells
     * the listener it is connected without contacting the controller.
     */
    public void connect(){

        Log.d("IGPaymentUE","Entered JAVA CONNECT");

        if(alreadyAddedAsListener){
            if(alreadyConnected){
                Log.d("IGPaymentUE", "Schedule onConnectedToService at main thread");

                // Posting needs mainActivity to be set; otherwise the listener is called on the
                // current thread.
                if(scheduleOnUiThread){

                    mainActivity.runOnUiThread( new Runnable(){
                        @Override
                        public void run(){
                            Log.d("IGPaymentUE","Run on mainthreadd onConnectedToService");
                            listener.onConnectedToService();
                        }
                    });
                }else{
                    listener.onConnectedToService();
                }


            }else{
                Log.d("IGPaymentUE", "Set already connected");
                // Marked connected before connect is requested, so a failure reported during the
                // call clears it.
                alreadyConnected = true;
                Log.d("IGPaymentUE", "Call connect");
                purchaseController.connect();
            }
            Log.i("IGPaymentWrapper", "connect");
        }else{
            Log.d("IGPaymentUE", "Add target");
            addTarget();
            Log.d("IGPaymentUE", "Connect");
            // The recursion runs at most once more, because addTarget has just set
            // alreadyAddedAsListener to true.
            connect();
        }
        
    }
    /**
     * Forwards to the controller's completeFailedPurchase.
     */
    public void completeInterruptedPurchase(){
        Log.i("IGPaymentWrapper", "completeInterruptedPurchase");
        purchaseController.completeFailedPurchase();
    }
    public void continueInterruptedPurchase(){
        Log.i("IGPaymentWrapper", "continueInterruptedPurchase");
        purchaseController.continueInterruptedPurchase();
    }
    public void cancelInterruptedPurchase(){
        Log.i("IGPaymentWrapper", "cancelInterruptedPurchase");
        purchaseController.cancelInterruptedPurchase();
    }
    /**
     * Passes the identifier through unchanged to the controller.
     */
    public void didReceivePremiumCurrencyForProductionWithIdentifier(String productionIdentifier){
        Log.i("IGPaymentWrapper", "didReceivePremiumCurrencyForProductionWithIdentifier   "+productionIdentifier);
        purchaseController.didReceivePremiumCurrencyForProductWithExternalProductIdentifier(productionIdentifier);
    }
    public void requestPendingPurchases(){
        Log.i("IGPaymentWrapper", "requestPendingPurchases");
        purchaseController.requestPendingPurchases();
    }
    /**
     * playerID goes through Integer.parseInt: "42" becomes 42, and a non-numeric string throws
     * before the stored config is replaced. purchaseProduct and the restorable branches of
     * scheduleCallback read this config.
     */
    public void setPurchaseConfig(String world, String market, String playerID){
        Log.i("IGPaymentWrapper", "setPurchaseConfig");
        IGPurchaseConfig tempPurchaseConfig = new IGPurchaseConfig();
        tempPurchaseConfig.setWorld(world);
        tempPurchaseConfig.setMarket(market);
        tempPurchaseConfig.setPlayerId(Integer.parseInt(playerID));
        this.purchaseConfig = tempPurchaseConfig;
    }
    /**
     * Registers with mainActivity every time it is called, without checking alreadyRegistered,
     * then marks the controller registered and fetches it.
     */
    public static void registerPurchaseController(IGPaymentConfig payConfig){
        Log.i("IGPaymentWrapper", "registerPurchaseController");
        IGPurchaseController.registerPurchaseController(mainActivity,payConfig);
        alreadyRegistered = true;
        purchaseController = IGPurchaseController.getPurchaseController();
    }
    /**
     * Creates a fresh listener and subscribes this wrapper to twelve controller events;
     * scheduleCallback has a case for each of them.
     */
    public  void addTarget(){
        Log.i("IGPaymentWrapper", "addTarget");
         listener = new ListenerTargetCPP();
         purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated);
         purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchased);
         purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
         purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailed);
         purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventCancelled);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedAsRestorable);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFinished);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknown);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknownProductsFound);
          purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventConnectedToService);
        purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedToConnectToService);

        alreadyAddedAsListener = true;
    }
    /**
     * Unsubscribes from the same twelve events and clears the listening flag. alreadyConnected is
     * left as it is, so a later connect re-adds targets and, if connected, only reports connected
     * without reconnecting.
     */
    public  void removeTarget(){
        Log.i("IGPaymentWrapper", "removeTarget");
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchased);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailed);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventCancelled);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedAsRestorable);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFinished);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknown);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknownProductsFound);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventConnectedToService);
        purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedToConnectToService);
         alreadyAddedAsListener = false;
        Log.i("IGPaymentWrapper", "targets removed");
    }
    /**
     * Wraps each id, in order, in an IGProductCPP that carries only its product id, and passes the
     * list to the controller.
     */
    public void reuestPurchaseableProductsForLocalProducts(ArrayList<String> ids){
        Log.i("IGPaymentWrapper", "requestPurchaseableProductsForLocalPrpducts");
        ArrayList<IGLocalProduct> products = new ArrayList<IGLocalProduct>();
        for(String temp : ids){
            IGProductCPP tempProduct = new IGProductCPP();
            Log.i("IGPAYMENTWRAPPER", temp);
            tempProduct.setProductId(temp);
            products.add(tempProduct);
        }
        purchaseController.requestPurchasableProductsForLocalProducts(products);
    }

    @Override
    public synchronized void fireEvent(IGPurchaseController.IGPurchaseEvent event, Object param) {
        Log.i("IGPaymentWrapper", "FireEvent"+ event.toString());

        m_event = event;
        m_param = param;

        // Compares the main looper's thread with the current one to tell whether a hop to the UI
        // thread is needed.
        if(scheduleOnUiThread && !(Looper.getMainLooper().getThread() == Thread.currentThread())) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scheduleCallback(event, param);
                }
            });
        }else{
            scheduleCallback(m_event, m_param);
        }
        
    }

    /**
     * Writes the fields again because a posted call can run after fireEvent has stored a newer
     * event.
     */
    public synchronized void scheduleCallback( IGPurchaseController.IGPurchaseEvent event, Object param){

        // the event handled here is the one passed in, not a later one fired meanwhile
        m_event = event;
        m_param = param;

        switch (m_event) {
            // The parameter is a list of IGProduct. The map is rebuilt, so ids missing from this
            // update can no longer be purchased. The listener receives the remote products in the
            // same order.
            case IGPurchaseEventPurchasableProductsUpdated:
                ArrayList<IGProduct> products = (ArrayList<IGProduct>) m_param;
                ArrayList<IGRemoteProduct> remoteProducts = new ArrayList<IGRemoteProduct>();
                productsMapping = new HashMap<>();
                for(IGProduct temp : products )
                {
                    Log.i("IGPAYMENTWRAPPER",temp.getLocalProduct().getProductId());
                    productsMapping.put(temp.getLocalProduct().getProductId(), temp);
                    remoteProducts.add(temp.getProduct());
                }
                listener.onProductList(remoteProducts);
                break;
            case IGPurchaseEventPurchased:
                IGPayment payment = (IGPayment) m_param;

                // The exact class is compared, so subclasses of IGRestorablePayment take the plain
                // path.
                if (m_param.getClass() == IGRestorablePayment.class)
                {
                    // If the receipt has no productId, productID keeps the placeholder " ".
                    String productID = " ";
                    String reason = " ";
                    IGRestorablePayment tempPayment;

                    tempPayment = (IGRestorablePayment) m_param;



                    JSONObject object = null;
                    try {
                        object = new JSONObject(tempPayment.getReceiptAsJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        productID = object.getString("productId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The substitute payment takes market, world and player id from
                    // purchaseConfig, so setPurchaseConfig must have run. The reason and last
                    // field are " " and the numeric field is 0.
                    payment = new IGPayment(new IGProductIdentifier(productID), reason, purchaseConfig.getMarket(),purchaseConfig.getWorld(), Integer.valueOf(purchaseConfig.getPlayerId()),0," ");

                }
                Log.i("IGPaymentWrapper", "FireEvent"+ payment.toString());
                listener.onDidPurchased(payment);
                break;
            case IGPurchaseEventPendingPurchasesUpdated:

                // Copies the controller's current restorable payments. The failed-payments list
                // passed alongside is always empty.
                ArrayList<IGRestorablePayment> restorablePayments = new ArrayList<IGRestorablePayment>();
                for(IGRestorablePayment pa :  purchaseController.getRestorablePayments()){
                    restorablePayments.add(pa);
                }
                ArrayList<IGPayment> failedPayments = new ArrayList<IGPayment>();
                listener.onPendingPurchasesUpdated(restorablePayments,failedPayments);
                break;
            case IGPurchaseEventCancelled:
                listener.onDidCancelled();
                break;
            case IGPurchaseEventFailed:
                payment = (IGPayment) m_param;
                // The listener always receives the fixed message "error", whatever the parameter
                // holds.
                listener.onPaymentDidFail(payment, "error");
                break;
            case IGPurchaseEventFailedAsRestorable:
                payment = (IGPayment) m_param;
                listener.onDidFailedAsRestoreable(payment);
                break;
            case IGPurchaseEventFinished:
                payment = (IGPayment) m_param;

                // Same restorable-payment conversion as in the purchased case: the product id
                // comes from the receipt JSON and everything else from purchaseConfig.
                if (m_param.getClass() == IGRestorablePayment.class)
                {
                    String reason = " ";
                    String productID = " ";

                    IGRestorablePayment tempPayment = (IGRestorablePayment) m_param;



                    JSONObject object = null;
                    try {
                        object = new JSONObject(tempPayment.getReceiptAsJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        productID = object.getString("productId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    payment = new IGPayment(new IGProductIdentifier(productID), reason, purchaseConfig.getMarket(),purchaseConfig.getWorld(), Integer.valueOf(purchaseConfig.getPlayerId()),0," ");

                }
                Log.i("IGPaymentWrapper", "FireEvent"+payment.toString());
                listener.onPaymentDidFinish(payment);
                break;
            case IGPurchaseEventRequestingProductsFailed:
                listener.onProductListUnavailable();
                break;
            case IGPurchaseEventUnknown:
                listener.onUnkownEvent();
                break;
            case IGPurchaseEventUnknownProductsFound:
                // Param is the ArrayList of IGLocalProduct the store does not know; the engine
                // gets each as a product that carries only its id.
                ArrayList<IGLocalProduct> unknownProducts;
                ArrayList<IGRemoteProduct> unknownRemoteProducts = new ArrayList<IGRemoteProduct>();
                unknownProducts = (ArrayList<IGLocalProduct>) m_param;
                for(IGLocalProduct temp : unknownProducts )
                {
                    unknownRemoteProducts.add(new IGRemoteProduct(null, temp.getProductId(), null, null, null, null));
                }
                listener.onUnkownProductFound(unknownRemoteProducts);
                break;
            case IGPurchaseEventConnectedToService:
                listener.onConnectedToService();
                break;
            case IGPurchaseEventFailedToConnectToService:
                // Clearing the flag makes the next connect call ask the controller to connect
                // again. The parameter is cast to String and passed on as the failure message.
                alreadyConnected = false;
                listener.onFailedToConnectToService((String)m_param);
                break;
            // Any event without its own case is reported as unknown.
            default:
                listener.onUnkownEvent();
                break;
        }


    }

    /**
     * Has the same constant names as IGPaymentConfig.ConfigPaymentBackend, but
     * parsePaymentBackendFromInt returns IGPaymentConfig's type, not this one.
     */
    public enum ConfigPaymentBackend
    {
        develop, staging, production
    }

}
