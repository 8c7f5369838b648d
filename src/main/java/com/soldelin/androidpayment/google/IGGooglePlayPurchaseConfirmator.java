/*
 * Consumes a Google Play purchase, using the purchase token found in the stored receipt, so the
 * item can be bought again. The confirmator needs a context from createCopyWith and a receipt from
 * setReceipt before confirm is called. A missing connection, a remote error and the consume
 * response are only logged.
 */
package com.soldelin.androidpayment.google;

import android.os.RemoteException;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGPurchaseConfirmator;

import org.json.JSONObject;

public class IGGooglePlayPurchaseConfirmator implements IGPurchaseConfirmator<IGGooglePlayContext> {

    private static final String TAG = IGGooglePlayPurchaseConfirmator.class.getSimpleName();

    /**
     * Null with the no-argument constructor, so confirm needs an instance made by createCopyWith.
     */
    private IGGooglePlayContext context;
    private String              receiptAsJSON;

    public IGGooglePlayPurchaseConfirmator() {
    }


    public IGGooglePlayPurchaseConfirmator(IGGooglePlayContext context) {
        this.context = context;
    }


    @Override
    public IGGooglePlayPurchaseConfirmator createCopyWith(IGGooglePlayContext context) {
        return new IGGooglePlayPurchaseConfirmator(context);
    }


    @Override
    public void confirm() {
        try {
            // Without a live connection nothing is consumed and the receipt stays stored; the skip
            // is only logged, with the helper's description of code 2.
            if (!context.getServiceConnection().isConnected()) {
                int responseCode = 2;
                IGPaymentLog.i(IGGooglePlayServiceConnection.class.getSimpleName(), "Can not request products due to: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                IGPaymentLog.i(TAG, "Can not consume due to: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                return;
            }
            // Consuming uses billing API version 3 and the app's package name; the response code
            // is only logged, not checked.
            int response = ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService().consumePurchase(3, context.getActivity().getPackageName(), extractTokenFromReceipt());
            IGPaymentLog.i(TAG, "consume response: " + response);
        } catch (RemoteException e) {
            IGPaymentLog.e(TAG, "consume", e);
        }
    }


    /**
     * Takes the receipt JSON data and tries to get the "token" entry, falling back to "purchaseToken".
     *
     * @return value of the "token" entry, or of the "purchaseToken" entry if there is none.
     */
    private String extractTokenFromReceipt() {
        String purchaseToken = null;
        try {
            JSONObject receiptJSON = new JSONObject(getReceiptAsJSON());
            // A receipt holding only {"purchaseToken":"abc"} gives "abc". With neither key the
            // result is an empty string, and JSON that fails to parse gives null.
            purchaseToken = receiptJSON.optString("token", receiptJSON.optString("purchaseToken"));
        } catch (Exception e) {
            IGPaymentLog.e(TAG, "extractTokenFromReceipt()", e);
        }
        return purchaseToken;
    }


    public String getReceiptAsJSON() {
        return receiptAsJSON;
    }


    @Override
    public void setReceipt(String receiptAsJSON) {
        this.receiptAsJSON = receiptAsJSON;
    }
}
