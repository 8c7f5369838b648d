/*
 * Imitates Google Play's version 3 in-app billing service inside the process. Products come from
 * addProduct, getBuyIntent checks support, catalogue and ownership before it records the pending
 * purchase, and nothing here adds to the protected owned map.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service on the device: an in-process service that answers
 * from a catalogue of in-app products and keeps the purchases that are owned. Its purchase screen
 * always answers unpaid.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    /**
     * What the purchase screen hands to onActivityResult.
     */
    public static class Answer {
        public final int resultCode;
        public final Intent data;

        public Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /**
     * Owned purchases by purchase token: {sku, purchase data, signature}.
     */
    protected final Map<String, String[]> owned = new LinkedHashMap<>();
    protected String pendingSku;
    protected String pendingDeveloperPayload;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String id, String title, String description, String price, long priceMicros, String currency) {
        try {
            catalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
                    .put("description", description).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion == 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(id)) {
                details.add(catalogue.get(id).toString());
            }
        }
        result.putStringArrayList("DETAILS_LIST", details);
        result.putInt("RESPONSE_CODE", OK);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        int response = OK;
        if (!supported(apiVersion, type)) {
            response = BILLING_UNAVAILABLE;
        } else if (!catalogue.containsKey(sku)) {
            response = ITEM_UNAVAILABLE;
        } else if (owned.values().stream().anyMatch(purchase -> purchase[0].equals(sku))) {
            response = ITEM_ALREADY_OWNED;
        } else {
            pendingSku = sku;
            pendingDeveloperPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        result.putInt("RESPONSE_CODE", response);
        return result;
    }

    /**
     * The purchase screen's answer for the pending purchase: the user does not pay.
     */
    public synchronized Answer answerPurchaseScreen() {
        // Unlike Google Play, where the user can pay, this answer is always RESULT_CANCELED with
        // USER_CANCELED, and the pending purchase is dropped.
        pendingSku = null;
        pendingDeveloperPayload = null;
        return new Answer(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and all owned purchases come back in one bundle with
        // no INAPP_CONTINUATION_TOKEN, whereas Google Play can split a long list over several
        // calls.
        Bundle result = new Bundle();
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putInt("RESPONSE_CODE", supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
