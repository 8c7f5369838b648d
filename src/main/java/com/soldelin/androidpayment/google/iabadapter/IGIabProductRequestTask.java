/*
 * Queries the in-app billing service on a background thread for the details of a fixed list of
 * product IDs, then reports the outcome to a delegate on the main thread. doInBackground leaves
 * its result in one of two fields, either the detail list or an error string. onPostExecute reads
 * those fields to choose which delegate method to call. The delegate must be set through
 * setProductRequestTaskDelegate before the task finishes, since onPostExecute calls it with no
 * null check.
 */
package com.soldelin.androidpayment.google.iabadapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.google.IGGooglePlayHelper;
import com.soldelin.androidpayment.google.IGGooglePlayServiceConnection;

import java.util.ArrayList;
import java.util.List;

public class IGIabProductRequestTask extends AsyncTask<Void, Void, Void> {
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * The task's own list, filled in the constructor, so later changes to the caller's list do not
     * alter the query.
     */
    private ArrayList<String> availableProductIds = new ArrayList<String>();
    private final IGGooglePlayServiceConnection iabService;
    private final Context ctx;
    /**
     * Set only when the service returned a non-empty detail list; onPostExecute treats non-null
     * here as success and otherwise reports the error field.
     */
    private ArrayList<String> responseList;
    private String error;
    private IGIabProductRequestTaskDelegate productRequestTaskDelegate;

    public IGIabProductRequestTask(Context ctx, IGGooglePlayServiceConnection iabService, List<String> availableProductIds) {
        super();
        // Copies each ID in order; an empty input list still sends a query, with an empty ID list.
        for (String productId : availableProductIds) {
            this.availableProductIds.add(productId);
        }
        this.iabService = iabService;
        this.ctx = ctx;
    }

    public void setProductRequestTaskDelegate(IGIabProductRequestTaskDelegate productRequestTaskDelegate) {
        this.productRequestTaskDelegate = productRequestTaskDelegate;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, availableProductIds);

            if (iabService != null && ctx != null) {
                if (!iabService.isConnected()) {
                    // billing response code for an unavailable service
                    int responseCode = 2;
                    IGPaymentLog.i(IGIabProductRequestTask.class.getSimpleName(), "Can not request products due to: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                    error = IGGooglePlayHelper.getResponseDesc(responseCode);
                } else {
                    Bundle skuDetails = iabService.getInAppBillingService().getSkuDetails(3, ctx.getPackageName(), "inapp", querySkus);
                    // A reply that lacks the detail list but carries a response code ends the task
                    // here, and the code's string form (a code of 5 gives "5") becomes the error.
                    if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                        Object response = skuDetails.get("RESPONSE_CODE");
                        if (response != null) {
                            error = String.valueOf(response);
                            return null;
                        }
                    }

                    // Also reached when the detail list and the response code are both absent;
                    // getStringArrayList then yields null and the else branch sets the generic
                    // error.
                    ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                    if (responseList != null && !responseList.isEmpty()) {
                        this.responseList = responseList;
                    } else {
                        error = "ProductRequestTask did not retrieve valid product IDs";
                    }
                }
            } else {
                error = "IabService or Activity is null - cannot restore Payments now";
            }
        } catch (RemoteException e) {
            // A failed remote call leaves responseList null, so the delegate receives this
            // exception text as the error.
            error = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (responseList != null) {
            productRequestTaskDelegate.productRequestTaskDelegateDidRetrieveValidProducts(responseList);
        } else {
            productRequestTaskDelegate.productRequestTaskDelegateDidFailWithError(error);
        }
    }
}
