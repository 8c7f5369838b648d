/*
 * Restores owned in-app purchases by paging through the billing service's getPurchases results
 * with a continuation token. Each page is checked for a zero response and the expected list keys.
 * Its purchase data and signature pairs are then converted with receiptToPaymentConverter, and the
 * resulting list is passed on. The class is its own task delegate: its restorePaymentsTask methods
 * forward to restorePaymentsExecutorDelegate, which, like the converter, must be set before
 * fetchPendingTransactions.
 */
package com.soldelin.androidpayment.google;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;
import com.soldelin.androidpayment.google.iabadapter.IGIabRestorePaymentsTaskDelegate;

import java.util.ArrayList;
import java.util.List;

public class IGGooglePlayRestorePaymentsExecutor implements IGRestorePaymentsExecutor<IGGooglePlayContext>, IGIabRestorePaymentsTaskDelegate {
    private IGGooglePlayContext context;
    private GoogleReceiptToPaymentConverter receiptToPaymentConverter;

    private IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate;


    public IGGooglePlayRestorePaymentsExecutor() {
    }

    public IGGooglePlayRestorePaymentsExecutor(IGGooglePlayContext context) {
        this.context = context;
    }

    @Override
    public IGGooglePlayRestorePaymentsExecutor createCopyWith(IGGooglePlayContext context) {
        return new IGGooglePlayRestorePaymentsExecutor(context);
    }

    @Override
    public void fetchPendingTransactions() {
        IGPaymentLog.i(IGGooglePlayRestorePaymentsExecutor.class.getSimpleName(), "queryPurchases()");

        // null requests the first page; later pages pass the token from the previous response.
        String continueToken = null;

        do {
            int response;
            Bundle ownedItems;

            try {
                // Rechecked on every page, so a service lost between pages ends the loop with a
                // failure after earlier pages were already delivered.
                if (context.getServiceConnection() == null || context.getActivity() == null
                        || ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService() == null) {
                    restorePaymentsTaskDidFailWithError("IabService or Activity is null - cannot restore Payments now");
                    return;
                }

                ownedItems = ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService().getPurchases(3, context.getActivity().getPackageName(), "inapp", continueToken);

                response = IGGooglePlayHelper.getResponseCode(ownedItems.get("RESPONSE_CODE"));

                // Any nonzero code stops paging; payments already sent for earlier pages stay
                // delivered.
                if (response != 0) {
                    restorePaymentsTaskDidFailWithError("getPurchased() failed: " + IGGooglePlayHelper.getResponseDesc(response));
                    return;
                }
            } catch (RemoteException e) {
                restorePaymentsTaskDidFailWithError(e.toString());
                return;
            }

            // All three lists must be present, even though the item list itself is not read here.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                restorePaymentsTaskDidFailWithError("Bundle returned from getPurchases() doesn't contain required fields.");
                return;
            }

            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList =
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ArrayList<IGRestorablePayment> restorablePayments = new ArrayList<>();
            // Data and signature lists are read as parallel lists: index i of one pairs with index
            // i of the other.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                // A receipt the converter rejects is logged and skipped, so a page may yield fewer
                // payments than entries, and even an empty list is still delivered.
                try {
                    restorablePayments.add(receiptToPaymentConverter.convert(purchaseData, signature));
                } catch(Exception ex) {
                    IGPaymentLog.e(IGGooglePlayRestorePaymentsExecutor.class.getSimpleName(), String.format("Could not parse a restorable payment: %s", purchaseData));
                }
            }

            // One delegate call per page, so a result spanning several pages reaches the caller as
            // several partial lists.
            restorePaymentsTaskWantsToAddPayment(restorablePayments);
            // if the continuation token is not empty, call getPurchases again
            // and pass in the token to retrieve more items
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
    }

    @Override
    public void setRestorePaymentsExecutorDelegate(IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate) {
        this.restorePaymentsExecutorDelegate = restorePaymentsExecutorDelegate;
    }

    @Override
    public void restorePaymentsTaskDidFailWithError(String error) {
        // Forwards to the executor delegate, which must already be set.
        this.restorePaymentsExecutorDelegate.restorePaymentsExecutorDidFailWithError(error);
    }

    @Override
    public void restorePaymentsTaskWantsToAddPayment(List<IGRestorablePayment> payments) {
        this.restorePaymentsExecutorDelegate.restorePaymentsExecutorWantsToAddPayment(payments);
    }

    public void setReceiptToPaymentConverter(GoogleReceiptToPaymentConverter converter) {
        this.receiptToPaymentConverter = converter;
    }
}
