/*
 * Every method is native, so each call crosses JNI into an implementation that the native library
 * provides. Calling one before that library is loaded throws UnsatisfiedLinkError. The callbacks
 * cover the store connection, product lists and unknown products, purchase results, pending
 * purchases and cancellation.
 */
package com.soldelin.androidpayment;

import java.util.ArrayList;

/**
 * The engine's listener: each callback is implemented by the engine's C++ side.
 */
public class ListenerTargetCPP {

    public native void onConnectedToService();

    public native void onFailedToConnectToService(String error);

    public native void onProductList(ArrayList<IGRemoteProduct> products);

    public native void onUnkownProductFound(ArrayList<IGRemoteProduct> products);

    public native void onProductListUnavailable();

    public native void onDidPurchased(IGPayment payment);

    public native void onPendingPurchasesUpdated(ArrayList<IGRestorablePayment> restorablePayments, ArrayList<IGPayment> failedPayments);

    public native void onDidCancelled();

    public native void onPaymentDidFail(IGPayment payment, String error);

    public native void onDidFailedAsRestoreable(IGPayment payment);

    public native void onPaymentDidFinish(IGPayment payment);

    public native void onUnkownEvent();
}
