/*
 * Fetches a payment session for one restorable payment and reports the outcome to an
 * IGSessionRequestDelegate. The URL is built from the config and the payment's session id, and the
 * request carries an API version header and the payment's token. A decoded JSON reply becomes an
 * IGPaymentSession; a request failure is mapped to a SessionCreationError. Give the object a
 * config, a payment and a delegate before calling requestSession, because the URL-failure path and
 * both request callbacks report through the delegate.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IGPaymentSessionRequest implements IGHTTPRequestDelegate<JSONDecoder>
{
	private final static String HTTP_METHOD_GET = "GET";

	/**
	 * Header names. API-VERSION is always sent with the fixed value "2.0.0", and TOKEN carries the
	 * restorable payment's token.
	 */
	private static final String HTTP_HEADER_API_VERSION = "API-VERSION";
	private static final String HTTP_HEADER_TOKEN = "TOKEN";

    private IGPaymentConfig config;
    private IGSessionRequestDelegate sessionRequestDelegate;
    private IGRestorablePayment restorablePayment;

    /**
     * Holds the most recent outgoing request, which is also the one this object is delegate for;
     * each requestSession call replaces it.
     */
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;

    /**
     * Leaves config and payment null. requestSession dereferences both, so a usable instance comes
     * from the two-argument constructor or createCopyWith.
     */
    public IGPaymentSessionRequest() { }

    public IGPaymentSessionRequest(IGPaymentConfig config, IGRestorablePayment payment)
    {
        this.config = config;
        this.restorablePayment = payment;
    }

    /**
     * The new instance starts without a delegate, so set one on it before calling requestSession.
     */
    public IGPaymentSessionRequest createCopyWith(IGPaymentConfig config, IGRestorablePayment payment)
    {
        return new IGPaymentSessionRequest(config, payment);
    }

    /**
     * Sets the delegate, expected status 200, headers and decoder before start().
     * setValueForHTTPHeaderField takes the value first and the header name second.
     */
    public void requestSession()
    {
        URL requestURL = generateRequestURL();
        // The delegate has already been told about the failure
        if (requestURL == null) {
            return;
        }

        this.request = new IGHTTPRequest<>(requestURL);

        this.request.setDelegate(this);
        this.request.setExpectedStatusCode(HttpURLConnection.HTTP_OK);
        this.request.setValueForHTTPHeaderField("2.0.0", HTTP_HEADER_API_VERSION);
        this.request.setValueForHTTPHeaderField(this.restorablePayment.getToken(), HTTP_HEADER_TOKEN);
        JSONDecoder responseDecoder = new JSONDecoder();
        this.request.setResponseDecoder(responseDecoder);
        this.request.start();
    }

    /**
     * On a malformed URL, wraps the exception text in an inner IGError under UnknownError,
     * notifies the delegate and returns null.
     */
    private URL generateRequestURL()
    {
        URL url = null;
        try
        {
            String urlString = this.config.generateRequestSessionURL(this.restorablePayment.getSessionId());
            url = new URL (urlString);
        }
        catch (MalformedURLException e)
        {
            IGError<String, Object> error = new IGError<> (e.toString());
            IGError<IGPaymentSessionCreator.SessionCreationError, String> sessionError = new IGError<> (IGPaymentSessionCreator.SessionCreationError.UnknownError, error);
            this.sessionRequestDelegate.sessionRequestDidFailRetrievingSessionWithError(sessionError);
        }
        return url;
    }

    /**
     * Success passes back the session together with the payment it was fetched for, so one
     * delegate can tell several requests apart.
     */
    public interface IGSessionRequestDelegate
    {
        void sessionRequestDidRetrievePaymentSession(IGPaymentSession paymentSession, IGRestorablePayment restorablePayment);
        void sessionRequestDidFailRetrievingSessionWithError(IGError<IGPaymentSessionCreator.SessionCreationError, String> error);
    }


    /***********************************************************************************************
     * Public Getter & Setter
     ***********************************************************************************************/

    public IGSessionRequestDelegate getSessionRequestDelegate()
    {
        return sessionRequestDelegate;
    }

    public void setIGSessionRequestDelegate(IGSessionRequestDelegate mSessionRequestDelegate) {
        this.sessionRequestDelegate = mSessionRequestDelegate;
    }

    /***********************************************************************************************
     * Methods from interface IGHTTPRequestDelegate
     ***********************************************************************************************/

    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, JSONDecoder response)
    {
        // Builds the session from the decoder's parsed contents and hands it over along with this
        // request's restorable payment.
        IGPaymentSession session = new IGPaymentSession(response.getContents());
        this.sessionRequestDelegate.sessionRequestDidRetrievePaymentSession(session, restorablePayment);
    }

    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer errorCode, IGHTTPRequest.IGHTTPError error)
    {
        IGPaymentSessionCreator.SessionCreationError creationError = IGPaymentSessionCreator.SessionCreationError.UnknownError;

        switch (error)
        {
            case Unknown:
                creationError = IGPaymentSessionCreator.SessionCreationError.UnknownError;
                break;
            case NoConnection:
                creationError = IGPaymentSessionCreator.SessionCreationError.NoConnectionError;
                break;
            case EncodeContents:
                creationError = IGPaymentSessionCreator.SessionCreationError.ParseResponseError;
                break;
            case InvalidStatusCode:
                creationError = IGPaymentSessionCreator.SessionCreationError.UnknownError;
                break;
            case DecodeContents:
                creationError = IGPaymentSessionCreator.SessionCreationError.ParseResponseError;
                break;
            default:
                break;
        }
        
        // Unlike the URL failure path, this error carries only the category, with no nested
        // detail.
        IGError<IGPaymentSessionCreator.SessionCreationError, String> errorObj = new IGError<> (creationError);
        this.sessionRequestDelegate.sessionRequestDidFailRetrievingSessionWithError(errorObj);

    }
}
