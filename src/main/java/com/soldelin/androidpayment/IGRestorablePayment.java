/*
 * Represents a payment rebuilt from an earlier purchase. It carries the receipt JSON, signature
 * and order id, together with the session id and token used for a session request. Its product
 * identifier is parsed from a string in the constructor, and validatePayment requires both the
 * session id and the token.
 */
package com.soldelin.androidpayment;

public class IGRestorablePayment extends IGPayment {

    private static final String TAG = IGRestorablePayment.class.getSimpleName();


    private String receiptAsJSON;
    private String signature;
    private String orderId;

    private String sessionId;
    private String token;

    private static final String TAG_SESSION_ID      = "sessionId";
    private static final String TAG_TOKEN           = "token";
    private static final String TAG_ORDER_ID        = "orderId";
    private static final String TAG_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String TAG_PRODUCT_ID      = "productId";


    public IGRestorablePayment(String receiptAsJSON, String signature, String orderId, String productIdString, String sessionId, String token) {
        this.receiptAsJSON = receiptAsJSON;
        this.signature = signature;
        this.orderId = orderId;
        // Parsing happens eagerly, so a product id with fewer than two underscore fields, such as
        // "game", makes this constructor throw IllegalArgumentException.
        this.productIdentifier = new IGProductIdentifier(productIdString);
        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    public void validatePayment() {
        // Only null is rejected here; an empty session id or token passes.
        if(sessionId == null) {
            throw new IllegalArgumentException("Property \"sessionId\" must be set");
        }

        if(token == null) {
            throw new IllegalArgumentException("Property \"token\" must be set");
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReceiptAsJSON() {
        return receiptAsJSON;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }
}
