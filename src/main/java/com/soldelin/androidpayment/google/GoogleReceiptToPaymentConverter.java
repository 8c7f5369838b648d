/*
 * Parses a Google Play purchase receipt into a restorable payment. The receipt's developerPayload
 * field holds a second JSON document as a string, and the session id and token are read from it.
 * The raw receipt and the signature are passed on unchanged.
 */
package com.soldelin.androidpayment.google;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.exception.ReceiptParseException;
import com.soldelin.androidpayment.generic.AReceiptToPaymentConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link com.soldelin.androidpayment.generic.AReceiptToPaymentConverter} for Google services which converts a receipt in JSON format to an {@link com.soldelin.androidpayment.IGRestorablePayment payment}
 */
public class GoogleReceiptToPaymentConverter extends AReceiptToPaymentConverter {

    private static final String TAG = GoogleReceiptToPaymentConverter.class.getSimpleName();


    private static final String TAG_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String TAG_PRODUCT_ID        = "productId";
    private static final String TAG_ORDER_ID          = "orderId";
    private static final String TAG_SESSION_ID        = "sessionId";
    private static final String TAG_TOKEN             = "token";


    @Override
    public IGRestorablePayment convert(String receiptAsJSON, String receiptSignature) throws ReceiptParseException {
        final IGRestorablePayment restorablePayment;
        try {
            final JSONObject receiptJson = new JSONObject(receiptAsJSON);
            // The order id is optional and a receipt without one keeps this default, so a receipt
            // with only productId and a developerPayload of {"sessionId":"s","token":"t"} yields a
            // payment with order id "test".
            String orderId = "test";
            try {
                orderId = receiptJson.getString(TAG_ORDER_ID);
            } catch (JSONException e) {
                //ignore
            }
            // Unlike the order id, the product id, payload, session id and token are all required;
            // any missing one jumps to the catch below.
            final String productId = receiptJson.getString(TAG_PRODUCT_ID);

            final String developerPayloadAsJSON = receiptJson.getString(TAG_DEVELOPER_PAYLOAD);
            final JSONObject developerPayloadJSON = new JSONObject(developerPayloadAsJSON);
            final String sessionId = developerPayloadJSON.getString(TAG_SESSION_ID);
            final String token = developerPayloadJSON.getString(TAG_TOKEN);
            restorablePayment = new IGRestorablePayment(receiptAsJSON, receiptSignature, orderId, productId, sessionId, token);
        } catch (JSONException exception) {
            IGPaymentLog.e(TAG, "construction failed", exception);
            // Parse failures are logged and rethrown wrapped in ReceiptParseException, so no
            // partly built payment is returned.
            throw new ReceiptParseException(exception);
        }

        return restorablePayment;
    }
}
