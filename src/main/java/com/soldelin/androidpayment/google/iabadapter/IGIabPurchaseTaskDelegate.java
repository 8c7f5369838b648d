/*
 * Receives a purchase task's receipt JSON and signature, or its error.
 */
package com.soldelin.androidpayment.google.iabadapter;

public interface IGIabPurchaseTaskDelegate {

    void purchaseTaskDidFinishPurchaseWithReceiptData(String originalJSON, String signature);

    void purchaseTaskDidFailWithError(String error);
}
