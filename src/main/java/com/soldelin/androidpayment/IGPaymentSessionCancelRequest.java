/*
 * Tells the server to cancel one payment session by sending a PUT to that session's URL with the
 * body status "cancel", authenticated by the session's token. createCopyWith returns a new
 * instance bound to a given config and session, so an empty instance can act as a template. The
 * result comes back through the two HTTP delegate methods, which only log it; nothing is reported
 * to the caller.
 */
package com.soldelin.androidpayment;

import android.util.Log;

import com.soldelin.androidpayment.network.Decodeable;
import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class IGPaymentSessionCancelRequest implements
        IGHTTPRequestDelegate {

    private IGHTTPRequest request;
    private IGPaymentConfig paymentConfig;
    private IGPaymentSession paymentSession;

    /**
     * Holds no config or session; it is only meant for createCopyWith.
     */
    public IGPaymentSessionCancelRequest() {
    }


    public IGPaymentSessionCancelRequest(IGPaymentConfig config, IGPaymentSession session) {
        paymentConfig = config;
        paymentSession = session;
    }

    public IGPaymentSessionCancelRequest createCopyWith(IGPaymentConfig config, IGPaymentSession session) {
        return new IGPaymentSessionCancelRequest(config, session);
    }

    public void cancel() {
        try {

            // The session id goes into the URL as a decimal string, for example 42 becomes "42".
            String urlString = paymentConfig.generateRequestSessionURL(Integer.toString(paymentSession.getSessionId()));
            URL url = new URL(urlString);

            request = new IGHTTPRequest(url);
            // Only 204 No Content counts as success.
            request.setExpectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
            request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.PUT);


            String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
            request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", HTTP_HEADER_CONTENT_TYPE);

            // Authenticates with the token from the session response, sent in the TOKEN header.
            request.setValueForHTTPHeaderField(paymentSession.getToken(), "TOKEN");

            String HTTP_HEADER_API_VERSION = "API-VERSION";
            // Sent with API version 2.0.0, while the session creator sends 2.2.0.
            request.setValueForHTTPHeaderField("2.0.0", HTTP_HEADER_API_VERSION);


            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("status", "cancel");
            JSONEncoder encoder = new JSONEncoder(values);
            request.setBodyEncoder(encoder);

            request.setDelegate(this);
            // The request runs through IGHTTPRequest and reports back to httpRequestDidFinish or
            // httpRequestDidFail below.
            request.start();
        } catch (MalformedURLException e) {
            // With a malformed URL no request is sent and no delegate method is called; only the
            // stack trace is printed.
            e.printStackTrace();
        }
    }

    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer status, IGHTTPRequest.IGHTTPError error) {
        Log.w("IGPSessionCancelR", "Failed to cancel session with id " + paymentSession.getSessionId());
    }

    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, Decodeable response) {
        Log.i("IGPSessionCancelR", "Finished to cancel session with id " + paymentSession.getSessionId());
    }

}
