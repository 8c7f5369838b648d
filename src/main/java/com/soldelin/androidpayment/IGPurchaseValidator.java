/*
 * Sends a session's receipt and signature to the crediting URL from the payment config and reports
 * the outcome to a delegate. validate builds the URL, then a POST request with a content type, a
 * fixed API version header and the session token. It attaches a JSON body encoder over a map
 * holding the receipt data and signature, and starts the request with this object as its delegate.
 * A finished request leads to purchaseValidatorDidValidate; a failed one is mapped to an error
 * enum whose name goes to purchaseValidatorDidFailWithError. Config, session and delegate have to
 * be set before validate.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.Decodeable;
import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Handles the communication to the backend in order to validate a purchase.
 *
 */

public class IGPurchaseValidator implements IGHTTPRequestDelegate {

    private static final String TAG = IGPurchaseValidator.class.getSimpleName();

    /* Variables for the http header fields
         */
    private static final String HTTP_HEADER_TOKEN = "TOKEN";
    private static final String HTTP_HEADER_API_VERSION = "API-VERSION";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    /* Variables for the names of JSON variables to send to the backend
       */
    private static final String TAG_DATA = "data";
    private static final String TAG_SIGNATURE = "signature";

    private IGPurchaseValidatorDelegate validatorDelegate;
    private IGPaymentConfig paymentConfig;
    private IGPaymentSession paymentSession;
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;
    private IGContext context;

    public IGPurchaseValidator() {

    }

    /**
     * Leaves delegate, session and context null, which suits an instance used only as a prototype
     * for createCopyWith.
     */
    public IGPurchaseValidator(IGPaymentConfig config) {
        this(config, null, null, null);
    }

    public IGPurchaseValidator(IGPaymentConfig config,
                               IGPurchaseValidatorDelegate delegate,
                               IGPaymentSession paymentSession,
                               IGContext context) {
        this.paymentConfig = config;
        this.setValidatorDelegate(delegate);
        this.setPaymentSession(paymentSession);
        this.setContext(context);
    }

    public IGPurchaseValidator createCopyWith(IGPaymentConfig config,
                                              IGPurchaseValidatorDelegate delegate,
                                              IGPaymentSession paymentSession,
                                              IGContext context) {
        return new IGPurchaseValidator(config, delegate, paymentSession, context);
    }



    public void validate() {


        URL url = generateValidatorURL();
        // The delegate has already been told about the failure
        if (url == null) {
            return;
        }

        // A new request is built on each call and stored in the field, replacing any earlier one.
        request = new IGHTTPRequest<JSONEncoder, JSONDecoder>(url);
        request.setDelegate(this);
        // The expected status is 202 Accepted rather than 200.
        request.setExpectedStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.POST);
        // The header helper takes the value first and the field name second.
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", HTTP_HEADER_CONTENT_TYPE);
        request.setValueForHTTPHeaderField("2.0.0", HTTP_HEADER_API_VERSION);
        request.setValueForHTTPHeaderField(paymentSession.getToken(), HTTP_HEADER_TOKEN);

        JSONEncoder jsonEncoder = new JSONEncoder(createJSONBody());
        request.setBodyEncoder(jsonEncoder);

        request.start();
    }

    public HashMap<String, Object> createJSONBody() {
        HashMap<String, Object> content = new HashMap<String, Object>();
        content.put(TAG_DATA, paymentSession.getReceiptAsJSON());
        content.put(TAG_SIGNATURE, paymentSession.getReceiptSignature());
        return content;
    }

    /**
     * Generates the URL where a transaction needs to be validated, which is provided by the
     * PaymentConfig.
     */
    private URL generateValidatorURL() {
        URL url = null;

        try {
            String preURL = paymentConfig.generateCreditingURL();

            // In remote debug mode, a fixed debug query parameter is appended to the crediting URL
            // after a '?'.
            if(paymentConfig.isDebugRemote()) {
                preURL = String.format("%s?%s",preURL, "XDEBUG_SESSION_START=PHPSTORM");
            }

            url = new URL(preURL);

        } catch (MalformedURLException e) {
            validatorDelegate.purchaseValidatorDidFailWithError(e.getMessage());
        }

        return url;
    }

    public void setPaymentSession(IGPaymentSession paymentSession) {
        this.paymentSession = paymentSession;
    }

    public void setValidatorDelegate(IGPurchaseValidatorDelegate validatorDelegate) {
        this.validatorDelegate = validatorDelegate;
    }

    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, Decodeable response) {
        validatorDelegate.purchaseValidatorDidValidate();
    }

    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer statusCode, IGHTTPRequest.IGHTTPError error) {
        IGPurchaseValidatorError validationError;
        // A missing status code maps to Unknown, as does any code other than 400, 404 and 500; for
        // example, a 500 reaches the delegate as the string
        // "IGPurchaseValidatorErrorReceiptAlreadyReceived".
        if (statusCode == null) {
            validationError = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnknown;
        } else {
            switch (statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST: {
                    validationError = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnexpectedResponse;
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    validationError = IGPurchaseValidatorError.IGPurchaseValidatorErrorSessionNotFound;
                    break;
                }
                case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                    validationError = IGPurchaseValidatorError.IGPurchaseValidatorErrorReceiptAlreadyReceived;
                    break;
                }
                default: {
                    validationError = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnknown;
                    break;
                }
            }
        }

        // Only the enum name reaches the delegate, which is why the purchase transaction wraps a
        // plain string rather than the enum.
        validatorDelegate.purchaseValidatorDidFailWithError(validationError.name());
    }

    public IGPurchaseValidatorDelegate getValidatorDelegate() {
        return validatorDelegate;
    }

    public IGPaymentSession getPaymentSession() {
        return paymentSession;
    }

    public void setContext(IGContext context) {
        this.context = context;
    }

    public IGContext getContext() {
        return context;
    }


    public interface IGPurchaseValidatorDelegate {
        void purchaseValidatorDidValidate();

        void purchaseValidatorDidFailWithError(String error);
    }

    public enum IGPurchaseValidatorError {
        IGPurchaseValidatorErrorUnknown,
        IGPurchaseValidatorErrorUnexpectedResponse,
        IGPurchaseValidatorErrorSessionNotFound,
        IGPurchaseValidatorErrorReceiptAlreadyReceived
    }
}
