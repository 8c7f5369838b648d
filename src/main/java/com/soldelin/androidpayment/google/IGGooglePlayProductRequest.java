/*
 * Looks up product details from Google Play for a set of product ids and turns them into remote
 * products. requestValidProductIds hands the ids to an IGIabProductRequestTask, which calls back
 * into this object. The success callback parses each JSON detail string and reports the products
 * to the request delegate. The failure callback passes the error message on to the delegate
 * instead. A working instance needs a context, which the createCopyWith constructor path supplies.
 */
package com.soldelin.androidpayment.google;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGProductRequest;
import com.soldelin.androidpayment.IGRemoteProduct;
import com.soldelin.androidpayment.google.iabadapter.IGIabProductRequestTask;
import com.soldelin.androidpayment.google.iabadapter.IGIabProductRequestTaskDelegate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for {@link IGProductRequest} to request products from the google in-app billing to match local products with the remote.
 */
public class IGGooglePlayProductRequest extends IGProductRequest<IGGooglePlayContext> implements IGIabProductRequestTaskDelegate {

    private static final String TAG           = IGGooglePlayProductRequest.class.getSimpleName();
    private static final String TAG_EXPECTED_PRICE = "price_amount_micros";
    private static final String TAG_CURRENCY_CODE = "price_currency_code";
    private static final String TAG_PRODUCT_ID        = "productId";
    private static final String TAG_PRODUCT_DESCRIPTION = "description";
    private static final String TAG_PRODUCT_NAME = "title";
    private static final String TAG_PRICE = "price";


    /**
     * Stays null with the no-argument constructor; requestValidProductIds reads the activity and
     * the service connection from it.
     */
    private IGGooglePlayContext googlePlayContext;


    public IGGooglePlayProductRequest() {
    }


    public IGGooglePlayProductRequest(IGGooglePlayContext googlePlayContext) {
        this();
        this.googlePlayContext = googlePlayContext;
    }


    /**
     * Generates a copy of {@link IGGooglePlayProductRequest} and sets it local context to param context.
     *
     * @param googlePlayContext custom context
     * @return copy
     */
    @Override
    public IGGooglePlayProductRequest createCopyWith(IGGooglePlayContext googlePlayContext) {
        return new IGGooglePlayProductRequest(googlePlayContext);
    }


    /**
     * Method to let google in-app billing service check the given productIds. Passes the result onto productRequestTaskDelegateDidRetrieveValidProducts() of {@link IGIabProductRequestTaskDelegate}.
     *
     * @param productIds productIds to check.
     */
    @Override
    public void requestValidProductIds(final String[] productIds) {
        IGPaymentLog.i(TAG, "requestValidProductIds()");
        // The ids are copied into a new list and handed to the task read-only, so the task cannot
        // alter it.
        final ArrayList<String> productIdsList = new ArrayList<>();
        for (String productId : productIds) {
            productIdsList.add(productId);
        }
        // The service connection is cast to IGGooglePlayServiceConnection, so the context must
        // hold that type.
        final IGIabProductRequestTask task = new IGIabProductRequestTask(googlePlayContext.getActivity(), ((IGGooglePlayServiceConnection) googlePlayContext.getServiceConnection()), Collections.unmodifiableList(productIdsList));
        task.setProductRequestTaskDelegate(this);
        // The task gets no parameters because its inputs all come through the constructor; its
        // results arrive later through the two delegate callbacks below.
        task.execute(null, null, null);
    }

    @Override
    public void productRequestTaskDelegateDidRetrieveValidProducts(List<String> productDetailsList) {
        IGPaymentLog.i(TAG, "productRequestTaskDelegateDidRetrieveValidProducts size="+productDetailsList.size());
        // extractValidProducts answers the delegate, with the products or with the failure.
        extractValidProducts(productDetailsList);
    }

    public IGRemoteProduct[] extractValidProducts(List<String> productDetailsList){
        IGRemoteProduct[] productList = null;
        try {
            // The array is sized before parsing. An empty list therefore yields an empty array
            // reported as success, and a parse failure returns the array with the later slots
            // still null.
            productList = new IGRemoteProduct[productDetailsList.size()];
            for (int i = 0; i < productDetailsList.size(); i++) {
                String productString = productDetailsList.get(i);
                IGPaymentLog.i(TAG, "extractValidProducts, product: " + productString);
                final JSONObject productFromList = new JSONObject(productString);

                // optString returns an empty string for a missing text field, so of these fields
                // only the micro price is required.
                final String productId = productFromList.optString(TAG_PRODUCT_ID);
                final String productDescription = productFromList.optString(TAG_PRODUCT_DESCRIPTION);
                final String productName = productFromList.optString(TAG_PRODUCT_NAME);
                final String currencyCode = productFromList.optString(TAG_CURRENCY_CODE);
                // Prices are in micros, millionths of the currency unit, so a value of "990000"
                // means 0.99 of the currency given by price_currency_code.
                final BigInteger expectedPrice = new BigInteger(productFromList.getString(TAG_EXPECTED_PRICE));
                final String formattedPrice = productFromList.optString(TAG_PRICE);
                final IGRemoteProduct remoteProduct = new IGRemoteProduct(formattedPrice, productId, productName, expectedPrice, productDescription, currencyCode);

                productList[i] = remoteProduct;
            }
            // The delegate is notified only once all entries have parsed, so one bad entry turns
            // the whole result into a failure.
            getDelegate().productRequestDidRetrieveValidProducts(productList);
        } catch (JSONException exception) {
            getDelegate().productRequestDidFailWithError(exception.getLocalizedMessage());
        }

        return productList;
    }


    @Override
    public void productRequestTaskDelegateDidFailWithError(String error) {
        IGPaymentLog.i(TAG, "productRequestTaskDelegateDidFailWithError:"+error);
        getDelegate().productRequestDidFailWithError(error);
    }
}
