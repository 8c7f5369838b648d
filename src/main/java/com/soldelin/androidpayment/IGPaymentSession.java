/*
 * Holds one server payment session: its state, token and numeric id, an optional tracking id and
 * product, the market, world and player, the price in cents and the currency, plus a receipt and
 * signature attached later. It is built either empty and filled through setters, or from the JSON
 * object the server returns. The JSON constructor reads keys in a fixed order, and a JSONException
 * is only logged, so a bad response can produce a partly filled session. The receipt and signature
 * never come from JSON; setReceiptAndSignature sets them as a pair.
 */
package com.soldelin.androidpayment;

import org.json.JSONException;
import org.json.JSONObject;

@Api
public class IGPaymentSession {

    @Api
    public static enum IGPaymentSessionState {
        /**
         * Each state carries a numeric value, 0 for open and 1 for done, exposed through getVal.
         */
        @Api
        IGPaymentSessionStateOpen(0), @Api
        IGPaymentSessionStateDone(1);

        private int val;

        private IGPaymentSessionState(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    private static final String TAG = IGPaymentSession.class.getSimpleName();

    /**
     * Keys read from the server's JSON session object.
     */
    private static final String TOKEN = "token";
    private static final String STATUS = "status";
    private static final String STATE_DONE = "done";

    private static final String SESSION_ID = "sessionId";
    private static final String TRACKING_ID = "trackingId";

    private static final String PRODUCT_ID = "productId";
    private static final String MARKET = "market";
    private static final String WORLD = "world";
    private static final String PLAYER = "player";

    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";

    private IGPaymentSessionState state;
    private String token;

    private int sessionId;
    private String trackingId;

    private IGProductIdentifier productIdentifier;

    private String market;
    private String world;
    private String player;

    /**
     * Read from the "amount" key as an int number of cents.
     */
    private int priceInCents;
    private String currency;

    private String receiptAsJSON;
    private String receiptSignature;

    @Api
    public IGPaymentSession() {
    }

    /**
     * Reading stops at the first missing or mistyped required key. For example, if "market" is
     * absent, token, state and sessionId are set, but market, world and player stay null and
     * priceInCents stays 0.
     */
    public IGPaymentSession(JSONObject jsonObject) {
        try {
            token = jsonObject.getString(TOKEN);

            // A missing status key throws; any present value other than "done" is treated as open.
            if (jsonObject.getString(STATUS).equals(STATE_DONE)) {
                state = IGPaymentSessionState.IGPaymentSessionStateDone;
            } else {
                state = IGPaymentSessionState.IGPaymentSessionStateOpen;
            }

            sessionId = jsonObject.getInt(SESSION_ID);

            // The tracking id is optional; without it the field stays null and only a debug line
            // is logged.
            if (jsonObject.has(TRACKING_ID)) {
                trackingId = jsonObject.getString(TRACKING_ID);
            } else {
                IGPaymentLog.d("[Session]", String.format(
                        "No tracking id specified for session with ID: %d", sessionId));
            }

            // The product id is optional; without it productIdentifier stays null.
            if (jsonObject.has(PRODUCT_ID)) {

                String productId = jsonObject.getString(PRODUCT_ID);

                if (productId != null) {
                    productIdentifier = new IGProductIdentifier(productId);
                }
            }

            market = jsonObject.getString(MARKET);
            world = jsonObject.getString(WORLD);
            player = jsonObject.getString(PLAYER);

            priceInCents = jsonObject.getInt(AMOUNT);
            currency = jsonObject.getString(CURRENCY);

        } catch (JSONException e) {
            IGPaymentLog.e(TAG, "construction failed", e);
        }
    }

    @Api
    public IGPaymentSessionState getState() {
        return state;
    }

    @Api
    public String getToken() {
        return token;
    }

    @Api
    public IGProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Api
    public String getMarket() {
        return market;
    }

    @Api
    public String getWorld() {
        return world;
    }

    @Api
    public String getPlayer() {
        return player;
    }

    @Api
    public int getPriceInCents() {
        return priceInCents;
    }

    @Api
    public String getCurrency() {
        return currency;
    }

    @Api
    public int getSessionId() {
        return sessionId;
    }

    /**
     * Not part of the JSON response; both values are replaced together, so passing null clears
     * either one.
     */
    public void setReceiptAndSignature(String receiptAsJSON, String receiptSignature) {
        this.receiptAsJSON = receiptAsJSON;
        this.receiptSignature = receiptSignature;
    }

    @Api
    public String getReceiptAsJSON() {
        return receiptAsJSON;
    }

    @Api
    public String getReceiptSignature() {
        return receiptSignature;
    }

    @Api
    public void setState(IGPaymentSessionState state) {
        this.state = state;
    }

    @Api
    public void setProductIdentifier(IGProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Api
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Api
    public void setPriceInCents(int priceInCents) {
        this.priceInCents = priceInCents;
    }

    @Api
    public void setToken(String token) {
        this.token = token;
    }

    @Api
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Api
    public void setMarket(String market) {
        this.market = market;
    }

    @Api
    public void setWorld(String world) {
        this.world = world;
    }

    @Api
    public void setPlayer(String player) {
        this.player = player;
    }

    @Api
    public String getTrackingId() {
        return trackingId;
    }

    @Api
    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

}
