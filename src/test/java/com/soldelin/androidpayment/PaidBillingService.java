/*
 * Makes the purchase screen of BillingServiceStandIn answer as paid. answerPurchaseScreen records
 * an owned purchase for the pending sku and developer payload, and returns RESULT_OK with response
 * code 0, the purchase data and a signature. Tests also call own directly to place purchases that
 * look left behind, which are then found as pending.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.BillingServiceStandIn;

/**
 * Tests only: the billing stand-in whose purchase screen answers paid; a paid purchase is owned.
 */
public class PaidBillingService extends BillingServiceStandIn {

    /**
     * Numbers the order id, token and signature of each purchase; the first is GPA.1 with
     * purchase-token-1 and signature-1.
     */
    private int orders;

    public PaidBillingService() {
        super(RuntimeEnvironment.getApplication());
    }

    /**
     * Owns a paid purchase of the sku with the developer payload of its buy request.
     */
    public synchronized String[] own(String sku, String developerPayload) throws JSONException {
        // Owned purchases are keyed by token, so each call adds a new entry, even for a sku that
        // is already owned.
        String token = "purchase-token-" + (++orders);
        String data = new JSONObject().put("orderId", "GPA." + orders).put("packageName", "org.robolectric.default")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        String[] purchase = {sku, data, "signature-" + orders};
        owned.put(token, purchase);
        return purchase;
    }

    @Override
    public synchronized Answer answerPurchaseScreen() {
        try {
            String[] purchase = own(pendingSku, pendingDeveloperPayload);
            // Clearing pendingSku marks the screen as answered.
            pendingSku = null;
            return new Answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[1]).putExtra("INAPP_DATA_SIGNATURE", purchase[2]));
        } catch (JSONException e) {
            // answerPurchaseScreen cannot throw a checked exception, so a JSONException is wrapped
            // in an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
